/*
 * Logs that one file's stored versions were dropped; it writes only filler in its own part of the
 * record and is told apart by type code 1.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * The file's history was cut back (its versions dropped).
 */
public class FileTruncated extends DefaultTransaction {

    private static final long serialVersionUID = 2963391574219346208L;

    public static final byte TYPE = 1;

    public FileTruncated(long timestamp, FileId fileId) {
        super(timestamp, fileId);
    }

    /**
     * Expects the buffer to be positioned at a record of this kind; the parent reads the base
     * fields and then skips the 12 filler bytes.
     */
    public FileTruncated(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }
}
