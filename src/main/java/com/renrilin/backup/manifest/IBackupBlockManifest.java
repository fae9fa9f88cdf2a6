package com.renrilin.backup.manifest;

import java.io.IOException;

/**
 * <p>
 * This extends {@link IBlockManifest} to provide a {@link BackupBlock#getRecordNumber()} field and methods for getting
 * a {@link BackupBlock} by that field.
 * 
 */
public interface IBackupBlockManifest extends IBlockManifest {

    /**
     * Looks up by block number. The next method looks up by record number, which is a separate
     * key.
     */
    public BackupBlock getBackupBlock(long blockNum) throws IOException;

    public BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException;
    
    /**
     * Returns any of the block data needed to restore the block with the given block number.
     * 
     * @param blockNum
     * @param size
     * @return The backup data for the block.
     */
    public byte[] getSourceBlocks(long blockNum, int size) throws IOException;

}
