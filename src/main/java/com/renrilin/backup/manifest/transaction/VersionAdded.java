/*
 * Transaction type 0 for a file id, leaving all byte layout to DefaultTransaction. Its only
 * addition is a natural order for sorting.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class VersionAdded extends DefaultTransaction implements Comparable<VersionAdded> {

    private static final long serialVersionUID = 5694869317121205982L;

    public static final byte TYPE = 0;

    public VersionAdded(long timestamp, FileId fileId) {
        super(timestamp, fileId);
    }

    public VersionAdded(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public VersionAdded(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    public int compareTo(VersionAdded another) {
        // first compare timestamps
        long tz1 = getTimestamp();
        long tz2 = another.getTimestamp();
        // Sorts by timestamp, and on equal timestamps by FileId.compareTo, so two versions added
        // at the same time still get a definite order.
        int compare = tz1 < tz2 ? -1 : (tz1 == tz2 ? 0 : 1);
        if (compare == 0) {
            // compare fileId if timestamps are equal
            compare = getFileId().compareTo(another.getFileId());
        }

        return compare;
    }

}
