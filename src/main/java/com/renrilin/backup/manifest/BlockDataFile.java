package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.DataFile;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The block data file (cpbdf) of an archive: after a 256-byte header, each stored block as a 53-byte
 * record header followed by its stored bytes. The block manifest keeps the position of each record.
 * <p>
 * Record header: block number (8), source length (4), source weak checksum (4), source MD5 (16),
 * type (1), backup length (4), backup MD5 (16).
 */
public class BlockDataFile extends DataFile {

    public static final int HEADER_SIZE = 256;

    public static final int RECORD_HEADER_SIZE = 53;

    private static final int BACKUP_LENGTH_OFFSET = 33;

    /** The same bound the block readers apply. */
    private static final int MAX_BACKUP_LENGTH = 5242880;

    public BlockDataFile(String path) {
        super(path, HEADER_SIZE);
    }

    /**
     * Appends the block at the end of the file and records its position in it.
     */
    public synchronized void addBackupData(BackupData backupData) throws IOException {
        long position = Math.max(getDataSize(), HEADER_SIZE);
        storeBackupData(backupData, position);
        backupData.setBdfPosition(position);
    }

    /**
     * Writes the block's record at the given position.
     */
    public synchronized void storeBackupData(BackupData backupData, long position) throws IOException {
        ByteBuffer data = backupData.getDataBuffer().duplicate();
        ByteBuffer buf = ByteBuffer.allocate(RECORD_HEADER_SIZE + data.remaining());
        buf.putLong(backupData.getBlockNumber());
        buf.putInt(backupData.getSourceLength());
        buf.putInt(backupData.getSourceWeakChecksum());
        buf.put(MD5Value.toNullBytes(backupData.getSourceStrongChecksum()));
        buf.put(backupData.getType());
        buf.putInt(data.remaining());
        buf.put(MD5Value.toNullBytes(backupData.getBackupChecksum()));
        buf.put(data);
        buf.flip();
        write(buf, position);
    }

    /**
     * Reads the record header that the block manifest record points at. A block number of
     * Long.MIN_VALUE in the record takes whatever block is there.
     */
    public synchronized BackupBlock getBackupBlock(BlockRecord blockRecord) throws IOException {
        if (blockRecord.isRemoved()) {
            return BackupBlock.newRemovedBlock(blockRecord.getBlockNumber());
        }
        long position = blockRecord.getBdfPosition();
        if (position < HEADER_SIZE || position + RECORD_HEADER_SIZE > getDataSize()) {
            throw new BadBlockException("Block position outside of the data file! position=" + position + ", record=" + blockRecord
                    + ", " + this);
        }
        ByteBuffer buf = ByteBuffer.allocate(RECORD_HEADER_SIZE);
        get(buf, position);
        buf.flip();
        long blockNumber = buf.getLong();
        int sourceLength = buf.getInt();
        int sourceWeakChecksum = buf.getInt();
        byte[] sourceMD5 = new byte[MD5Value.LENGTH];
        buf.get(sourceMD5);
        byte type = buf.get();
        int backupLength = buf.getInt();
        byte[] backupMD5 = new byte[MD5Value.LENGTH];
        buf.get(backupMD5);

        if (blockRecord.getBlockNumber() != Long.MIN_VALUE && blockRecord.getBlockNumber() != blockNumber) {
            throw new BadBlockException("Block number mismatch! expected=" + blockRecord.getBlockNumber() + ", found=" + blockNumber
                    + ", position=" + position + ", " + this);
        }
        return new BackupBlock(blockNumber, sourceLength, sourceWeakChecksum, new MD5Value(sourceMD5), blockRecord.getState(), type,
                position, backupLength, new MD5Value(backupMD5));
    }

    public synchronized BackupData getBackupData(BlockRecord blockRecord) throws IOException {
        if (blockRecord.isRemoved()) {
            return BackupData.newRemovedBlock(blockRecord.getBlockNumber());
        }
        BackupBlock block = getBackupBlock(blockRecord);
        int backupLength = block.getBackupLength();
        if (backupLength < 0 || backupLength > MAX_BACKUP_LENGTH
                || block.getBdfPosition() + RECORD_HEADER_SIZE + backupLength > getDataSize()) {
            throw new BadBlockException("Invalid backup length! block=" + block + ", " + this);
        }
        byte[] bytes = getBytes(backupLength, block.getBdfPosition() + RECORD_HEADER_SIZE);
        return new BackupData(block, ByteBuffer.wrap(bytes));
    }

    public synchronized int getBackupLength(BlockRecord blockRecord) throws IOException {
        return getInt(blockRecord.getBdfPosition() + BACKUP_LENGTH_OFFSET);
    }

    /**
     * Checks that the record holds a block that restores: its stored bytes match their checksum and
     * give back the source bytes.
     * 
     * @throws CorruptBlockRecordException when it doesn't
     */
    public void validateBackupBlock(BackupBlock backupBlock, RestoreTool restoreTool, boolean quiet) throws CorruptBlockRecordException {
        try {
            BackupData backupData = getBackupData(backupBlock);
            restoreTool.restoreBackupData(backupData, new RestoreTool.RestoreBlockHandler(true, true), false);
        } catch (Exception e) {
            throw new CorruptBlockRecordException("Corrupt block record! block=" + backupBlock + (quiet ? "" : ", " + e), e);
        }
    }

    public static class CorruptBlockRecordException extends Exception {

        private static final long serialVersionUID = 2946406208937218418L;

        public CorruptBlockRecordException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
