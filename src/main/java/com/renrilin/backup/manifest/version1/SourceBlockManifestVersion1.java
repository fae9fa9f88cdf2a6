/*
 * Stores and reads fixed 34-byte source block records in a legacy manifest. fillRecord writes a
 * SourceBlock into writeRecordBuffer, and getSourceBlockAtPosition reads one back in the same
 * field order: long block number, int length, int weak checksum, 16-byte MD5, state byte, type
 * byte. New block numbers come from a counter seeded on first use from the manifest's last block
 * number. An optional lookup cache is cleared on reset, closed on cleanup and deleted on delete,
 * alongside the manifest.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.ISourceBlockManifest;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SourceBlockManifestVersion1 extends BlockManifestVersion1 implements ISourceBlockManifest {

    public static final int SOURCE_RECORD_SIZE = 34; // 8+4+4+16+1+1 = 34

    /**
     * A value of -1 means the counter is not yet seeded; the next getNewBlockNum seeds it from the
     * manifest.
     */
    private long newBlockNumber = -1;

    /**
     * This cache is optional, and each use checks it for null.
     */
    private BlockLookupCache blockLookupCache;
    
    public SourceBlockManifestVersion1(String path) {
        super(path, SOURCE_RECORD_SIZE);
    }

    public synchronized void resetNewBlockNumber() {
        super.resetBlockNumber();
        // Returning to -1 forces the next getNewBlockNum to re-seed from the current last block
        // number.
        this.newBlockNumber = -1;
    }

    public void setBlockLookupCache(BlockLookupCache blockLookupCache) {
        this.blockLookupCache = blockLookupCache;
    }

    @Override
    public final synchronized void reset() throws IOException {
        super.reset();
        if(blockLookupCache != null) {
            blockLookupCache.clear();
        }
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        if(blockLookupCache != null) {
            blockLookupCache.close();
        }
    }

    @Override
    public boolean delete() {
        // The cache is deleted whatever the superclass returns, but the result reflects only the
        // manifest.
        boolean d = super.delete();
        if(blockLookupCache != null) {
            blockLookupCache.delete();
        }
        return d;
    }

    @Override
    public void dumpHeader(Logger log, OutputStream out) throws IOException {
        dump(log, out, "blockNum,sourceLength,sourceWeak,sourceMD5,state,type");
    }

    @Override
    protected void dumpRecord(Logger log, OutputStream out, long recordNum) throws IOException {
        SourceBlock sb = getSourceBlockAtPosition(getRecordPosition(recordNum));
        dump(log, out, sb.toBMFRecordString());
    }

    @Override
    protected void fillRecord(BlockRecord blockRecord) {
        SourceBlock sourceBlock = (SourceBlock) blockRecord;
        long blockNumber = sourceBlock.getBlockNumber();
        // The buffer is cleared first so that it holds only this record; flip then readies it to
        // be written from position 0, limited to the bytes put.
        writeRecordBuffer.clear();
        putSourcePart(blockNumber, 
            sourceBlock.getSourceLength(),
            sourceBlock.getSourceWeakChecksum(),
            sourceBlock.getSourceStrongChecksum(),
            sourceBlock.getState(),
            sourceBlock.getType());
        writeRecordBuffer.flip();
    }

    @Override
    protected synchronized SourceBlock getSourceBlockAtPosition(long position) throws IOException {
        ByteBuffer buf = getRecordAtPosition(position);
        // The reads must follow the same order and widths as putSourcePart, or every field after a
        // mismatch is misread.
        long blockNum = buf.getLong();
        int sourceLen = buf.getInt();
        int sourceWeak = buf.getInt();
        byte[] sourceMD5 = new byte[16];
        buf.get(sourceMD5);
        byte state = buf.get();
        byte type = buf.get();
        return new SourceBlock(blockNum, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);
    }

    public synchronized long getNewBlockNum() throws IOException {
        if (newBlockNumber == -1) {
            long lastBlockNum = getLastBlockNum();
            if (lastBlockNum == -1) {
                // For an empty manifest the counter starts at 0, so the first number handed out is
                // 1.
                newBlockNumber = 0;
            } else {
                newBlockNumber = lastBlockNum;
            }
        }
        // For example, with last block 41 this returns 42, then 43 on the next call, without
        // reading the manifest again.
        return ++newBlockNumber;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        // Shows newBlockNumber under the label nextBlockNumber: the last number handed out, or -1
        // if none has been handed out since a reset.
        buffer.append(", nextBlockNumber = ").append(newBlockNumber);
        buffer.append("]");
        return buffer.toString();
    }
}
