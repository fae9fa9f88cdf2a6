package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockConfirmation;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockManifestVerify;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IBackupBlockManifest;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.RecordFile;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.twmacinta.util.MD5;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Maintains records of all source blocks.
 */
public class BlockManifestVersion1 extends RecordFile implements IBackupBlockManifest, IBlockManifestVersion1 {

    private static final Logger log = LoggerFactory.getLogger(BlockManifestVersion1.class.getName());

    /**
     * Use to detect "unknown" state since it overlaps with a real. Using "unknown" state for legacy record support.
     */
    private static final byte LEGACY_UNKNOWN_STATE = -1;

    static final int BLOCK_NUMBER_SIZE = 8; // long, block number
    static final int SOURCE_LENGTH_SIZE = 4; // int, RB block length
    static final int SOURCE_WEAK_SIZE = 4; // int
    static final int SOURCE_MD5_SIZE = 16; // bytes
    static final int STATE_SIZE = 1; // byte
    static final int TYPE_SIZE = 1; // byte
    static final int BACKUP_POSITION_SIZE = 8; // long
    static final int BACKUP_LENGTH_SIZE = 4; // int
    static final int BACKUP_MD5_SIZE = 16; // bytes
    /**
     * 62 bytes per record (8+4+4+16+1+1+8+4+16); the column offsets below must stay in step with
     * the order fillRecord writes the fields and getSourceBlockAtPosition reads them.
     */
    public static final int BACKUP_RECORD_SIZE = BLOCK_NUMBER_SIZE
        + SOURCE_LENGTH_SIZE
        + SOURCE_WEAK_SIZE
        + SOURCE_MD5_SIZE
        + STATE_SIZE
        + TYPE_SIZE
        + BACKUP_POSITION_SIZE
        + BACKUP_LENGTH_SIZE
        + BACKUP_MD5_SIZE;

    /**
     * Offsets: block number 0, source length 8, weak 12, source MD5 16, state 32, type 33, backup
     * position 34, backup length 42, backup MD5 46, ending at 62.
     */
    static final int BLOCK_NUMBER_COL = 0;
    static final int SOURCE_LENGTH_COL = BLOCK_NUMBER_COL + BLOCK_NUMBER_SIZE;
    static final int SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE;
    static final int SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE;
    static final int STATE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE;
    static final int TYPE_COL = STATE_COL + STATE_SIZE;
    static final int BACKUP_POS_COL = TYPE_COL + TYPE_SIZE;
    static final int BACKUP_LEN_COL = BACKUP_POS_COL + BACKUP_POSITION_SIZE;
    static final int BACKUP_MD5_COL = BACKUP_LEN_COL + BACKUP_LENGTH_SIZE;

    // Last block number added to BMF.
    private long lastBlockNumber = -1;

    private IBlockManifest.IBlockManifestHandler handler;

    public BlockManifestVersion1(String path) {
        this(path, BACKUP_RECORD_SIZE);
    }

    /**
     * A subclass may pass a larger record size, but the fields still sit at the offsets above.
     */
    protected BlockManifestVersion1(String path, int recordSize) {
        super(path, recordSize);
    }

    public void setModifiedHandler(IBlockManifest.IBlockManifestHandler handler) {
        this.handler = handler;
    }

    @Override
    public synchronized void clear() throws IOException {
        super.clear();
    }

    @Override
    protected void init() throws IOException {
        super.init();
        // The cached last block number is cleared, so the first getLastBlockNum call rescans the
        // file.
        resetBlockNumber();
    }

    /**
     * Truncate the block manifest within this BMF file.
     */
    @Override
    public synchronized void truncate(long size) throws IOException {
        super.truncate(size);
        // The truncated records may have held the last block, so the cached value is dropped.
        reset();
    }

    public synchronized void reset() throws IOException {
        resetBlockNumber();
    }

    public synchronized void resetBlockNumber() {
        // -1 means "not known yet"; getLastBlockNum rescans when it sees it.
        lastBlockNumber = -1;
    }

    /** Generates the file checksum. */
    public synchronized byte[] generateChecksum() throws IOException {
        return generateChecksum(getNumRecords());
    }

    /** Generates the file checksum. */
    private byte[] generateChecksum(long numRecords) throws IOException {
        MD5 md5 = new MD5();
        populateChecksum(numRecords, md5);
        return md5.getValue();
    }

    /** Generates the file checksum for the current BMF records. */
    public final synchronized void populateChecksum(MD5 md5) throws IOException {
        long numRecords = getNumRecords();
        populateChecksum(numRecords, md5);
    }

    /** Generates the file checksum from the BMF records up to the passed numRecords. */
    private void populateChecksum(long numRecords, MD5 md5) throws IOException {
        // Every record is hashed in record order, including removed ones, so marking a record
        // removed does not change the checksum but truncating does.
        for (long i = 0; i < numRecords; i++) {
            md5.update(getSourceMD5(i));
        }
    }

    /**
     * @See BACKUP_RECORD_SIZE for block info.
     */
    public synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        return super.getContents(BACKUP_POS_COL, startRecordNum, numRecords);
    }

    /** Same default implementation. */
    public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        addBlockRecord(blockRecord);
    }

    public synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
        long blockNumber = blockRecord.getBlockNumber();
        fillRecord(blockRecord);
        addBlock(blockNumber);
    }

    // Fills writeRecordBuffer with the record for the block.
    protected void fillRecord(BlockRecord blockRecord) {
        // The cast assumes every record handed in is a BackupBlock.
        BackupBlock backupBlock = (BackupBlock) blockRecord;
        long blockNumber = blockRecord.getBlockNumber();
        // clear, then the puts, then flip leaves exactly one record between position and limit for
        // the write.
        writeRecordBuffer.clear();
        putSourcePart(blockNumber, backupBlock.getSourceLength(), backupBlock.getSourceWeakChecksum(), backupBlock
            .getSourceStrongChecksum(), backupBlock.getState(), backupBlock.getType());
        putBackupPart(backupBlock.getBdfPosition(), backupBlock.getBackupLength(), backupBlock.getBackupChecksum());
        writeRecordBuffer.flip(); // Ready for writing.

    }

    /**
     * Must put exactly 34 bytes, up to BACKUP_POS_COL, or every later field shifts; sourceMD5 must
     * be 16 bytes long.
     */
    protected void putSourcePart(long blockNumber, int sourceLength, int sourceWeak, MD5Value sourceMD5, byte state,
        byte type) {
        writeRecordBuffer.putLong(blockNumber);
        writeRecordBuffer.putInt(sourceLength);
        writeRecordBuffer.putInt(sourceWeak);
        writeRecordBuffer.put(sourceMD5.array());
        writeRecordBuffer.put(state);
        writeRecordBuffer.put(type);
    }

    private void putBackupPart(long dataPosition, int dataLength, MD5Value backupMD5) {
        writeRecordBuffer.putLong(dataPosition);
        writeRecordBuffer.putInt(dataLength);
        writeRecordBuffer.put(backupMD5.array());
    }

    /**
     * Add a block record to the block manifest.
     */
    protected void addBlock(long blockNumber) throws IOException {
        // Block numbers must be at least 1; 0 is accepted only as the very first record of an
        // empty file.
        if (blockNumber < 1) {
            // The first block zero should only be allowed (obsolete legacy support)
            // if there no records in the manifest.
            if (blockNumber != 0 || getDataSize() != 0) {
                throw new BlockManifestRuntimeException("BMFv1:: INVALID BLOCK NUMBER!!! - blockNumber=" + blockNumber
                    + ", " + this);
            }
            log.info("BMFv1:: Allowing blockNumber=0 for legacy support. " + this);
        }
        // Block numbers must strictly increase, which keeps records sorted for binarySearch. Gaps
        // are allowed: after block 5, adding 5 throws and adding 9 is accepted.
        if (blockNumber <= getLastBlockNum()) {
            // Block already exists in manifest.
            throw new BlockManifestRuntimeException("BMFv1:: BLOCK ALREADY EXISTS, INVALID!!! - blockNumber="
                + blockNumber + ", " + this);
        }
        long pos = getEmptyPosition();
        super.writeRecordAtPosition(pos);

        // also update lastBlockNumber
        lastBlockNumber = blockNumber;
    }

    /** Remove a record by block number. */
    public final synchronized boolean removeBlock(long blockNumber) throws IOException {
        long blockPosition = getBlockPosition(blockNumber);
        if (blockPosition > -1) {
            return remove(blockPosition, blockNumber, false);
        }
        return false;
    }

    /** Remove a record by record number. */
    public final synchronized boolean removeBlockForRecordNumber(long recordNum) throws IOException {
        return removeBlockByRecordNumber(recordNum, false);
    }

    /** Remove a record by record number. */
    public final synchronized boolean removeBlockByRecordNumber(long recordNum, boolean force) throws IOException {
        long blockPosition = super.getRecordPosition(recordNum);
        if (blockPosition > -1) {
            SourceBlock block = getSourceBlockAtPosition(blockPosition);
            return remove(blockPosition, block.getBlockNumber(), force);
        }
        return false;
    }

    // Marks the record as removed by overwriting its block number with -2.
    private final boolean remove(long blockPosition, long blockNumber, boolean force) throws IOException {
        // Only the 8 block-number bytes are overwritten; the rest of the record stays, so its MD5
        // still feeds the checksum.
        ByteBuffer buf = ByteBuffer.allocate(BLOCK_NUMBER_SIZE);
        buf.putLong(-2L).flip();
        super.write(buf, blockPosition);
        // The removed block may have been the last one, so the cache is cleared and recomputed on
        // demand.
        resetBlockNumber();
        if (handler != null) {
            handler.blockRemoved(blockNumber);
        }
        return true;
    }

    public synchronized boolean containsBlock(long blockNumber) throws IOException {
        return binarySearch(blockNumber) > -1;
    }

    /** Get the byte position of the beginning of the record for the block number. */
    protected long getBlockPosition(long blockNumber) throws IOException {
        long recordNum = binarySearch(blockNumber);
        if (recordNum > -1) {
            return getRecordPosition(recordNum);
        }
        return -1;
    }

    /**
     * Searches for the blockNumber in this BMFv1.
     * 
     * @return recordNum which identifies the record within this BMFv1 file if found; otherwise, return -1.
     */
    private long binarySearch(long targetBlockNum) throws IOException {
        long low = 0;
        // Relies on records sorted by ascending block number, as addBlock enforces; removed
        // records (block number below 1) break that order.
        long high = numRecords - 1;

        // perform a binary search on records but take care
        // to not land within a removed record (marked for reduction)
        while (low <= high) {
            long mid = (low + high) >>> 1;
            long lowMid = mid;
            long midBlockNum = -1;
            // Steps back from mid to the nearest record with a real block number, never past low,
            // and compares that record instead.
            while ((midBlockNum = getBlockNumberForRecord(lowMid)) < 1 && lowMid > low) {
                lowMid--;
            }
            if (targetBlockNum < midBlockNum) {
                high = lowMid - 1;
            }
            else if (targetBlockNum > midBlockNum) {
                low = mid + 1;
            }
            else {
                // found it!
                return lowMid;
            }
        }
        return -1; // Not found
    }

    private long getBlockNumberForRecord(long recordNumber) throws IOException {
        long position = getRecordPosition(recordNumber);
        return getLong(position);
    }

    /** Wrapper for BlockManifestVerify.verify(). */
    public synchronized long verify(boolean deep, ProgressControl control) throws IOException {
        return BlockManifestVerify.verify(this, control);
    }

    /** Write the contents of this BackupBlockManifest as CSV to a file with the name based on the current file name. */
    public synchronized void dumpBMF(long timestamp) throws IOException {
        // With path "a.bmf" and timestamp 1000 the file is "a.bmf.1000.csv".
        dumpBMF("." + timestamp + CSV_EXT);
    }

    /** Write the contents of this BackupBlockManifest as CSV to a file with the name based on the current file name. */
    public synchronized void dumpBMF(String ext) throws IOException {
        FileOutputStream out = new FileOutputStream(getPath() + ext);
        try {
            dumpBMF(null, out);
            out.flush();
        }
        finally {
            out.close();
        }
    }

    public synchronized void dumpBMFToLog() throws IOException {
        dumpBMF(log, null);
    }

    private static final String CSV_EXT = ".csv";

    /** Write the contents of this BackupBlockManifest as CSV to the passed logger and/or stream. */
    public synchronized void dumpBMF(Logger logger, OutputStream out) throws IOException {
        log.info("BMFv1:: Staring dumping BMF");
        Stopwatch st = new Stopwatch();
        long numRecords = getNumRecords();
        dumpHeader(logger, out);
        for (long i = 0; i < numRecords; i++) {
            if (i % 100000 == 0) {
                log.info("BMFv1:: ... dumping BMF: " + i + "/" + numRecords);
            }
            dumpRecord(logger, out, i);
        }
        log.info("BMFv1:: DONE dumping BMF " + st);
    }

    public void dumpHeader(Logger log, OutputStream out) throws IOException {
        dump(log, out, "blockNum,sourceLen,sourceWeak,sourceMD5,state,type,backupPos,backupLen,backupMD5");
    }

    protected void dumpRecord(Logger log, OutputStream out, long recordNum) throws IOException {
        // Removed records are dumped too, with whatever block number they now carry.
        BackupBlock bb = getBackupBlockAtPosition(getRecordPosition(recordNum));
        dump(log, out, bb.toBMFRecordString());
    }

    protected void dump(Logger log, OutputStream out, String line) throws IOException {
        if (log != null) {
            log.info(line);
        }
        if (out != null) {
            // getBytes uses the platform default charset.
            out.write((line + "\n").getBytes());
        }
    }

    /** Set the given keep state on the record for the block number. */
    public void markAsKeep(long blockNumber, byte keepState) throws IOException {
        // An unknown block gives -1, which setStateForRecordNumber rejects, so nothing is written.
        long recordNum = binarySearch(blockNumber);
        setStateForRecordNumber(recordNum, keepState);
    }

    /**
     * Marks every record whose state differs from keepState with the removed state (-2).
     */
    public final synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        long numRemoved = 0;
        final long numRecords = getNumRecords();
        log.info("BMFv1:: Start marking BMFv1 for reduction. numRecords=" + numRecords + ", keepState=" + keepState
            + "; " + this);
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            // Called once per record, so the total progress equals numRecords.
            control.increment();
            byte state = getStateForRecordNumber(recordNum);
            // The legacy -1 state reads as 0, so with keepState 0 legacy records are kept. Records
            // already at -2 count again unless keepState is -2.
            if (state != keepState) {
                // Only the state byte changes; the handler is not called and the cached last block
                // number is not reset.
                setStateForRecordNumber(recordNum, (byte) -2);
                numRemoved++;
            }
            if (recordNum % 100000 == 0) {
                log.info("BMFv1:: ... marking BMFv1 for reduction " + recordNum + "/" + numRecords + ", numRemoved="
                    + numRemoved + ", keepState=" + keepState + "; " + this);
            }
        }
        log.info("BMFv1:: DONE marking BMFv1 for reduction. numRemoved=" + numRemoved + ", numRecords=" + numRecords
            + ", keepState=" + keepState + "; " + this);
        return numRemoved;
    }

    protected synchronized boolean setStateForRecordNumber(long recordNum, byte state) throws IOException {
        // recordNum is not valid if less than zero or not less than numRecords
        if (recordNum < 0 || recordNum >= numRecords) {
            return false;
        }
        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition > -1) {
            super.write(recordPosition + STATE_COL, state);
            return true;
        }
        return false;
    }

    protected synchronized byte getStateForRecordNumber(long recordNum) throws IOException {
        // recordNum is not valid if less than zero or not less than numRecords
        if (recordNum < 0 || recordNum >= numRecords) {
            return 0;
        }
        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition > -1) {
            byte state = super.get(recordPosition + STATE_COL);
            if (state == LEGACY_UNKNOWN_STATE) {
                state = 0; // ByteBuffer uses zero as default.
            }
            return state;
        }
        return 0;
    }

    /**
     * @return the block, or null if the block number is not found.
     */
    public synchronized BackupBlock getBackupBlock(long blockNum) throws IOException {
        long position = getBlockPosition(blockNum);
        return (position > -1) ? getBackupBlockAtPosition(position) : null;
    }

    /** Default implementation. */

    public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        BlockRecord index = null;
        BlockRecord block = getBlockRecord(blockNum);
        if (block != null) {
            // Carries only block number, backup position and state; null when the block is not
            // found.
            index = new BlockRecord(block.getBlockNumber(), block.getBdfPosition(), block.getState());
        }
        return index;
    }

    /** Default implementation. */
    public final synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        return getSourceBlock(blockNum);
    }

    /** Default implementation. */
    public final synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        return getSourceBlockForRecordNum(recordNum);
    }

    /**
     * @return the block, or null if the block number is not found.
     */
    public synchronized SourceBlock getSourceBlock(long blockNum) throws IOException {
        long position = getBlockPosition(blockNum);
        return (position > -1) ? getSourceBlockAtPosition(position) : null;
    }

    public synchronized BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
        return getBackupBlockAtPosition(super.getRecordPosition(recordNum));
    }

    public synchronized SourceBlock getSourceBlockForRecordNum(long recordNum) throws IOException {
        return getSourceBlockAtPosition(super.getRecordPosition(recordNum));
    }

    private synchronized BackupBlock getBackupBlockAtPosition(long position) throws IOException {
        // getSourceBlockAtPosition always builds a BackupBlock, so this cast holds.
        return (BackupBlock) getSourceBlockAtPosition(position);
    }

    protected synchronized SourceBlock getSourceBlockAtPosition(long position) throws IOException {
        ByteBuffer buf = getRecordAtPosition(position);

        long blockNum = buf.getLong();
        int sourceLen = buf.getInt();
        int sourceWeak = buf.getInt();
        byte[] sourceMD5 = new byte[SOURCE_MD5_SIZE];
        buf.get(sourceMD5);
        byte state = buf.get();
        // A stored -1 is reported as state 0 to callers.
        if (state == LEGACY_UNKNOWN_STATE) {
            state = 0; // ByteBuffer uses zero as default.
        }
        byte type = buf.get();
        long backupPos = buf.getLong();
        int backupLen = buf.getInt();
        byte[] backupMD5 = new byte[BACKUP_MD5_SIZE];
        buf.get(backupMD5);

        return new BackupBlock(blockNum, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type, backupPos,
            backupLen, new MD5Value(backupMD5));
    }

    public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        long position = getBlockPosition(blockNumber);
        if (position > -1) {
            // Keeps the record of blockNumber and drops everything after it; no-op if the block is
            // not found.
            truncate(position + getRecordSize());
        }
    }

    public synchronized void truncateFromBlockNumber(long blockNumber) throws IOException {
        long position = getBlockPosition(blockNumber);
        if (position > -1) {
            // Drops the record of blockNumber and everything after it; no-op if the block is not
            // found.
            truncate(position);
        }
    }

    public synchronized long getLastBlockNum() throws IOException {
        return getLastBlockNum(false);
    }

    public synchronized long getLastBlockNum(boolean resetCachedValue) throws IOException {
        if (resetCachedValue) {
            resetBlockNumber();
        }

        // The scan runs backwards from the end and stops at the first record that is not removed
        // and passes confirmation.
        if (lastBlockNumber == -1) {
            // Search backwards for the last block which is not removed.
            for (long recordNum = getNumRecords() - 1; recordNum >= 0; recordNum--) {
                SourceBlock block = getSourceBlockForRecordNum(recordNum);
                long blockNum = block.getBlockNumber();
                if (blockNum > -1 && !block.isRemoved()) {
                    try {
                        BlockConfirmation.confirmBlock(block, recordNum, getPath());
                        // Found the last block which is not removed.
                        lastBlockNumber = blockNum;
                        break;
                    } catch (BlockConfirmation.BadBlock e) {
                        // A bad block is force-removed and the scan moves to the previous record.
                        // If nothing qualifies the value stays -1, so each later call rescans.
                        log.warn("BMFv1:: Removing bad block during getLastBlockNum! recordNum=" + recordNum + ", "
                            + block + ", e=" + e + "; " + this);
                        removeBlockByRecordNumber(recordNum, true);
                    }
                }
            }
        }
        return lastBlockNumber;
    }

    /** Get the block number following the last block number in the manifest. */
    public long getNextBlockNum() throws IOException {
        long lastBlockNum = getLastBlockNum();
        // An empty or fully removed manifest starts at 0, which addBlock accepts only when the
        // file has no data.
        if (lastBlockNum < 0) {
            // Start at 0.
            return 0;
        }
        else {
            return lastBlockNum + 1;
        }
    }

    public long getNumSlots() {
        throw new UnsupportedOperationException("BMFVersion1.getNumSlots() NOT SUPPORTED! " + this);
    }

    public synchronized long getTotalBackupLength() throws IOException {
        long total = 0;
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            long pos = super.getRecordPosition(recordNum);
            BackupBlock block = getBackupBlockAtPosition(pos);
            if (!block.isRemoved()) {
                total += block.getBackupLength();
            }
        }
        return total;
    }

    public synchronized long getNumberOfNonRemovedRecords() throws IOException {
        long total = 0;
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            long pos;
            pos = super.getRecordPosition(recordNum);
            SourceBlock block = getSourceBlockAtPosition(pos);
            if (!block.isRemoved()) {
                total++;
            }
        }
        return total;
    }

    public synchronized long getNumRecordsAtEndForLength(long backupDataLength) throws IOException {
        // Counts trailing records whose backup data, plus 53 bytes each, fits in backupDataLength.
        // Removed records are counted without adding length. With a limit of 200 and two trailing
        // blocks of 100 bytes: 153 fits, 306 does not, so the result is 1.
        long numRecords = 0;
        long length = 0;
        for (long recordNum = getNumRecords() - 1; recordNum >= 0; recordNum--) {
            BackupBlock block = getBackupBlockForRecordNum(recordNum);
            long blockNum = block.getBlockNumber();
            if (blockNum > -1 && !block.isRemoved()) {
                // 53 bytes of per-block overhead
                length += 53 + block.getBackupLength();
                if (length > backupDataLength) {
                    break;
                }
            }
            numRecords++;
        }
        return numRecords;
    }

    /** Convenience method to retrieve a source MD5 record without requiring deserialization of the entire record. */
    protected byte[] getSourceMD5(long recordNum) throws IOException {
        // Reads the 16 MD5 bytes at offset 16 without decoding the rest of the record.
        return super.getBytes(SOURCE_MD5_SIZE, getRecordPosition(recordNum) + SOURCE_MD5_COL);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(", lastBlockNumber = ").append(lastBlockNumber);
        // Adds only a closing bracket; the opening one is expected from super.toString().
        buffer.append("]");
        return buffer.toString();
    }

    // TESTING METHOD ==============================================================================
    public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum) throws IOException {
        SystemProperties.getRequired("TESTING ONLY");
        // Overwrites a record in place with no ordering check and no update of the cached last
        // block number.
        this.fillRecord(blockRecord);
        super.writeRecordForRecordNumber(recordNum);
    }

}
