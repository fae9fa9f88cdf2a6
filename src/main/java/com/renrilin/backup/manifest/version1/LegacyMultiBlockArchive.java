/*
 * Presents a current-format block archive (the superclass) and an optional legacy version-1
 * archive as a single archive. Calls that take a block number go to the superclass when the number
 * is at or above its initial block number, and otherwise go to the legacy archive. Calls that take
 * a record number treat legacy records as coming first: legacy records are numbered 0 to n-1, and
 * the legacy count is subtracted before a call is passed to the superclass. Totals such as
 * lengths, counts, checksums and verify results combine both parts, with the legacy part first.
 * migrateVersion1 copies legacy records into the current archive in batches taken from the legacy
 * tail, then deletes the legacy archive once it is empty, after which every call goes to the
 * superclass alone.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.MultiBlockArchive;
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
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class LegacyMultiBlockArchive extends MultiBlockArchive {
    private static final Logger log = LoggerFactory.getLogger(LegacyMultiBlockArchive.class.getName());

    /**
     * The legacy archive, or null when there is none or after migrateVersion1 has deleted it;
     * every delegating method checks for null before using it.
     */
    private BlockArchiveVersion1 version1;

    public LegacyMultiBlockArchive(String parentPath, BlockArchiveVersion1 version1, long id) {
        super(parentPath, id);
        this.version1 = version1;
    }

    @Override
    public final void setModifiedHandler(IBlockManifest.IBlockManifestHandler handler) {
        super.setModifiedHandler(handler);

        // Add the modified handler for the old block manifest version1
        if (version1 != null) {
            // The legacy archive gets the same handler, so a change in either part is reported to
            // the one handler.
            version1.setModifiedHandler(handler);
        }
    }

    @Override
    public final IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        // The superclass is opened first because the checks below read its record count and
        // initial block number.
        super.open();

        if (version1 != null) {
            DataFile.open(version1);

            // Handle the case where we are on the second migration only.
            // We need to reset initial and next values from the old to
            // the new.  This will not work if you migrate, then start a
            // backup, then migrate again
            //
            // ONLY IF SILO HASN'T STARTED YET 
            if (super._getNumRecords() == 0 && version1.getNumRecords() > 0) {
                // When the current archive is still empty but legacy holds records, the initial
                // block moves up to legacy's next number so that new blocks follow the legacy
                // ones. For example, with legacy next 500 and current initial 0, initial becomes
                // 500; if initial were already 600 it stays at 600.
                long nextBlockNum = version1.getNextBlockNum();
                // Ensure that we don't overwrite a larger LastBlockNum from a previous resume!
                if (super.getInitialBlockNumber() < nextBlockNum) {
                    super.resetInitialPointer(nextBlockNum);
                }
            }

            // This runs after any initial-pointer reset, so the overlap check compares legacy
            // against the final initial block number.
            confirmLegacyRecords();
        }
        return this;
    }
    
    /**
     * Additional check to kick out legacy records that may have overwritten Silo blocks on initial startup.
     * 
     * @throws IOException
     */
    private final void confirmLegacyRecords() throws IOException {
        // A legacy last block at or above the initial block triggers truncation. For example, initial 100
        // and legacy last 105 truncates legacy from block 100.
        long initialBlockNumber = super.getInitialBlockNumber();
        long legacyLastBlockNum = version1.getLastBlockNum();
        if (legacyLastBlockNum >= initialBlockNumber) {
            log.warn("Legacy blocks OVERLAY the first initial silo block, truncate legacy! initialBlockNumber="
                + initialBlockNumber + ", legacyLastBlockNum=" + legacyLastBlockNum + ", " + this);
            // Cutting legacy at the initial block keeps the routing rule unambiguous: any number
            // below initial is in legacy and any number at or above it is in the superclass.
            version1.truncateFromBlockNumber(initialBlockNumber);
        }
    }

    @Override
    public final void close() {
        super.close();
        DataFile.close(version1);
    }

    @Override
    public final void clear() throws IOException {
        super.clear();
        if (version1 != null) {
            version1.clear();
        }
    }

    @Override
    public void checkOpen() throws DataFileClosedException {
        super.checkOpen();
        if (version1 != null) {
            version1.checkOpen();
        }
    }

    @Override
    public final boolean delete() {
        // The && short-circuits, so if the superclass delete fails the legacy archive is not
        // deleted at all.
        return super.delete() && (version1 == null || version1.delete());
    }

    @Override
    public final boolean exists() {
        // The result is true only when the superclass exists and the legacy archive either exists
        // or is absent.
        return super.exists() && (version1 == null || version1.exists());
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        if (version1 != null) {
            version1.reset();
        }
    }

    @Override
    public final long length() {
        return super.length()
            + (version1 != null ? version1.length() : 0);
    }

    @Override
    public synchronized void truncateRecords(long numberToRemove) throws IOException {
         // Record-count truncation is refused on the combined archive; truncateAfterBlockNumber is
         // the supported way to cut it.
         throw new UnsupportedOperationException("truncateRecords() NOT SUPPORTED! " + this);
    }

    @Override
    public final synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        if (version1 != null) {
            long oldLast = version1.getLastBlockNum();
            // Legacy is truncated only when the cut point falls inside its range. For example,
            // with legacy last block 99, a cut after 150 leaves legacy untouched, while the
            // superclass is always truncated.
            if (blockNumber <= oldLast) {
                version1.truncateAfterBlockNumber(blockNumber);
            }
        }
        super.truncateAfterBlockNumber(blockNumber);
    }

    @Override
    public long getBlockDataFileLength() {
        return super.getBlockDataFileLength()
            + (version1 != null ? version1.getBlockDataFileLength() : 0);
    }

    @Override
    public final long getBlockDataFileSize() throws IOException {
        return super.getBlockDataFileSize()
            + getLegacyBlockDataFileSizeOnly();
    }
    
    /**
     * Size of the legacy block data file alone, or 0 when there is no legacy archive.
     */
    public final long getLegacyBlockDataFileSizeOnly() {
        return version1 != null ? version1.getBlockDataFileSize() : 0;
    }

    @Override
    public final boolean isLocked() {
        return super.isLocked() && (version1 == null || version1.isLocked());
    }

    @Override
    public final synchronized boolean containsBlock(long blockNumber) throws IOException {
        // Block numbers below the initial block can only be legacy blocks; with no legacy archive
        // such a number is reported as absent.
        if (blockNumber >= getInitialBlockNumber()) {
            return super.containsBlock(blockNumber);
        } else if (version1 != null) {
            return version1.containsBlock(blockNumber);
        }
        return false;
    }

    @Override
    public final synchronized byte[] generateChecksum() throws IOException {
        MD5 md5 = new MD5();
        populateChecksum(md5);
        return md5.getValue();
    }

    @Override
    public final synchronized void populateChecksum(MD5 md5) throws IOException {
        // Legacy is digested before the current archive, and the order changes the MD5, so this
        // sum differs from a digest of the current archive alone.
        if (version1 != null) {
            version1.populateChecksum(md5);
        }
        super.populateChecksum(md5);
    }

    @Override
    public final void dumpBMF(long timestamp) throws IOException {
        if (version1 != null) {
            version1.dumpBMF(timestamp);
        }
        super.dumpBMF(timestamp);
    }

    @Override
    public final void dumpBMF(String ext) throws IOException {
        if (version1 != null) {
            version1.dumpBMF(ext);
        }
        super.dumpBMF(ext);
    }

    @Override
    public BlockRecord getBlockRecordIndex(long blockNumber) throws IOException {
        if (blockNumber >= getInitialBlockNumber()) {
            return super.getBlockRecordIndex(blockNumber);
        } else if (version1 != null) {
            return version1.getBlockRecordIndex(blockNumber);
        }
        return null;
    }

    @Override
    public synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        // Goes through getBackupBlock, so the same block-number routing applies.
        return getBackupBlock(blockNum);
    }

    @Override
    public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        return getBackupBlockForRecordNum(recordNum);
    }

    @Override
    public final synchronized BackupBlock getBackupBlock(long blockNumber) throws IOException {
        if (blockNumber >= getInitialBlockNumber()) {
            return super.getBackupBlock(blockNumber);
        } else if (version1 != null) {
            return version1.getBackupBlock(blockNumber);
        }
        return null;
    }

    @Override
    public final synchronized BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
        long numOldRecords = 0;
        if (version1 != null) {
            numOldRecords = version1.getNumRecords();
        }
        // For example, with 10 legacy records, record 12 maps to record 2 of the superclass.
        if (recordNum < numOldRecords) {
            return version1.getBackupBlockForRecordNum(recordNum);
        } else {
            recordNum -= numOldRecords;
            return super.getBackupBlockForRecordNum(recordNum);
        }
    }

    @Override
    public final synchronized long getLastBlockNum() throws IOException {
        // While the current archive has no records of its own, the last and next block numbers
        // come from legacy, so numbering continues from the legacy blocks.
        if (version1 != null && super.getNumRecords() <= 0) {
            return version1.getLastBlockNum();
        } else {
            return super.getLastBlockNum();
        }
    }

    @Override
    public final synchronized long getNextBlockNum() throws IOException {
        if (version1 != null && super.getNumRecords() <= 0) {
            return version1.getNextBlockNum();
        } else {
            return super.getNextBlockNum();
        }
    }

    @Override
    public final synchronized long getNumRecords() throws IOException {
        return (version1 != null ? version1.getNumRecords() : 0)
            + super.getNumRecords();
    }

    /** dev helper */
    public final synchronized long getNumLegacyRecords() {
        // Legacy record count only, or 0 when there is no legacy archive.
        return version1 != null ? version1.getNumRecords() : 0;
    }
    
    @Override
    public final synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        long numOldRecords = 0;
        if (version1 != null) {
            numOldRecords = version1.getNumRecords();
        }
        if (startRecordNum < numOldRecords) {
            // A request can span the boundary. For example, with 10 legacy records, start 8 and
            // count 5, 2 records come from legacy at 8 and 3 come from superclass record 0,
            // because 8 - 10 + 2 = 0.
            int numRemainginInOld = (int) (numOldRecords - startRecordNum);
            if (numRemainginInOld < 0) {
                log.warn("Negative num renaming after cast - startRecordNum=" + startRecordNum + ", numRecords="
                    + numRecords + ", " + this);
                // A long difference larger than int range can wrap to a negative int; MAX_VALUE
                // then makes the whole request be served from legacy.
                numRemainginInOld = Integer.MAX_VALUE;
            }
            if (numRemainginInOld >= numRecords) {
                return version1.getSourceBlocks(startRecordNum, numRecords);
            }
            byte[] fromOld = version1.getSourceBlocks(startRecordNum, numRemainginInOld);
            startRecordNum -= numOldRecords;
            startRecordNum += numRemainginInOld;
            int numLeft = numRecords - numRemainginInOld;
            byte[] fromNew = super.getSourceBlocks(startRecordNum, numLeft);
            ByteBuffer buf = ByteBuffer.allocate(fromOld.length + fromNew.length);
            buf.put(fromOld).put(fromNew).flip();
            // The buffer is allocated to exactly the combined length and filled completely, so the
            // backing array holds both parts in order with no slack.
            return buf.array();
        } else {
            startRecordNum -= numOldRecords;
            return super.getSourceBlocks(startRecordNum, numRecords);
        }
    }

    @Override
    public final long getTotalBackupLength() throws IOException {
        return (version1 != null ? version1.getTotalBackupLength() : 0)
            + super.getTotalBackupLength();
    }

    @Override
    public long getNumberOfNonRemovedRecords() throws IOException {
        return (version1 != null ? version1.getNumberOfNonRemovedRecords() : 0) + super.getNumberOfNonRemovedRecords();
    }

    @Override
    public final synchronized boolean removeBlock(long blockNumber) throws IOException {
        long initialBlockNumber = super.getInitialBlockNumber();
        // The same routing as the lookups: numbers at or above initial go to the superclass, lower
        // numbers go to legacy, and the result is false when there is no legacy archive.
        if (blockNumber >= initialBlockNumber) {
            return super.removeBlock(blockNumber);
        } else if (version1 != null) {
            return version1.removeBlock(blockNumber);
        }
        return false;
    }

    @Override
    public final synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        long numOldRecords = 0;
        if (version1 != null) {
            numOldRecords = version1.getNumRecords();
        }
        if (recordNumber < numOldRecords) {
            return version1.removeBlockForRecordNumber(recordNumber);
        } else {
            recordNumber -= numOldRecords;
            return super.removeBlockForRecordNumber(recordNumber);
        }
    }

    @Override
    public final synchronized long verify(boolean deep, final ProgressControl control) throws IOException {
        // Legacy is verified first, and the result is the sum of records removed in both parts.
        long numRemovedVer1 = version1 != null ? version1.verify(deep, control) : 0;
        long numRemoved = super.verify(deep, control);
        return numRemovedVer1 + numRemoved;
    }

    @Override
    public final synchronized BackupData getBackupData(long blockNumber) throws IOException {
        if (blockNumber >= getInitialBlockNumber()) {
            return super.getBackupData(blockNumber);
        } else if (version1 != null) {
            return version1.getBackupData(blockNumber);
        }
        return null;
    }

    @Override
    public final synchronized BackupData getBackupDataForRecordNumber(long recordNum) throws IOException {
        long numOldRecords = 0;
        if (version1 != null) {
            numOldRecords = version1.getNumRecords();
        }
        if (recordNum < numOldRecords) {
            return version1.getBackupDataForRecordNumber(recordNum);
        } else {
            recordNum -= numOldRecords;
            return super.getBackupDataForRecordNumber(recordNum);
        }
    }

    @Override
    public synchronized void markAsKeep(long blockNumber, byte keepMarker) throws IOException {
        // A block number below the initial block is silently ignored when there is no legacy
        // archive.
        if (blockNumber >= getInitialBlockNumber()) {
            super.markAsKeep(blockNumber, keepMarker);
        } else if (version1 != null) {
            version1.markAsKeep(blockNumber, keepMarker);
        }
    }

    @Override
    public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        // The result is the total number removed from legacy plus the superclass, for the given
        // keep state.
        return (version1 != null ? version1.removeReductionBlocks(keepState, control) : 0)
            + super.removeReductionBlocks(keepState, control);
    }
    

    /**
     * NOTE: this method is synchronized, MUST not call open, close etc that ISN'T protected by a nonreentrant lock.
     */
    public final synchronized void migrateVersion1(CompactStats stats, ProgressControl control) throws ControlException, IOException {

        log.info("MIGRATEV1:: START " + this);
        Stopwatch overallSw = new Stopwatch();
        // Holds the legacy record count read at the start of each batch; records at index
        // totalNumRecords and beyond have already been moved.
        long totalNumRecords = 0;

        // Ensure we have a valid version 1 archive.
        if(version1 == null) {
            log.info("MIGRATEV1: Version1 BA is NULL, skipping migrate v1. " + this);
            return;
        }

        // Legacy blocks that overlap the initial block are dropped before copying, so no copied
        // block collides with a superclass block number.
        confirmLegacyRecords();
        int batchCount = 0;
        // Migrate from the end of the legacy archive in batches until no legacy records remain
        while ((totalNumRecords = version1.getNumRecords()) > 0L) {
            batchCount++;

            // Lets the progress control stop the run before each batch begins.
            control.check();

            log.info("MIGRATEV1: BATCH: batchCount=" + batchCount + ", totalNumRecords=" + totalNumRecords + ", " + this);
            Stopwatch st = new Stopwatch();
            // The legacy data file size before this batch, used at the end of the batch to work
            // out bytes removed.
            long totalBytes = version1.getBlockDataFileSize();
            long numBytesMigrated = 0;

            // Get an estimate of the records to migrate considering an upper bound on the size.
            long numRecordsToMigrate = version1.getNumRecordsAtEndForLength(maxBlockDataFileSize);
            // The batch is the tail of legacy. For example, with 1000 records of which the last
            // 200 fit within maxBlockDataFileSize, records 800 to 999 are moved.
            long startAtRecord = totalNumRecords - numRecordsToMigrate;

            // A value of -1 in both variables means the batch holds no live record.
            long blockNumber = -1;
            long bdfPosition = -1;

            // Finds the start point for the next temp archive.
            for (long i = startAtRecord; i < totalNumRecords; i++) {
                control.check();
                BackupBlock block = version1.getBackupBlockForRecordNum(i);
                // The first live record of the batch supplies the temp archive's initial block
                // number and the data-file offset at which legacy data is cut after the batch.
                if (!block.isRemoved() && (block.getBlockNumber() > -1) && (block.getBdfPosition() > -1)) {
                    blockNumber = block.getBlockNumber();
                    bdfPosition = block.getBdfPosition();
                    break;
                }
            }

            log.info("MIGRATEV1:: BATCH: batchCount=" + batchCount + ", totalNumRecords=" + totalNumRecords +
                ", numRecordsToMigrate=" + numRecordsToMigrate + ", startAtRecord=" + startAtRecord + ", blockNumber=" +
                blockNumber + ", backupPosition=" + bdfPosition + ", " + this);

            // The batch is written into a separate MultiBlockArchive with this archive's path and
            // id; it can still hold records from an interrupted earlier run.
            MultiBlockArchive tmp = new MultiBlockArchive(this.getPath().getPath(), true, getId());
            try {
                tmp.open();

                long existingInitialBlockNum = tmp.getInitialBlockNumber();
                // This stays -1 unless a resume is detected.
                long existingLastBlockNum = -1;

                // We're doing a RESUME IF,
                // 1) we have records
                // 2) blockNumber found above equals existing initialBlockNum
                // NOTE: the resume algorithm needs to get all records(removed or not) and find where to start.
                boolean resumeInTemp = tmp.getNumRecords() > 0 && blockNumber == existingInitialBlockNum;

                if (resumeInTemp) {
                    existingLastBlockNum = tmp.getLastBlockNum();
                    log.info("MIGRATEV1:: Existing temp archive, resuming after existingLastBlockNum=" +
                        existingLastBlockNum + ", existingInitialBlockNum=" + existingInitialBlockNum + ", tmp=" + tmp);
                    tmp.logPointers();
                } else {
                    // Leftovers that do not match this batch are discarded, and the temp archive
                    // starts at the batch's first live block.
                    tmp.clear();
                    tmp.resetInitialPointer(blockNumber);
                }

                BackupBlock block;
                boolean removed;
                long numSaved = 0;

                // OK - now we loop over the old manifest records, get the blocks and add them to the
                // temp area.  SOME of these may already exist in the tmp area if, this is a resume
                for (long i = startAtRecord; i < totalNumRecords; i++) {
                    control.increment();
                    control.check();

                    // With a RESUME only the block records are read to find the resume point;
                    // otherwise the block data is read so it can be added to the temp archive.
                    if (resumeInTemp) {
                        block = version1.getBackupBlockForRecordNum(i);
                    } else {
                        block = version1.getBackupDataForRecordNumber(i);
                    }
                    // Removed records are skipped entirely: they are neither copied nor counted.
                    removed = block.isRemoved();

                    if (!removed) {
                        if (resumeInTemp) {
                            // Check every record to determine where to resume,
                            // based on the last block already in the temp archive
                            if (block.getBlockNumber() >= existingLastBlockNum) {
                                log.info("MIGRATEV1:: Found resume point " + block + ", " + this);
                                // From here on, records are copied; the record that reaches the
                                // temp archive's last block is itself only counted, not added
                                // again.
                                resumeInTemp = false;
                            }
                            // Just continue - don't add
                        } else {
                            tmp.addExistingBlockRecord(block);
                        }
                        // numSaved and numBytesMigrated cover every live record of the batch,
                        // including those already in the temp archive on a resume.
                        numSaved++;
                        numBytesMigrated += block.getBackupLength();
                    }
                }

                // important that we close the tmp archive manifest so that all writes are performed
                tmp.close();

                // Legacy has not been truncated yet at this point, so on a false result the batch
                // is still fully present in legacy when the exception ends the run.
                if (!tmp.makeFoldersPermanent()) {
                    // failure to rename - clean up to ensure things tidy for the next time
                    tmp.delete();
                    throw new BlockManifestRuntimeException(
                        "MIGRATEV1:: FAILED to rename temp migrate archive.  Deleted tmp=" + tmp + "; " + this);
                }

                // No failure, we can safely delete the tmp
                tmp.delete();

                // Truncate the legacy version at the pointers level only.
                log.info("MIGRATEV1:: Truncating legacy BMF - numRecordsToMigrate=" + numRecordsToMigrate + "; " + this);
                version1.truncateRecords(numRecordsToMigrate); // alters pointers only.

                // Edge case: the bdfPosition is NOT SET and no legacy records remain, which means
                // the remaining records to migrate were all removed.
                // we truncate the BDF to ZERO
                if (bdfPosition == -1 && version1.getNumRecords() == 0) {
                    log.info("MIGRATEV1:: All remaining records to migrate were removed. Truncating ~bdf to 0. " + this);
                    // With no live record found, position 0 removes all remaining legacy data.
                    bdfPosition = 0; // this triggers truncate to zero
                }

                log.info("MIGRATEV1:: Truncating legacy BDF - bdfPosition=" + bdfPosition + "; " + this);
                // Cuts the legacy data file at the first live block of the batch, dropping the
                // data that was just migrated or was already removed.
                version1.truncateBlockDataFile(bdfPosition);

                // The superclass re-reads its pointers after the temp folders have been made
                // permanent.
                super.reloadPointers();

                log.info("MIGRATEV1:: SUCCESS! BATCH: batchCount=" + batchCount + ", time(ms)=" + st.stop() +
                    ", numSaved=" + numSaved + "; " + this);

                // record stats for statistics
                stats.appendNumBlocksToCompact(numRecordsToMigrate);
                // The full batch count, removed records included, is recorded both as blocks to
                // compact and as blocks completed.
                stats.appendNumBlocksCompleted(numRecordsToMigrate);

                // Data truncated from the legacy block data file that was not migrated counts as removed.
                long numBytesRemoved = totalBytes - bdfPosition - numBytesMigrated;
                // For example, with totalBytes 10000, bdfPosition 6000 and 3500 bytes migrated,
                // 500 bytes are counted as removed.
                stats.appendBytesRemoved(numBytesRemoved);

                long numTruncated = verifyPointers(control);
                // Bad pointers are only logged with a stack trace, and the migration carries on
                // with the next batch.
                if (numTruncated > 0) {
                    DebugException d = new DebugException("MIGRATEV1:: INVALID POINTERS! numTruncated=" + numTruncated +
                        "; " + this);
                    log.warn(d.getMessage(), d);
                }

            } finally {
                // Closes the temp archive on exception paths as well as on success.
                tmp.close();
            }
        }

        // Delete the old version once it has no records left, regardless if the above loop ran.
        if (version1.getNumRecords() == 0) {
            log.info("MIGRATEV1:: Deleting BlockArchiveVersion1... " + this);
            version1.delete();
            // Once this is null, every method delegates to the superclass only, and a later
            // migrateVersion1 returns straight away.
            version1 = null;
        }

        log.debug("MIGRATEV1:: DONE time(ms)=" + overallSw.stop() + " BATCH: batchCount=" + batchCount + "; " + this);
    }

    @Override
    public final String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("LegacyBlockArchive[");
        buffer.append("version1 = ").append(version1);
        buffer.append(super.toString());
        buffer.append("]");
        return buffer.toString();
    }
}
