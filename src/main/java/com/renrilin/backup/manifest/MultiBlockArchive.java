/*
 * Groups a sequence of block archives, each held by a pointer that wraps a BlockArchive over one
 * folder. Each query either sums a value over all pointers or is sent to the one pointer that
 * holds a given block number or overall record number. Overall record numbers are counted from the
 * last pointer in the copied array toward index 0, and getSourceBlocksHelper follows those ranges
 * to join reads that cross a pointer boundary. shouldStartAnotherPointer adds a per-pointer data
 * size cap to the parent's rollover test. compact handles only the pointers at or below the block
 * number saved in its stats.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
* This class managed multiple block archives, i.e., a list of BlockArchive objects.
 */
public class MultiBlockArchive extends MultiBlockManifest<IBlockArchive> implements IBlockArchive {
    private static final Logger log = LoggerFactory.getLogger(MultiBlockArchive.class.getName());

    public final static long DEFAULT_MAX_DATA_FILE_SIZE = 4242538496L;
    public final static long SMALL_MAX_DATA_FILE_SIZE = 1021313024L;

    /**
     * Upper bound on one pointer's data file size; shouldStartAnotherPointer reads it when it
     * decides whether to roll over to a new pointer.
     */
    protected long maxBlockDataFileSize = DEFAULT_MAX_DATA_FILE_SIZE;

    public MultiBlockArchive(String manifestPath, long id) {
        super(manifestPath, id);
    }

    public MultiBlockArchive(String manifestPath, boolean tempMode, long id) {
        super(manifestPath, tempMode, id);
    }

    public long getMaxBlockDataFileSize() {
        return maxBlockDataFileSize;
    }

    public void setMaxBlockDataFileSize(long maxBlockDataFileSize) {
        // Zero and negative caps are rejected, so the rollover check always compares against a
        // positive limit.
        if (maxBlockDataFileSize < 1) throw new BlockManifestRuntimeException("BMF-ERROR: Invalid maxBlockDataFileSize=" + maxBlockDataFileSize + ", " + this);
        this.maxBlockDataFileSize = maxBlockDataFileSize;
    }

    @Override
    protected boolean isFolderValid(File folder) {
        String path = folder.getPath();
        // A folder counts as an archive only when both the cpbmf and the cpbdf entries exist
        // inside it.
        File bmfFile = new File(path + "/" + "cpbmf");
        File bdfFile = new File(path + "/" + "cpbdf");
        return bmfFile.exists() && bdfFile.exists();
    }

    @Override
    protected Pointer newPointer(long blockNumber, String path) {
        // The BlockArchive is given the folder path itself, not a file inside it.
        IBlockArchive ba = new BlockArchive(path, blockNumber);
        return new Pointer(path, blockNumber, ba);
    }

    /**
     * Sums each pointer's data file length; a folder with no pointers gives 0.
     */
    public long getBlockDataFileLength() {
        long length = 0L;
        Pointer[] pointers = getCopyOfPointers();
        for (int i = 0; i < pointers.length; i++) {
            Pointer pointer = pointers[i];
            length += pointer.blockManifest.getBlockDataFileLength();
        }
        return length;
    }

    /**
     * Same summing pattern as above, but it uses the open pointer copy and each archive's data
     * size.
     */
    public long getBlockDataFileSize() throws IOException {
        long dataSize = 0L;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++) {
            Pointer pointer = pointers[i];
            dataSize += pointer.blockManifest.getBlockDataFileSize();
        }
        return dataSize;
    }

    @Override
    protected boolean shouldStartAnotherPointer(Pointer pointer, BlockRecord blockRecord, boolean existing) throws IOException {
        // The data size cap is tested only when the parent's own limit has not already triggered a
        // new pointer.
        boolean reachedLimit = super.shouldStartAnotherPointer(pointer, blockRecord, existing);
        if (!reachedLimit) {
            BackupData backupData = (BackupData) blockRecord;
            // Example: a current size of 900, a backup length of 200 and a cap of 1000 give 1100 >
            // 1000, so writing moves to a new pointer.
            reachedLimit = pointer.blockManifest.getBlockDataFileSize() + backupData.getBackupLength() > maxBlockDataFileSize;
            // A single record larger than the whole cap cannot fit in any pointer, so it fails
            // here instead of rolling over.
            if (reachedLimit && backupData.getBackupLength() > maxBlockDataFileSize) {
                throw new BlockManifestRuntimeException("BMF-ERROR: INVALID!!! backup data length > max block data len! " + backupData + "; " + this);
            }
        }
        return reachedLimit;
    }

    public synchronized BackupBlock getBackupBlock(long blockNumber) throws IOException {
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null) {
            return pointer.blockManifest.getBackupBlock(blockNumber);
        }
        // An unknown block number is logged and returns null, so callers must handle null.
        logNullPointer("getBackupBlock(): blockNumber=" + blockNumber);
        return null;
    }

    public synchronized BackupBlock getBackupBlockForRecordNum(long overallRecordNum) throws IOException {
        // findRecordNumber turns the overall number into the owning pointer and a record number
        // local to that pointer.
        RecordLocator recordLocator = findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest.getBackupBlockForRecordNum(recordLocator.recordNumberInPointer);
    }

    public synchronized byte[] getSourceBlocks(long overallStartRecordNum, int numRecordsToGet) throws IOException {
        long start = System.currentTimeMillis();
        // The debug collector gathers one message per pointer read across the recursion and is
        // printed only in the trace line.
        SourceBlocksHelperDebug debug = new SourceBlocksHelperDebug();
        byte[] data = getSourceBlocksHelper(overallStartRecordNum, numRecordsToGet, debug);
        if (log.isTraceEnabled()) log.trace("SBHELPER:: DONE. time(ms)=" + (System.currentTimeMillis() - start) +
                ", overallStartRecordNum=" + overallStartRecordNum + ", numRecordsToGet=" + numRecordsToGet +
                ", data.len=" + data.length + ", debug=" + debug + ", " + this);
        return data;
    }

    // debug class
    private static class SourceBlocksHelperDebug {
        private int level;
        private StringBuilder msg = new StringBuilder();

        private void addMessage(String message) {
            msg.append(level + ":" + message + " ## ");
        }

        @Override
        public String toString() {
            return "SourceBlocksHelperDebug [level=" + level + ", msg=" + msg + "]";
        }
    }

    private byte[] getSourceBlocksHelper(long overallStartRecordNum, int numRecordsToGet, SourceBlocksHelperDebug debug) throws IOException {
        // Raised on every entry, including recursive calls.
        debug.level++;
        long start = 0L;
        Pointer[] pointers = getOpenCopyOfPointers();
        if (log.isTraceEnabled()) log.trace("SBHELPER:: overallStartRecordNum=" + overallStartRecordNum + ", numRecordsToGet=" + numRecordsToGet + ", level=" + debug.level + ", #pointers=" + pointers.length + ", " + this);
        // start accumulates the record counts of the pointers already passed, so [start, start +
        // numRecords) is this pointer's overall range.
        for (int i = pointers.length - 1; i >= 0; i--) { // should be in reverse order, but just in case.
            Pointer pointer = pointers[i];
            long numRecords = pointer.blockManifest.getNumRecords();
            if (overallStartRecordNum < start + numRecords) {
                // Example: pointers at index 1 and index 0 with 100 and 50 records, and a request
                // for 20 records from 90. Index 1 gives startRecordNum 90 and rem 10, so it
                // returns 10 records and recurses for 10 more starting at 100. That call skips
                // index 1 and reads records 0 to 9 of index 0.
                long startRecordNum = overallStartRecordNum - start;
                int rem = (int) (numRecords - startRecordNum);
                // When the rest of this pointer covers the whole request, one local read answers
                // it.
                if (rem >= numRecordsToGet) {
                    byte[] data = pointer.blockManifest.getSourceBlocks(startRecordNum, numRecordsToGet);
                    if (log.isTraceEnabled()) debug.addMessage("ALL i=" + i + ", numRecords=" + numRecords + ", startRecordNum=" + startRecordNum + ", numRecordsToGet=" + numRecordsToGet + ", rem=" + rem + ", len=" + data.length);
                    return data;
                } else {
                    byte[] first = pointer.blockManifest.getSourceBlocks(startRecordNum, rem);
                    if (log.isTraceEnabled()) debug.addMessage("SOME i=" + i + ", numRecords=" + numRecords + ", startRecordNum=" + startRecordNum + ", numRecordsToGet=" + numRecordsToGet + ", rem=" + rem + ", len=" + first.length);
                    byte[] another = new byte[0];
                    // With no pointer left below index i, the result holds only the records this
                    // pointer had, so it can be shorter than requested.
                    if (i - 1 >= 0) {
                        // The recursive call starts again from the last pointer and re-counts the
                        // ranges, so it lands on the next pointer at the overall number right
                        // after this one's range.
                        another = getSourceBlocksHelper(start + numRecords, numRecordsToGet - rem, debug);
                    }
                    ByteBuffer buf = ByteBuffer.allocate(first.length + another.length);
                    buf.put(first).put(another);
                    return buf.array();
                }
            }
            start += numRecords;
        }

        // Reached only when the start number is at or beyond the total record count of all
        // pointers.
        throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Failed to get source contents! " +
                "overallStartRecordNum=" + overallStartRecordNum + ", numRecordToGet=" + numRecordsToGet);
    }

    /**
     * Sums the backup length reported by each open pointer.
     */
    public long getTotalBackupLength() throws IOException {
        long total = 0L;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++) {
            Pointer pointer = pointers[i];
            total += pointer.blockManifest.getTotalBackupLength();
        }
        return total;
    }

    /**
     * Same routing as getBackupBlock: null plus a log entry when no pointer holds the block.
     */
    public synchronized BackupData getBackupData(long blockNumber) throws IOException {
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null) {
            return pointer.blockManifest.getBackupData(blockNumber);
        }
        logNullPointer("getBackupData(): blockNumber=" + blockNumber);
        return null;
    }

    public synchronized BackupData getBackupDataForRecordNumber(long overallRecordNum) throws IOException {
        RecordLocator recordLocator = findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest.getBackupDataForRecordNumber(recordLocator.recordNumberInPointer);
    }

    /**
     * Adds the non-removed count and the to-compact count of every pointer into one combined
     * result.
     */
    public synchronized BlockArchiveCompactInfo getCompactInfo() throws IOException {
        long numNonRemoved = 0L;
        long numToCompact = 0L;

        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++) {
            Pointer pointer = pointers[i];
            BlockArchiveCompactInfo ci = pointer.blockManifest.getCompactInfo();
            numNonRemoved += ci.getNumNonRemoved();
            numToCompact += ci.getNumToCompact();
        }

        return new BlockArchiveCompactInfo(numNonRemoved, numToCompact);
    }

    /**
     * NOTE: MUST be final!
     */
    public final synchronized void compact(CompactBlocksRule compactRule, IBlockValidator validator, CompactStats stats, ProgressControl control) throws ControlException, IOException {

        // originalSize is used only in the start and end log lines.
        long originalSize = getBlockDataFileSize();
        long currentInitialBlockNumber = stats.getCurrentInitialBlockNumber();
        log.info("COMPACT:: MBA START - compactRule=" + compactRule + ", validator=" + validator+
                ", currentInitialBlockNumber=" + currentInitialBlockNumber +
                ", originalSize=" + originalSize + "; " + this);
        Stopwatch st = new Stopwatch();
        Pointer[] copy = getOpenCopyOfPointers();
        for (int i = 0; i < copy.length; i++) {
            Pointer pointer = copy[i];
            // Only pointers whose block number is at or below the saved initial block number are
            // compacted.
            if (pointer.blockNumber <= currentInitialBlockNumber) {
                // The stats are updated before each pointer is compacted, so they name the pointer
                // that is in progress.
                stats.setCurrentInitialBlockNumber(pointer.blockNumber);
                // Checking control between pointers lets a stop request end the loop before the
                // next pointer starts.
                control.check();
                pointer.blockManifest.compact(compactRule, validator, stats, control);
            } else {
                log.info("COMPACT:: MBA SKIP currentInitialBlockNumber=" + currentInitialBlockNumber +
                        ", pointer=" + pointer + "; " + this);
                // A skipped pointer's record count is credited as completed when the control is
                // the Step4ProgressControl type.
                if (control instanceof ArchiveMaintenanceJob.Step4ProgressControl) {
                    ((ArchiveMaintenanceJob.Step4ProgressControl)control).adjustNumCompleted(pointer.blockManifest.getNumRecords());
                }
            }
        }
        log.info("COMPACT:: MBA DONE - time(ms)=" + st.stop() + ", originalSize=" + originalSize + ", " + stats + "; " + this);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(", maxBlockDataFileSize = ").append(maxBlockDataFileSize);
        // Appends a closing bracket after the parent's text and this class's field.
        buffer.append("]");
        return buffer.toString();
    }

}
