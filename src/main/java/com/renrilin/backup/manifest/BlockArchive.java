/*
 * Pairs a block manifest file (cpbmf) and a block data file (cpbdf) in one directory and presents
 * them as one block archive. Most calls go straight to the manifest, which maps block numbers and
 * record numbers to BlockRecords. Reads then fetch the bytes through the data file, and a
 * BadBlockException there removes that block from the manifest as a side effect. Adds write to the
 * data file before the manifest. open has to succeed for both files. compact walks the manifest in
 * record order, slides live data down over the gaps left by removed blocks, and then truncates the
 * tail of the data file. The nested rule classes decide whether compaction runs.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Methods that read or change both files are synchronized on this instance. Several plain
 * delegates are not, such as open, close, reset, getBlockRecordIndex and
 * getNumberOfNonRemovedRecords.
 */
public final class BlockArchive implements IBlockArchive
{
    private static final Logger log = LoggerFactory.getLogger(BlockArchive.class.getName());

    private final BlockManifest blockManifest;
    private final BlockDataFile blockDataFile;

    /**
     * Directory holding both files. delete removes it only when it is empty.
     */
    private final File parentPath;

    /**
     * @param initialBlockNumber
     *            initial block number handed to the block manifest file.
     */
    public BlockArchive(String parentPath, long initialBlockNumber) {
        this.parentPath = new File(parentPath);
        // The fixed names cpbmf and cpbdf are joined to parentPath with '/'. The same directory
        // therefore always holds exactly one manifest and one data file for this archive.
        String blockManifestPath = parentPath + "/" + "cpbmf"; //$NON-NLS-1$ //$NON-NLS-2$
        String blockDataFilePath = parentPath + "/" + "cpbdf"; //$NON-NLS-1$ //$NON-NLS-2$
        // Only the manifest receives initialBlockNumber. The data file is created from its path
        // alone.
        blockManifest = new BlockManifest(blockManifestPath, initialBlockNumber);
        blockDataFile = new BlockDataFile(blockDataFilePath);
    }

    public final void setModifiedHandler(IBlockManifest.IBlockManifestHandler handler) {
        blockManifest.setModifiedHandler(handler);
    }

    /**
     * Opens the manifest first and then the data file, and returns the manifest as the IDataFile
     * handle. If opening the data file throws, the manifest is closed again and the exception
     * propagates, so a failed open leaves neither file open.
     */
    public final IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        DataFile.open(blockManifest);
        // The flag becomes true only after the second open returns. The finally block can
        // therefore tell success from any thrown exception without catching it.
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

    /**
     * Closes both files in the same order that open used.
     */
    public final void close() {
        DataFile.close(blockManifest);
        DataFile.close(blockDataFile);
    }

    public final void clear() throws IOException {
        blockManifest.clear();
        blockDataFile.clear();
    }

    public void checkOpen() throws DataFileClosedException {
        blockManifest.checkOpen();
        blockDataFile.checkOpen();
    }

    /**
     * The && short-circuit skips deleting the data file if deleting the manifest fails. The
     * directory delete is still attempted when the directory is empty, because it is evaluated
     * before filesDeleted. The result is true only if every attempted delete succeeded.
     */
    public final boolean delete() {
        boolean filesDeleted = blockManifest.delete() && blockDataFile.delete();
        if (FileUtility.isEmptyDirectory(parentPath)) {
            filesDeleted = parentPath.delete() && filesDeleted;
        }
        return filesDeleted;
    }

    /**
     * An archive counts as existing only when both files are present.
     */
    public final boolean exists() {
        return blockManifest.exists() && blockDataFile.exists();
    }

    public final File getPath() {
        return parentPath;
    }

    /**
     * Only the manifest is reset. The data file is left as it is.
     */
    public void reset() throws IOException {
        blockManifest.reset();
    }

    /**
     * Sums the on-disk sizes of both files. File.length gives 0 for a file that does not exist.
     */
    public final long length() {
        return blockManifest.getPath().length() + blockDataFile.getPath().length();
    }

    /**
     * Write access is judged from the manifest file alone.
     */
    public final boolean canWrite() {
        return blockManifest.getPath().canWrite();
    }

    /**
     * Only manifest records are dropped. The data file is not shortened here.
     */
    public final synchronized void truncateRecords(long numberToRemove) throws IOException {
        blockManifest.truncateRecords(numberToRemove);
    }

    public final synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        blockManifest.truncateAfterBlockNumber(blockNumber);
    }

    public long getBlockDataFileLength() {
        return blockDataFile.length();
    }

    public final synchronized long getBlockDataFileSize() {
        return blockDataFile.getContentsSize();
    }

    public final boolean isLocked() {
        return blockManifest.isLocked();
    }

    /**
     * The record must also be a BackupData, or the cast throws ClassCastException. The data file
     * is written first, so if that write throws, the manifest is left unchanged.
     */
    public final synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
        blockDataFile.addBackupData((BackupData) blockRecord);
        blockManifest.addBlockRecord(blockRecord);
    }

    /**
     * Same order as addBlockRecord; only the manifest call differs.
     */
    public final synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        blockDataFile.addBackupData((BackupData) blockRecord);
        blockManifest.addExistingBlockRecord(blockRecord);
    }

    public final synchronized boolean containsBlock(long blockNumber) throws IOException {
        return blockManifest.containsBlock(blockNumber);
    }

    public final synchronized byte[] generateChecksum() throws IOException {
        return blockManifest.generateChecksum();
    }

    public final synchronized void populateChecksum(MD5 md5) throws IOException {
        blockManifest.populateChecksum(md5);
    }

    public final void dumpBMF(long timestamp) throws IOException {
        blockManifest.dumpBMF(timestamp);
    }

    public final void dumpBMF(String ext) throws IOException {
        blockManifest.dumpBMF(ext);
    }

    public final void dumpHeader(Logger log, OutputStream out) throws IOException {
        blockManifest.dumpHeader(log, out);
    }

    /**
     * Reads only the manifest entry and never touches the data file, so it also does not trigger
     * bad-block removal.
     */
    public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        return blockManifest.getBlockRecordIndex(blockNum);
    }

    /**
     * Returns getBackupBlock's result unchanged, so a missing or bad block gives null here too.
     */
    public synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        return getBackupBlock(blockNum);
    }

    public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        return getBackupBlockForRecordNum(recordNum);
    }

    /**
     * Returns null when the manifest has no record for blockNum. A BadBlockException from the data
     * file is logged as a warning (the message is built only when warn is enabled). The block is
     * then removed from the manifest and null is returned.
     */
    public final synchronized BackupBlock getBackupBlock(long blockNum) throws IOException {
        BlockRecord blockRecord = blockManifest.getBlockRecord(blockNum);
        if (blockRecord != null) {
            try {
                return blockDataFile.getBackupBlock(blockRecord);
            } catch (BadBlockException e) {
                if (BadBlockException.log.isWarnEnabled()) {
                    DebugException d = new DebugException("getBackupBlock(): BadBlockException for " + blockRecord //$NON-NLS-1$
                                    + ".  Removing block. " + e + ", " + this, e); //$NON-NLS-1$ //$NON-NLS-2$
                    BadBlockException.log.warn(d.getMessage(), d);
                }

                // remove the block
                blockManifest.removeBlock(blockNum);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The manifest record is passed straight to the data file. A bad block is removed by record
     * number, and instead of null the method returns a removed placeholder carrying the same block
     * number. Callers that loop by record number, such as getSourceBlocks, get an object from this
     * path.
     */
    public final synchronized BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
        BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum);

        try {
            return blockDataFile.getBackupBlock(blockRecord);
        } catch (BadBlockException e) {
            if (BadBlockException.log.isWarnEnabled()) {
                DebugException d = new DebugException("getBackupBlockForRecordNum(): BadBlockException for " //$NON-NLS-1$
                                + blockRecord + ".  Removing block. " + e + ", " + this, e); //$NON-NLS-1$ //$NON-NLS-2$
                BadBlockException.log.warn(d.getMessage(), d);
            }

            // remove the block
            blockManifest.removeBlockForRecordNumber(recordNum);
            return BackupBlock.newRemovedBlock(blockRecord.getBlockNumber());
        }
    }

    public final synchronized long getLastBlockNum() throws IOException {
        return blockManifest.getLastBlockNum();
    }

    public final synchronized long getNextBlockNum() throws IOException {
        return blockManifest.getNextBlockNum();
    }

    public final synchronized long getNumSlots() {
        return blockManifest.getNumSlots();
    }

    public final synchronized long getNumRecords() {
        return blockManifest.getNumRecords();
    }

    /**
     * Packs numRecords consecutive records starting at startRecordNum into 34-byte entries, in
     * this order: block number (8), source length (4), weak checksum (4), strong checksum bytes,
     * state (1) and type (1). The fixed fields take 18 bytes, so a strong checksum longer than 16
     * bytes overflows the buffer. Example: startRecordNum 10 and numRecords 3 read records 10, 11
     * and 12 into a 102-byte array. Reading can remove bad blocks from the manifest.
     */
    public final synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(34 * numRecords);
        long end = startRecordNum + numRecords;
        for (long recordNum = startRecordNum; recordNum < end; recordNum++) {
            BackupBlock bb = getBackupBlockForRecordNum(recordNum);

            buffer.putLong(bb.getBlockNumber());
            buffer.putInt(bb.getSourceLength());
            buffer.putInt(bb.getSourceWeakChecksum());
            buffer.put(bb.getSourceStrongChecksum().array());
            buffer.put(bb.getState());
            buffer.put(bb.getType());
        }

        return buffer.array();
    }

    /**
     * <strong> this is a _very_ expensive operation </strong>
     */
    public final synchronized long getTotalBackupLength() throws IOException {
        // Asks the data file for each non-removed record's backup length, so the cost grows with
        // the record count. getNumRecords is re-read on every loop test.
        long total = 0;
        for (long recordNum = 0; recordNum < blockManifest.getNumRecords(); recordNum++) {
            BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum);
            if (!blockRecord.isRemoved()) {
                int backupLength = blockDataFile.getBackupLength(blockRecord);
                total += backupLength;
            }
        }
        return total;
    }

    public long getNumberOfNonRemovedRecords() throws IOException {
        return blockManifest.getNumberOfNonRemovedRecords();
    }

    /**
     * Makes one pass over all records. It counts live records, and removed records not yet in
     * state -3. It also checks that every live record with a data file position has a strictly
     * increasing position. Example: positions 100, 300, 300 fail at the third record because 300
     * <= 300.
     */
    public final synchronized BlockArchiveCompactInfo getCompactInfo() throws IOException {
        Stopwatch st = new Stopwatch();

        // Starting at -1 lets the first live position, even 0, pass the ordering check.
        long lastBdfPosition = -1;
        long numNonRemoved = 0;
        int numToCompact = 0;

        long numRecords = blockManifest.getNumRecords();
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            BlockRecord block = blockManifest.getBlockRecordForRecordNum(recordNum);
            if (!block.isRemoved()) {
                numNonRemoved++;
            }
            // State -3 is what compact writes for removed records, so those are not counted as
            // pending again.
            if (block.isRemoved() && block.getState() != -3) {
                numToCompact++;
            }

            long bdfPosition = block.getBdfPosition();
            if (!block.isRemoved() && bdfPosition > -1) {
                // the BDF position should always be greater than the last
                // BdfPosition
                if (bdfPosition <= lastBdfPosition) {
                    DebugException d = new DebugException("BDF POSITION OUT OF ORDER! block=" + block //$NON-NLS-1$
                                    + ", lastBdfPosition=" + lastBdfPosition + ", " + this); //$NON-NLS-1$ //$NON-NLS-2$
                    log.warn(d.getMessage(), d);
                    // An ordering failure gives numToCompact 0. CompactBlocksPercentScrapRule then
                    // declines to compact unless it is forced.
                    return new BlockArchiveCompactInfo(-1, 0);
                }

                lastBdfPosition = bdfPosition;
            }
        }

        log.info("Done getting compact info (and confirming BDF position sequence). - time(ms)=" + st.stop() //$NON-NLS-1$
                        + ", numRecords=" + numRecords + ", numNonRemoved=" + numNonRemoved + ", numToCompact=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + numToCompact + ", " + this); //$NON-NLS-1$

        return new BlockArchiveCompactInfo(numNonRemoved, numToCompact);
    }

    public final synchronized boolean removeBlock(long blockNumber) throws IOException {
        return blockManifest.removeBlock(blockNumber);
    }

    public final synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        return blockManifest.removeBlockForRecordNumber(recordNumber);
    }

    /**
     * deep hands the whole archive to BlockManifestVerify. Otherwise the manifest verifies itself,
     * and deep is always false in that call. Both paths return a record count.
     */
    public final synchronized long verify(boolean deep, ProgressControl control) throws IOException {
        long numRecords = 0;

        if (deep) {
            numRecords = BlockManifestVerify.verify(this, control);
        } else {
            numRecords = blockManifest.verify(deep, control);
        }

        return numRecords;
    }

    /**
     * Same lookup and bad-block handling as getBackupBlock, but returns the data file's
     * BackupData.
     */
    public final synchronized BackupData getBackupData(long blockNumber) throws IOException {
        BlockRecord block = blockManifest.getBlockRecord(blockNumber);
        if (block != null) {
            try {
                return blockDataFile.getBackupData(block);
            } catch (BadBlockException e) {
                if (BadBlockException.log.isWarnEnabled()) {
                    DebugException d = new DebugException("getBackupData(): BadBlockException for " + block //$NON-NLS-1$
                                    + ".  Removing block. " + e + ", " + this, e); //$NON-NLS-1$ //$NON-NLS-2$
                    BadBlockException.log.warn(d.getMessage(), d);
                }

                // remove the block
                blockManifest.removeBlock(blockNumber);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Like getBackupBlockForRecordNum, a bad block yields a removed placeholder rather than null.
     * compact dereferences this result for every record.
     */
    public final synchronized BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException {
        BlockRecord block = blockManifest.getBlockRecordForRecordNum(recordNumber);
        try {
            return blockDataFile.getBackupData(block);
        } catch (BadBlockException e) {
            if (BadBlockException.log.isWarnEnabled()) {
                DebugException d = new DebugException("getBackupDataForRecordNumber(): BadBlockException for " //$NON-NLS-1$
                                + block + ".  Removing block. " + e + ", " + this, e); //$NON-NLS-1$ //$NON-NLS-2$
                BadBlockException.log.warn(d.getMessage(), d);
            }

            // remove the block
            blockManifest.removeBlockForRecordNumber(recordNumber);
            return BackupData.newRemovedBlock(block.getBlockNumber());
        }
    }

    /**
     * Base for compaction rules. It holds only the checksumBlocks flag, which is on by default.
     * compact reads the flag to decide whether each live block is run through the validator before
     * it is kept.
     */
    public static abstract class ACompactRule implements CompactBlocksRule {
        private boolean checksumBlocks = true;

        public boolean isChecksumBlocks() {
            return checksumBlocks;
        }

        public void setChecksumBlocks(boolean checksumBlocks) {
            this.checksumBlocks = checksumBlocks;
        }

        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ "); //$NON-NLS-1$ //$NON-NLS-2$
            buffer.append("checksumBlocks = ").append(this.checksumBlocks); //$NON-NLS-1$
            buffer.append("]"); //$NON-NLS-1$
            return buffer.toString();
        }
    }

    /**
     * Compacts when the share of removed but not yet compacted records rises above
     * percentScrapAllowed, or unconditionally when the value is FORCE_COMPACT.
     */
    public static class CompactBlocksPercentScrapRule extends ACompactRule {
        /**
         * percentScrapAllowed indicates that we should force a compaction for the block-archive.
         */
        public static final double FORCE_COMPACT = -1.0;

        public static final double NO_SCRAP = 0.001;

        private double percentScrapAllowed;

        public CompactBlocksPercentScrapRule(double percentScrapAllowed) {
            this.percentScrapAllowed = percentScrapAllowed;
        }

        /**
         * Only an exact -1.0 forces compaction; any other value goes through the ratio test. An
         * archive with no records never compacts. Otherwise compaction needs numToCompact > 0 and
         * percentScrap strictly above the threshold, so numToCompact 0 returns false whatever the
         * ratio.
         */
        public boolean shouldCompact(IBlockArchive blockArchive, CompactStats stats) throws IOException {
            if (percentScrapAllowed == FORCE_COMPACT) {
                log.info("COMPACT:: RULE: FORCE_COMPACT, " + blockArchive.getPath()); //$NON-NLS-1$
                return true;
            }
            long numRecords = blockArchive.getNumRecords();
            if (numRecords > 0) {
                Stopwatch st = new Stopwatch();
                BlockArchiveCompactInfo compactInfo = blockArchive.getCompactInfo();
                long numToCompact = compactInfo.getNumToCompact();
                long numNonRemoved = compactInfo.getNumNonRemoved();
                double percentScrap = compactInfo.getPercentScrap();
                boolean compact = (numToCompact > 0 && percentScrap > percentScrapAllowed);

                if (!compact) {
                    // since we're not going to compact the archive need to notify the caller that these numbers to
                    // compact were not compacted
                    stats.appendNumBlocksToCompact(numToCompact);
                }

                log.info("COMPACT:: RULE: time(ms)=" + st.stop() + ", compact=" + compact + ", percentScrap=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                + percentScrap + ", percentScrapAllowed=" + percentScrapAllowed + ", numRecords=" //$NON-NLS-1$ //$NON-NLS-2$
                                + numRecords + ", numNonRemoved=" + numNonRemoved + ", numToCompact=" + numToCompact //$NON-NLS-1$ //$NON-NLS-2$
                                + ", " + blockArchive.getPath()); //$NON-NLS-1$
                return compact;
            } else {
                log.info("COMPACT:: RULE: No records, don't compact. " + blockArchive.getPath()); //$NON-NLS-1$
                return false;
            }
        }

        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString());
            buffer.append(", percentScrapAllowed = ").append(this.percentScrapAllowed); //$NON-NLS-1$
            buffer.append("]"); //$NON-NLS-1$
            return buffer.toString();
        }
    }

    /**
     * A threshold of 0 compacts whenever at least one record is pending and percentScrap is above
     * 0.
     */
    public static final class CompactBlocksNowRule extends CompactBlocksPercentScrapRule {
        public CompactBlocksNowRule() {
            super(0);
        }
    }

    /**
     * The rule is asked first. If it declines, nothing is changed, and a Step4ProgressControl is
     * credited with all of this archive's records as completed. Otherwise records are walked in
     * order while endOfLast tracks the first byte after the last kept block, starting at the data
     * file header size. Removed records are set to state -3 and counted once. At the end the data
     * file is truncated at endOfLast.
     */
    public final synchronized void compact(CompactBlocksRule compactRule, IBlockValidator validator,
                    CompactStats stats, ProgressControl control) throws ControlException, IOException {
        boolean shouldCompact = compactRule.shouldCompact(this, stats);
        if (!shouldCompact) {
            log.trace("COMPACT:: Should compact is false, skipping. compactRule=" + compactRule + ", " + this); //$NON-NLS-1$ //$NON-NLS-2$
            if (control instanceof ArchiveMaintenanceJob.Step4ProgressControl) {
                ((ArchiveMaintenanceJob.Step4ProgressControl) control).adjustNumCompleted(this.getNumRecords());
            }

            return;
        }

        long originalDataSize = blockDataFile.getDataSize();
        long originalContentsSize = blockDataFile.getContentsSize();
        log.info("COMPACT:: START compactRule=" + compactRule + ", " + this); //$NON-NLS-1$ //$NON-NLS-2$

        Stopwatch st = new Stopwatch();
        long endOfLast = blockDataFile.getHeaderSize();
        long numRecords = getNumRecords();
        // walk every record, moving live blocks down into holes left by removed ones
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            // If control.check throws ControlException, the walk stops. Blocks already moved keep
            // their new positions and manifest entries, and no truncation happens.
            control.increment();
            control.check();
            stats.appendNumBlocksCompleted(1);

            // This read may itself remove a bad block and return a removed placeholder, which then
            // takes the else branch below.
            BackupData block = getBackupDataForRecordNumber(recordNum);
            long bdfPosition = block.getBdfPosition();
            if (!block.isRemoved() && bdfPosition > -1) {
                if (compactRule.isChecksumBlocks()) {
                    IBlockValidator.Result result = validator.validate(block);
                    if (result != IBlockValidator.Result.OK) {
                        log.warn("BLOCK INVALID! " + result + " Removing - block=" + block + ", " + this); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        // A block that fails validation is removed without advancing endOfLast.
                        // Its space becomes part of the hole for the next live block.
                        removeBlockForRecordNumber(recordNum);
                        stats.appendNumBlocksFailedChecksum(1);
                        continue;
                    }
                }
                // spaceNeeded adds a fixed 53 bytes to the backup length. Example: endOfLast 100
                // and a block at 500 with backup length 200 give spaceNeeded 253 and hole 400. The
                // block is copied to 100 and endOfLast becomes 353. The same block at 150 would
                // give hole 50, stay put, and set endOfLast to 403.
                int spaceNeeded = 53 + block.getBackupLength();
                long hole = bdfPosition - endOfLast;
                // The block moves only when the hole holds all of spaceNeeded. The new range
                // therefore ends at or before the old position, and the copy never overwrites its
                // own source bytes.
                if (hole >= spaceNeeded) {
                    // shift down!
                    bdfPosition = endOfLast;
                    // The data is written before the manifest is pointed at it. If storeBackupData
                    // throws, the manifest still points to the original copy, which is untouched.
                    blockDataFile.storeBackupData(block, bdfPosition);
                    blockManifest.setBdfPostionForRecordNumber(recordNum, bdfPosition);
                }

                endOfLast = bdfPosition + spaceNeeded;
            } else {
                if (block.getState() != -3) {
                    stats.appendNumBlocksCompacted(1);
                    blockManifest.setStateForRecordNumber(recordNum, (byte) -3);
                }
            }
        }
        // truncate the rest of the file
        blockDataFile.truncate(endOfLast);
        // Measured from contents size, so bytesRemoved is the drop caused by this compaction's
        // truncation.
        long bytesRemoved = originalContentsSize - blockDataFile.getContentsSize();
        stats.appendBytesRemoved(bytesRemoved);

        log.info("COMPACT:: DONE time(ms)=" + st.stop() + ", bytesRemoved=" + bytesRemoved //$NON-NLS-1$ //$NON-NLS-2$
                        + "; BDF truncated to endOfLast=" + endOfLast + ", originalDataSize=" + originalDataSize //$NON-NLS-1$ //$NON-NLS-2$
                        + ", originalContentsSize=" + originalContentsSize + ", stats=" + stats + ", " + this); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
        blockManifest.markAsKeep(blockNumber, keepState);
    }

    public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        return blockManifest.removeReductionBlocks(keepState, control);
    }

    public final String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BlockArchive["); //$NON-NLS-1$
        buffer.append("blockManifest = ").append(this.blockManifest); //$NON-NLS-1$
        buffer.append(", blockDataFile = ").append(this.blockDataFile); //$NON-NLS-1$
        buffer.append("]"); //$NON-NLS-1$
        return buffer.toString();
    }

    /**
     * Write the block manifest record represented by the BlockRecord to the slot given by the recordNum.
     */
    public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum) throws IOException {
        // Overwrites only the manifest slot. No data is written to the data file.
        blockManifest.writeBlockRecordForRecordNumber(blockRecord, recordNum);
    }
}
