package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;

import java.io.IOException;

/**
 * The encompassing architecture that includes a {@link IBackupBlockManifest} and the {@link BlockReductionDataFile}. The
 * main reason for this is at the interface layer we want to flatten the gap between getting IDeltas and getting
 * ISourceBlocks.
 * 
 */
public interface IBlockArchive extends IBackupBlockManifest {

    /**
     * Shared rule instances. The percent rules take the scrap fraction, where 0.50 means half and
     * 0.25 means a quarter.
     */
    public final static CompactBlocksRule COMPACT_NOW = new BlockArchive.CompactBlocksNowRule();
    public final static CompactBlocksRule COMPACT_50_PERCENT_SCRAP = new BlockArchive.CompactBlocksPercentScrapRule(0.50);
    public final static CompactBlocksRule COMPACT_25_PERCENT_SCRAP = new BlockArchive.CompactBlocksPercentScrapRule(0.25);

    /**
     * Unlike getBlockDataFileSize, this length getter declares no IOException.
     */
    public long getBlockDataFileLength();

    public long getBlockDataFileSize() throws IOException;

    public long getTotalBackupLength() throws IOException;

    public BackupData getBackupData(long blockNum) throws IOException;

    public BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException;

    /**
     * Declares IOException, so gathering the info may touch the files.
     */
    public BlockArchiveCompactInfo getCompactInfo() throws IOException;

    /**
     * 
     * @param compactBlocksRule
     * @param validator
     * @param stats
     * @param control
     */
    public void compact(CompactBlocksRule compactBlocksRule, IBlockValidator validator, CompactStats stats,
        ProgressControl control) throws ControlException, IOException;

    /**
     * Validates that the given {@link BackupData} can be reduced and restored correctly. Any errors will be logged
     * internally to the implementation.
     */
    public interface IBlockValidator {

        /**
         * OK is the only passing result. Each other value names the check that failed: backup
         * checksum, source checksum or restore.
         */
        public enum Result {
            OK, BACKUP_CHECKSUM_FAILED, SOURCE_CHECKSUM_FAILED, RESTORE_FAILED
        };

        /**
         * Problems are reported through the returned Result. IOException covers read failures
         * only.
         */
        public Result validate(BackupData backupData) throws IOException;

    }

    /**
     * Looks at various metrics to see if we should compact the block reduction file.
     * 
     */
    public interface CompactBlocksRule {

        /**
         * Called periodically during a compact in order to know if more work needs to be done.
         * 
         * @param blockArchive
         * @param stats
         * @return True if it's okay to delete blocks.
         */
        public boolean shouldCompact(IBlockArchive blockArchive, CompactStats stats) throws IOException;

        /**
         * Should be true unless using a special rule for source manifest archives. If true, validation will occur if
         * the CompactBlockRule is configured to perform it, as well as a delta block checksum compare (that data doesn't
         * change after we set the checksum).
         * 
         * @return True if validation should occur on valid and compacted block.
         */
        public boolean isChecksumBlocks();

    }

}
