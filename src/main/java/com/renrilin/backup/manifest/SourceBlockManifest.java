/*
 * Stores source blocks as fixed 26-byte records in a manifest file managed by BlockManifest:
 * source length (4), weak checksum (4), MD5 (16), state (1) and type (1). The block number is not
 * written into the record; it is derived from the record number on read. fillRecord encodes a
 * SourceBlock into the shared write buffer, and getBlockRecordForRecordNum decodes one record back
 * in the same field order. Removal and state changes rewrite only the state byte in place, with -2
 * meaning removed. An optional BlockLookupCache is closed, cleared or deleted together with the
 * manifest.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class SourceBlockManifest extends BlockManifest implements ISourceBlockManifest {

    // sizes of the data fields
    private static final int SOURCE_LENGTH_SIZE = 4;
    private static final int SOURCE_WEAK_SIZE = 4;
    private static final int SOURCE_MD5_SIZE = 16;
    private static final int STATE_SIZE = 1;
    private static final int TYPE_SIZE = 1;
    
    public static final int RECORD_SIZE = 
        SOURCE_LENGTH_SIZE + 
        SOURCE_WEAK_SIZE +
        SOURCE_MD5_SIZE + 
        STATE_SIZE + 
        TYPE_SIZE;
    
    // positions of the various data fields
    private static final int SOURCE_LENGTH_COL = 0;
    /**
     * Column offsets follow from the sizes: length at 0, weak at 4, MD5 at 8, state at 24, type at
     * 25.
     */
    private static final int SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE;
    private static final int SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE;
    private static final int STATE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE;
    private static final int TYPE_COL = STATE_COL + STATE_SIZE;
    
    private static final int ALLOCATE_SIZE = 260000;
    
    private BlockLookupCache blockLookupCache;
    
    /**
     * -1 means not yet derived; getNewBlockNum fills it in from the manifest on first use.
     */
    private long newBlockNumber = -1;
    
    public SourceBlockManifest(String path, long initialBlockNumber) {
        super(path, ALLOCATE_SIZE, RECORD_SIZE, initialBlockNumber);
    }

    public void setBlockLookupCache(BlockLookupCache blockLookupCache) {
        this.blockLookupCache = blockLookupCache;
    }
    
    /**
     * Resets the manifest and the new block number, then clears and deletes the block lookup cache.
     */
    @Override
    public synchronized void reset() throws IOException {
        // The base manifest is reset first, then the counter is set back to -1 so the next number
        // is taken again from what remains.
        super.reset();
        resetNewBlockNumber();
        // delete any files
        if (blockLookupCache!=null) {
            // The cache is cleared before its files are deleted; with no cache attached this step
            // is skipped.
            blockLookupCache.clear();
            blockLookupCache.delete();
        }
    }
    
    public synchronized void resetNewBlockNumber() throws IOException {
        newBlockNumber = -1;
    }
    
    @Override
    protected void cleanup() {
        super.cleanup();
        //make sure the block lookup cache is closed
        if (blockLookupCache!=null) {
            blockLookupCache.close();
        }
    }
    
    @Override
    public boolean delete() {
        boolean d = super.delete();
        //delete block lookup cache
        if (blockLookupCache!=null) {
            blockLookupCache.delete();
        }
        return d;
    }
    
    /**
     * Each call hands out the next number, starting after the last one on the manifest. Example:
     * last block 7 gives 8, then 9. An empty manifest (last number -1) starts the counter at 0, so
     * the first number is 1.
     */
    public final synchronized long getNewBlockNum() throws IOException {
        if (newBlockNumber == -1) {
            // initialize to the last block value on the manifest
            long lastBlockNum = getLastBlockNum();
            if (lastBlockNum == -1) {
                newBlockNumber = 0;
            } else {
                newBlockNumber = lastBlockNum;
            }
        }
        return ++newBlockNumber;
    }
    
    /**
     * fill the record for a manifest block add
     */
    @Override
    protected void fillRecord(BlockRecord blockRecord) {
        SourceBlock sourceBlock = (SourceBlock) blockRecord;
        // The buffer is reused for every record, so it is cleared first; the puts must keep the
        // column order, and flip makes the 26 written bytes ready to be read out.
        writeRecordBuffer.clear();
        writeRecordBuffer.putInt(sourceBlock.getSourceLength());
        writeRecordBuffer.putInt(sourceBlock.getSourceWeakChecksum());
        writeRecordBuffer.put(sourceBlock.getSourceStrongChecksum().array());
        writeRecordBuffer.put(sourceBlock.getState());
        writeRecordBuffer.put(sourceBlock.getType());
        writeRecordBuffer.flip();
    }

    @Override
    protected BlockRecord newRemovedRecord(long blockNumber) throws IOException {
        return SourceBlock.newRemovedBlock(blockNumber);
    }
    
    /**
     * get a block by the block number
     */
    public final synchronized SourceBlock getSourceBlock(long blockNumber) throws IOException {
        return (SourceBlock) super.getBlockRecord(blockNumber);
    }

    /**
     * get a block for a record number
     */
    public final synchronized SourceBlock getSourceBlockForRecordNum(long recordNumber) throws IOException {
        return (SourceBlock) getBlockRecordForRecordNum(recordNumber);
    }
    @Override
    public final BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        // Record numbers outside 0 to numRecords-1 return null rather than throwing.
        if (recordNum >= 0 && recordNum < numRecords) {
            ByteBuffer record = getRecord(recordNum);

            int sourceLen = record.getInt();
            int sourceWeak = record.getInt();
            byte[] sourceMD5 = new byte[16];
            record.get(sourceMD5);
            byte state = record.get();
            byte type = record.get();

            // The block number is not part of the record, so it is computed from the record's
            // position in the manifest.
            long blockNumber = getBlockNumberFromRecordNumber(recordNum);

            SourceBlock b = new SourceBlock(
                blockNumber,
                sourceLen,
                sourceWeak,
                new MD5Value(sourceMD5), 
                state,
                type
            );
            // A state byte of -2, as written by remove, also sets the block's removed flag.
            if (state == -2) {
                b.removed();
            }
            return b;
        } else {
            return null;
        }

    }
    
    /**
     * set the given state for the given record number
     * returns true if something was done
     */
    @Override
    protected final synchronized boolean setStateForRecordNumber(long recordNum, byte state) throws IOException {
        if (recordNum >= 0 && recordNum < numRecords) {
            long recordPosition = getRecordPosition(recordNum);
            if (recordPosition > -1) {
                // Only the single state byte at offset 24 of the record is rewritten; the rest of
                // the record stays as it is.
                super.write(recordPosition + STATE_COL, state);
                return true;
            }
        }

        // nothing was done
        return false;
    }
    
    @Override
    protected synchronized byte getStateForRecordNumber(long recordNum) throws IOException {
        if (recordNum >= 0 && recordNum < numRecords) {
            long recordPosition = getRecordPosition(recordNum);
            if (recordPosition > -1) {
                // Reads the same byte that setStateForRecordNumber writes; records that are out of
                // range or have no position give 0.
                return super.get(recordPosition + STATE_COL);
            }
        }

        // no such record
        return (byte) 0;
    }
    
    /**
     * set the source block to removed
     * returns true if something was done
     */
    @Override
    protected boolean remove(long recordNum) throws IOException {
        // Marks the record removed by writing state -2 in place; returns false when the record
        // number is out of range or has no position.
        return this.setStateForRecordNumber(recordNum, (byte) -2);
    }

    @Override
    public final void dumpHeader(Logger log, OutputStream out) throws IOException {
        // The header columns match the order that SourceBlock.toBMFRecordString produces for each
        // row.
        dump(log, out, "blockNumber,sourceLength,sourceWeak,sourceMD5,state,type");
    }
    
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(); 
        buffer.append(super.toString());
        buffer.append("]");
        return buffer.toString();
    }

}
