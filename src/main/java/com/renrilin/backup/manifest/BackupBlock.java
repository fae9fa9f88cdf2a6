/*
 * Adds the stored form's length and checksum to a source block. newRemovedBlock builds the entry
 * for a block that was removed. toBMFRecordString extends the parent's comma-separated record with
 * the data file position, stored length and stored checksum.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.io.IOException;

/**
 * A source block as it is stored in the archive: where it sits in the block data file, and the
 * length and checksum of its stored (compressed / encrypted) form.
 */
public class BackupBlock extends SourceBlock {

    private final int backupLength;
    private final MD5Value backupChecksum;

    public BackupBlock(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum, byte state,
            byte type, long bdfPosition, int backupLength, MD5Value backupChecksum) {
        // The parent constructor takes its arguments in a different order from this one (number,
        // position, state, length, weak checksum, strong checksum, type), so the arguments are
        // reordered here.
        super(blockNumber, bdfPosition, state, sourceLength, sourceWeakChecksum, sourceStrongChecksum, type);
        this.backupLength = backupLength;
        this.backupChecksum = backupChecksum;
    }

    public int getBackupLength() {
        return backupLength;
    }

    public MD5Value getBackupChecksum() {
        return backupChecksum;
    }

    /**
     * Builds a removed block: zero lengths, MD5Value.NULL checksums, state REMOVED, type -1 and
     * POSITION_REMOVED, then marks it through removed(). The IOException can come from these
     * steps.
     */
    public static BackupBlock newRemovedBlock(long blockNumber) throws IOException {
        BackupBlock block = new BackupBlock(blockNumber, 0, 0, new MD5Value(MD5Value.NULL), BlockRecord.State.REMOVED, (byte) -1,
                POSITION_REMOVED, 0, new MD5Value(MD5Value.NULL));
        block.removed();
        return block;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BackupBlock[");
        b.append(super.toString());
        b.append(", backupLength = ").append(backupLength);
        b.append(", backupChecksum = ").append(backupChecksum);
        b.append("]");
        return b.toString();
    }

    /**
     * Record order is the parent's fields, then position, stored length and stored checksum.
     * Changing this order changes the record format.
     */
    @Override
    public String toBMFRecordString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toBMFRecordString());
        b.append(",").append(getBdfPosition());
        b.append(",").append(backupLength);
        b.append(",").append(backupChecksum);
        return b.toString();
    }
}
