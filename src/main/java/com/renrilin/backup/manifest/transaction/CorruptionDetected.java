/*
 * A transaction recording how many bad files and bad blocks maintenance found, always against the
 * root file id. After the fields the Transaction constructor reads, it carries an int and then a
 * long. The ByteBuffer constructor must therefore read them in the same order toByteBuffer writes
 * them.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Archive maintenance found bad files or blocks.
 */
public class CorruptionDetected extends Transaction {

    private static final long serialVersionUID = -411948227395412316L;

    public static final byte TYPE = 8;

    private final int numBadFiles;
    private final long numBadBlocks;

    public CorruptionDetected(long timestamp, int numBadFiles, long numBadBlocks) {
        super(timestamp, FileId.ROOT_ID);
        this.numBadFiles = numBadFiles;
        this.numBadBlocks = numBadBlocks;
    }

    public CorruptionDetected(ByteBuffer buf) {
        super(buf);
        numBadFiles = buf.getInt();
        numBadBlocks = buf.getLong();
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    protected void toByteBuffer(ByteBuffer within) {
        within.putInt(numBadFiles);
        within.putLong(numBadBlocks);
    }
}
