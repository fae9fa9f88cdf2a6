package com.renrilin.backup.manifest;

import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The BlockManifest references the {@link BlockDataFile} and {@link BlockReductionDataFile}.
 * 
 */
public interface IBlockManifest extends IDataFile {

    /** Return value for when a block isn't found. */
    public final static long BLOCK_NOT_FOUND = -1;

    /**
     * Sets a listener that will be notified whenever a block is removed from the datafile.
     */
    public void setModifiedHandler(IBlockManifestHandler handler);
    
    /**
     * Looks up by block number. Record number and index each have their own getter below.
     */
    public BlockRecord getBlockRecord(long blockNum) throws IOException;

    /**
     * Will add the record to the index, as well as record the block. Handy for things like BlockArchive.
     */
    public void addBlockRecord(BlockRecord blockRecord) throws IOException;

    /**
     * Will add the record to the index, as well as record the block. Handy for things like BlockArchive.
     */
    public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException;

    /**
     * Flags the BlockRecord marked removed and calls any IBlockManifestHandler.blockRemoved(). It is up to
     * callers to remove any data from the BlockLookupCache.
     * 
     * @return True if the block record existed and was marked as removed. False if no such block existed or the block
     *         was already removed.
     */
    public boolean removeBlockForRecordNumber(long recordNumber) throws IOException;

    /**
     * Block-number counterpart of removeBlockForRecordNumber.
     */
    public boolean removeBlock(long blockNum) throws IOException;

    public boolean containsBlock(long blockNum) throws IOException;

    /**
     * Looks up by index position, which is a third key distinct from block number and record
     * number.
     */
    public BlockRecord getBlockRecordIndex(long index) throws IOException;

    public BlockRecord getBlockRecordForRecordNum(long recordNumber) throws IOException;

    /**
     * Counts only records not marked removed. getNumRecords counts every record.
     */
    public long getNumberOfNonRemovedRecords() throws IOException;

    public long getNextBlockNum() throws IOException;

    /**
     * Returns the checksum bytes directly. populateChecksum instead feeds the same content into a
     * caller's MD5.
     */
    public byte[] generateChecksum() throws IOException;

    public void populateChecksum(MD5 md5) throws IOException;

    public void dumpHeader(Logger log, OutputStream out) throws IOException;

    /**
     * The two overloads take either a numeric alignment or a string argument.
     */
    public void dumpBMF(long align) throws IOException;

    public void dumpBMF(String sizedPositionLength) throws IOException;

    /*
     * These are Server related
     */

    public void writeBlockRecordForRecordNumber(BlockRecord record, long recordNumber) throws IOException;

    /**
     * The keep mark is a byte value set per block number.
     */
    public void markAsKeep(long blockNum, byte value) throws IOException;
    
    public void clear() throws IOException;
    
    public void reset() throws IOException;
    
    /**
     * Loop through the blocks and delete ones with versions < compareVersion;
     */
    public long removeReductionBlocks(byte compareVersion, ProgressControl c) throws IOException;

    public long getNumRecords() throws IOException;

    /**
     * Slots are counted separately from records.
     */
    public long getNumSlots() throws IOException;

    public long getLastBlockNum() throws IOException;

    /**
     * Truncates by block number. truncateRecords takes a record count instead.
     */
    public void truncateAfterBlockNumber(long b) throws IOException;

    public void truncateRecords(long numBlockRecords) throws IOException;

    /**
     * With repairFile set it may change the file; otherwise it only checks. Returns a long count.
     */
    public long verify(boolean repairFile, ProgressControl control) throws IOException;

    /*
     * Sub-classes
     */

    public interface IBlockManifestHandler {

        /**
         * Should be synchronized.
         */
        public void blockRemoved(long blockNum);

    }

}
