/*
 * Transaction type 7, recording the removal of a version for a file id, with byte layout handled
 * entirely by DefaultTransaction. It mirrors VersionAdded except for the type code.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class VersionRemoved extends DefaultTransaction implements Comparable<VersionRemoved> {

    private static final long serialVersionUID = 5694869317121205982L;

    public static final byte TYPE = 7;

    public VersionRemoved(long timestamp, FileId fileId) {
        super(timestamp, fileId);
    }

    public VersionRemoved(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public VersionRemoved(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    public int compareTo(VersionRemoved another) {
        // first compare timestamps
        long tz1 = getTimestamp();
        long tz2 = another.getTimestamp();
        // Same order as VersionAdded: timestamp first, then FileId.compareTo on ties, so removals
        // at one instant still sort deterministically.
        int compare = tz1 < tz2 ? -1 : (tz1 == tz2 ? 0 : 1);
        if (compare == 0) {
            // compare fileId if timestamps are equal
            compare = getFileId().compareTo(another.getFileId());
        }

        return compare;
    }

}
