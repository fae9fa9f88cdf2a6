/*
 * Pairs a block's record with the buffer holding its stored bytes. Every constructor ends in the
 * first one, which sets the backup length from the buffer's remaining bytes and leaves the block
 * data file position unspecified. The archive-read constructor then copies the position, and
 * newRemovedBlock builds an empty block marked removed.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A backup block with its stored bytes; the backup length is what the buffer holds.
 */
public class BackupData extends BackupBlock {

    private final ByteBuffer dataBuffer;

    public BackupData(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum, byte state, byte type,
            MD5Value backupChecksum, ByteBuffer dataBuffer) {
        // A null buffer gives a backup length of 0. The length is the remaining count at
        // construction, so moving the buffer's position afterwards does not change it.
        super(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type, POSITION_UNSPECIFIED,
                dataBuffer != null ? dataBuffer.remaining() : 0, backupChecksum);
        this.dataBuffer = dataBuffer;
    }

    public BackupData(SourceBlock sourceBlock, MD5Value backupChecksum, ByteBuffer dataBuffer) {
        this(sourceBlock.getBlockNumber(), sourceBlock.getSourceLength(), sourceBlock.getSourceWeakChecksum(),
                sourceBlock.getSourceStrongChecksum(), sourceBlock.getState(), sourceBlock.getType(), backupChecksum, dataBuffer);
    }

    /**
     * The block as read back from the archive, at its place in the block data file.
     */
    public BackupData(BackupBlock backupBlock, ByteBuffer dataBuffer) {
        this(backupBlock, backupBlock.getBackupChecksum(), dataBuffer);
        // A negative position is treated as unset, so the unspecified position from the main
        // constructor is kept.
        if (backupBlock.getBdfPosition() >= 0) {
            setBdfPosition(backupBlock.getBdfPosition());
        }
    }

    public ByteBuffer getDataBuffer() {
        return dataBuffer;
    }

    public static BackupData newRemovedBlock(long blockNumber) throws IOException {
        // The removed block has zero source length, null checksums and an empty buffer, so its
        // backup length is 0.
        BackupData data = new BackupData(blockNumber, 0, 0, new MD5Value(MD5Value.NULL), BlockRecord.State.REMOVED, (byte) -1,
                new MD5Value(MD5Value.NULL), ByteBuffer.allocate(0));
        data.removed();
        return data;
    }
}
