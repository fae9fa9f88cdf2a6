package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A transaction with no fields of its own: its custom part of the record is filler.
 */
public abstract class DefaultTransaction extends Transaction {

    private static final long serialVersionUID = -1850826358006829744L;

    private static final int FILLER_SIZE = 12;
    private static final byte[] FILLER = new byte[FILLER_SIZE];

    public DefaultTransaction(long timestamp, FileId fileId) {
        super(timestamp, fileId);
    }

    public DefaultTransaction(ByteBuffer buf) {
        super(buf);
        buf.position(buf.position() + FILLER_SIZE);
    }

    @Override
    protected void toByteBuffer(ByteBuffer within) {
        within.put(FILLER);
    }
}
