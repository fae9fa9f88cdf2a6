package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockArchiveCompactInfo;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockManifestVerify;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The BlockArchiveVersion1 class is the initial version of the block archive. It pairs a block manifest file (BMF)
 * holding the block records with a block data file (BDF) holding the block data.
 */
public final class BlockArchiveVersion1 implements IBlockArchive, IBlockManifestVersion1 {

    private final BlockManifestVersion1 blockManifest;
    private final DataFile blockDataFile;
    private static final Logger log = LoggerFactory.getLogger(BlockArchiveVersion1.class.getName());

    /**
     * Create a BlockArchiveVersion1 using the specified manifest file and data file
     * 
     * @param blockManifestFileName
     * @param blockDataFileName
     */
    public BlockArchiveVersion1(String blockManifestFileName, final String blockDataFileName) {
        this.blockManifest = new BlockManifestVersion1(blockManifestFileName);
        this.blockDataFile = new DataFile(blockDataFileName);
    }

    public final void setModifiedHandler(IBlockManifest.IBlockManifestHandler modifiedHandler) {
        blockManifest.setModifiedHandler(modifiedHandler);
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.IDataFile#open()
     */
    public final IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        // The manifest is opened before the data file. The returned handle is the manifest, not
        // the data file.
        DataFile.open(blockManifest);
        boolean dataFileOpened = false;
        try {
            DataFile.open(blockDataFile);
            dataFileOpened = true;
        } finally {
            if (!dataFileOpened) {
                DataFile.close(blockManifest);
            }
        }
        return blockManifest;
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.IDataFile#close()
     */
    public final void close() {
        // Both files are closed in the same order they were opened.
        DataFile.close(blockManifest);
        DataFile.close(blockDataFile);
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.IDataFile#clear()
     */
    public final void clear() throws IOException {
        blockManifest.clear();
        blockDataFile.clear();
    }

    public void checkOpen() throws DataFileClosedException {
        // Only the manifest's open state is checked; the data file is assumed to follow it.
        blockManifest.checkOpen();
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.io.IDataFile#delete()
     */
    public final boolean delete() {
        // Short-circuit: the BDF is deleted only if deleting the BMF succeeded.
        return blockManifest.delete() && blockDataFile.delete();
    }

    /**
     * Returns true only if the BMF and BDF exist.
     * 
     * (non-Javadoc)
     * 
     * @see com.renrilin.io.IDataFile#exists()
     */
    public final boolean exists() {
        // An archive with only one of the two files present counts as missing.
        return blockManifest.exists() && blockDataFile.exists();
    }

    /**
     * Gets the File object for the Block Manifest File.
     * 
     * (non-Javadoc)
     * 
     * @see com.renrilin.io.IDataFile#getPath()
     */
    public final File getPath() {
        return blockManifest.getPath();
    }

    /**
     * The length of this BlockArchive is the sum of the on-disk lengths of the BMF and the BDF.
     * 
     * (non-Javadoc)
     * 
     * @see com.renrilin.io.IDataFile#length()
     */
    public final long length() {
        // On-disk lengths of both files, which can differ from getBlockDataFileSize().
        return blockManifest.getPath().length() + blockDataFile.getPath().length();
    }

    /**
     * TRUE only if the Block Manifest File can be written to.
     * 
     * (non-Javadoc)
     * 
     * @see com.renrilin.io.IDataFile#canWrite()
     */
    public final boolean canWrite() {
        // Only the manifest's writability is checked, not the data file's.
        return blockManifest.getPath().canWrite();
    }

    /**
     * Resets the block manifest file.
     */
    public void reset() throws IOException {
        blockManifest.reset();
    }

    /**
     * Removes the specified number of records from the end of the index file.
     * 
     * @param removeRecordsAtEnd number of records to remove
     */
    public final void truncateRecords(long removeRecordsAtEnd) throws IOException {
        blockManifest.truncateRecords(removeRecordsAtEnd);
    }

    /**
     * Removes records from the block index file after the specified block number.
     * See comment on {@link IBlockManifest#truncateAfterBlockNumber(long)}
     * 
     * @param blockNumber block number to invalidate after
     */
    public void truncateAfterBlockNumber(long blockNumber) throws IOException {
        blockManifest.truncateAfterBlockNumber(blockNumber);
    }

    /**
     * Removes records from the block index file from the specified block number.
     * 
     * @param blockNumber block number to invalidate from
     */
    public synchronized void truncateFromBlockNumber(long blockNumber) throws IOException {
        blockManifest.truncateFromBlockNumber(blockNumber);
    }

    public void truncateBlockDataFile(long length) throws IOException {
        // Cuts the BDF to the given length. Records still pointing past it are not changed here.
        blockDataFile.truncate(length);
    }

    public long getBlockDataFileLength() {
        // Length of the BDF as reported by the file; see getBlockDataFileSize() for bytes written.
        return blockDataFile.length();
    }

    /**
     * Get the number of bytes written to the block data file.
     */
    public final long getBlockDataFileSize() {
        // Can differ from getBlockDataFileLength(), which reports the file's length.
        return blockDataFile.getContentsSize();
    }

    /**
     * Check if the Block Manifest File is locked.
     * 
     * (non-Javadoc)
     * 
     * @see com.renrilin.io.IDataFile#isLocked()
     */
    public final boolean isLocked() {
        return blockManifest.isLocked();
    }

    /**
     * Writes the block's data to the block data file and adds its record to the manifest.
     */
    public void addBlockRecord(BlockRecord blockRecord) throws IOException {
        // Data goes to the BDF first so the block carries its BDF position before its record
        // reaches the manifest. The record must be a BackupData, or the cast throws
        // ClassCastException.
        addBackupData((BackupData) blockRecord);
        blockManifest.addBlockRecord(blockRecord);
    }

    /**
     * Same order as addBlockRecord, but the manifest is told the record already exists.
     */
    public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        addBackupData((BackupData) blockRecord);
        blockManifest.addExistingBlockRecord(blockRecord);
    }

    /**
     * Appends the block's bytes at the current end of the data file and records that offset on the
     * block. The manifest record relies on that offset to find the data later.
     */
    private void addBackupData(BackupData bd) throws IOException {
        ByteBuffer buffer = bd.getDataBuffer();
        int remaining = buffer.remaining();
        // The byte count the manifest will store must equal the bytes actually written; otherwise
        // later reads at this length would return the wrong bytes.
        if (bd.getBackupLength() != remaining) {
            throw new BlockManifestRuntimeException("Backup length DOES NOT MATCH actual remaining!! backupData=" + bd);
        }

        final DataFile bdf = this.blockDataFile;

        // reading the position and writing are separate steps, so this is not safe for multi-threaded access
        final long bdfPosition = bdf.getDataSize();
        bdf.write(buffer, bdfPosition);

        // The position is set only after the write returns, so a failed write leaves the block
        // without a BDF position.
        bd.setBdfPosition(bdfPosition);
    }

    /**
     * @param blockNumber
     * @return true if file contains block
     */
    public final boolean containsBlock(long blockNumber) throws IOException {
        return blockManifest.containsBlock(blockNumber);
    }

    /**
     * @return the checksum generated by the block manifest
     */
    public byte[] generateChecksum() throws IOException {
        return blockManifest.generateChecksum();
    }

    /**
     * Generate a checksum for the BMF, populate the input MD5 instance
     * 
     * @param md5
     * @throws IOException
     */
    public void populateChecksum(MD5 md5) throws IOException {
        blockManifest.populateChecksum(md5);
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.backup.manifest.IBlockArchive#dumpBMF(long)
     */
    public final void dumpBMF(long tag) throws IOException {
        blockManifest.dumpBMF(tag);
    }

    /**
     * Dump the BMF
     * 
     * @param path
     * @throws IOException
     */
    public final void dumpBMF(String path) throws IOException {
        blockManifest.dumpBMF(path);
    }

    /**
     * Helper function to dump the header to a logger instance and an output stream
     * 
     * @param log
     * @param writer
     * @throws IOException
     */
    public final void dumpHeader(Logger log, OutputStream writer) throws IOException {
        blockManifest.dumpHeader(log, writer);
    }

    public BlockRecord getBlockRecordIndex(long recordNum) throws IOException {
        return blockManifest.getBlockRecordIndex(recordNum);
    }

    public BlockRecord getBlockRecord(long blockNum) throws IOException {
        // Same lookup as getBackupBlock, typed as a BlockRecord.
        return getBackupBlock(blockNum);
    }

    public BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        // Same lookup as getBackupBlockForRecordNum, typed as a BlockRecord.
        return getBackupBlockForRecordNum(recordNum);
    }

    /**
     * Looks up the block with the specified blockNum in the block manifest.
     * 
     * @param blockNum
     * @return BackupBlock
     */
    public final BackupBlock getBackupBlock(long blockNum) throws IOException {
        return blockManifest.getBackupBlock(blockNum);
    }

    /**
     * Looks up a block from the record num
     * 
     * @param recordNum
     * @return BackupBlock
     * @throws IOException
     */
    public final BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
        return blockManifest.getBackupBlockForRecordNum(recordNum);
    }

    /**
     * @return the most recently assigned block number
     */
    public final long getLastBlockNum() throws IOException {
        return blockManifest.getLastBlockNum();
    }

    /**
     * @return the next block number
     */
    public long getNextBlockNum() throws IOException {
        return blockManifest.getNextBlockNum();
    }

    /**
     * @see #getNumRecords()
     * @return Number of slots in BMF.
     */
    public long getNumSlots() {
        return blockManifest.getNumSlots();
    }

    /**
     * @return Number of records in index file.
     */
    public final long getNumRecords() {
        return blockManifest.getNumRecords();
    }

    /**
     * Build an array of bytes representing the blocks starting at the specified record number.
     * 
     * @param startRecordNum The record number from which to start the list.
     * @param numRecords The number of records.
     * @throws IOException
     */
    public final byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        return blockManifest.getSourceBlocks(startRecordNum, numRecords);
    }

    /**
     * Determines the total length of all backup data in the block manifest.
     * 
     * @return The length in bytes.
     * @throws IOException
     */
    public final long getTotalBackupLength() throws IOException {
        return blockManifest.getTotalBackupLength();
    }

    /**
     * Returns the number of non-removed records in this BMF.
     * 
     * @throws IOException
     */
    public long getNumberOfNonRemovedRecords() throws IOException {
        return blockManifest.getNumberOfNonRemovedRecords();
    }

    @Override
    public BlockArchiveCompactInfo getCompactInfo() throws IOException {
        // Always throws; this archive version has no compaction info.
        throw new UnsupportedOperationException("BlockArchiveVersion1.getCompactInfo() is NOT SUPPORTED!");
    }

    /**
     * Remove a single block from the block manifest.
     * 
     * @param blockNumber block number to remove
     * @throws IOException
     */
    public final boolean removeBlock(long blockNumber) throws IOException {
        return blockManifest.removeBlock(blockNumber);
    }

    /**
     * Invalidate BMF entry for a particular record number
     * 
     * @param recordNumber record number to remove
     * @throws IOException
     */
    public boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        return blockManifest.removeBlockForRecordNumber(recordNumber);
    }

    /**
     * Verifies the integrity of the archive
     * 
     * @param deep true for a deep verify of the whole archive, false to verify only the block manifest
     * @param control activity control to determine when to stop verifying
     * @return number of records verified
     */
    public final long verify(final boolean deep, ProgressControl control) throws IOException {
        // A deep verify hands the whole archive to BlockManifestVerify; a shallow verify checks
        // the manifest only.
        if (deep) {
            return BlockManifestVerify.verify(this, control);
        } else {
            return blockManifest.verify(deep, control);
        }
    }

    /**
     * Returns the BackupData corresponding to the specified block number from the data file if the block has not been
     * removed, otherwise a newly instantiated removed BackupData object. Returns null if the block is not found.
     * 
     * @see #getBackupBlock(long)
     * @see BackupData#newRemovedBlock(long)
     * @param blockNumber
     */
    public final BackupData getBackupData(long blockNumber) throws IOException {
        // Returns null only when the manifest has no entry for the block number.
        final BackupBlock blockEntry = blockManifest.getBackupBlock(blockNumber);
        if (blockEntry != null) {
            return this.getBackupData(blockEntry);
        }

        return null;

    }

    /**
     * Returns the BackupData corresponding to the specified record number from the data file if the block has not been
     * removed.
     * 
     * @see #getBackupData(com.renrilin.backup.manifest.BackupBlock)
     * @see #getBackupBlock(long)
     * @param recordNumber
     * @throws IOException
     */
    public final BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException {
        // Unlike getBackupData(long), there is no null check before the lookup result is used.
        final BackupBlock blockEntry = blockManifest.getBackupBlockForRecordNum(recordNumber);
        return this.getBackupData(blockEntry);
    }

    /**
     * Turns a manifest entry into BackupData. A removed entry yields a placeholder with only the
     * block number, and the data file is not touched. Otherwise the bytes at the entry's BDF
     * position are read. The entry must not be null.
     */
    private BackupData getBackupData(BackupBlock diff) throws IOException {
        BackupData bd;

        if (diff.isRemoved()) {

            bd = BackupData.newRemovedBlock(diff.getBlockNumber());

        } else {
            final int backupLength = diff.getBackupLength();
            // Block lengths must lie in 1..5242880 bytes (5 * 1024 * 1024). A length outside that
            // range means the record cannot be trusted, so the data file is never read for it.
            if (backupLength < 1 || backupLength > 5242880) {
                if (log.isWarnEnabled()) {
                    DebugException d = new DebugException(
                                                          "BlockArchiveVersion1.getBackupData(): INVALID BLOCK LENGTH! backupLength="
                                                                          + backupLength + ", block=" + diff + ", " + this);
                    log.warn(d.getMessage(), d);
                }

                //invalidate this block
                this.blockManifest.removeBlock(diff.getBlockNumber());

                //mark as removed
                bd = BackupData.newRemovedBlock(diff.getBlockNumber());

            } else {
                //read data into the backup data object
                byte[] b = blockDataFile.getBytes(diff.getBackupLength(), diff.getBdfPosition());
                // The wrapped array holds exactly backupLength bytes read from the entry's BDF
                // position.
                bd = new BackupData(diff, ByteBuffer.wrap(b));
            }
        }

        return bd;

    }

    public long getNumRecordsAtEndForLength(long backupDataLength) throws IOException {
        return blockManifest.getNumRecordsAtEndForLength(backupDataLength);
    }

    public void compact(IBlockArchive.CompactBlocksRule cbs, IBlockArchive.IBlockValidator blockValidator,
                        CompactStats compactStats, ProgressControl pc) throws ControlException, IOException {
        // Always throws; compaction is not done at this level.
        throw new UnsupportedOperationException("BlockArchiveVersion1.compact() is NOT SUPPORTED! See MultiBlockArchive.compact()");
    }

    public void markAsKeep(long blockNumber, byte keepType) throws IOException {
        blockManifest.markAsKeep(blockNumber, keepType);
    }

    public long removeReductionBlocks(byte type, ProgressControl pc) throws IOException {
        return blockManifest.removeReductionBlocks(type, pc);
    }

    public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum) throws IOException {
        blockManifest.writeBlockRecordForRecordNumber(blockRecord, recordNum);
    }

    @Override
    public final String toString() {
        StringBuilder buffer = new StringBuilder();
        // The hash code is included so separate instances over the same files can be told apart in
        // logs.
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(this.hashCode()).append("[ ");
        buffer.append("blockManifest = ").append(this.blockManifest);
        buffer.append(", blockDataFile = ").append(this.blockDataFile);
        buffer.append("]");
        return buffer.toString();
    }

}
