/*
 * Stands for removing one file in the transaction log; its record body holds only the inherited
 * filler, so type code 10 is all that sets it apart.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * The file was removed from the manifest.
 */
public class FileRemoved extends DefaultTransaction {

    private static final long serialVersionUID = -7130813563315938497L;

    /**
     * Returned by getTxType; the other filler-only records use 11, 1 and 4.
     */
    public static final byte TYPE = 10;

    public FileRemoved(long timestamp, FileId fileId) {
        super(timestamp, fileId);
    }

    /**
     * DefaultTransaction reads the base fields and then skips the 12 filler bytes.
     */
    public FileRemoved(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }
}
