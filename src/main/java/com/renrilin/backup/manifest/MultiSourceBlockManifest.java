/*
 * Groups SourceBlockManifest pointers, each stored as a cpbmf file inside its folder, behind the
 * single-manifest interface. New block numbers always come from the latest pointer. Block lookups
 * go to the pointer that owns the block number, and record lookups go through findRecordNumber. An
 * optional BlockLookupCache follows the lifecycle: reset clears it, close closes it and delete
 * deletes it, each after the parent has acted.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;

/**
* This class managed multiple source manifest files, i.e., a list of SourceBlockManifest objects.
 */
public final class MultiSourceBlockManifest extends MultiBlockManifest<ISourceBlockManifest> implements ISourceBlockManifest {

    /**
     * Optional; while it is null, reset, close and delete skip the cache step.
     */
    private BlockLookupCache blockLookupCache;
    
    public MultiSourceBlockManifest(String manifestPath) {
        super(manifestPath, -1L);
    }

    public void setBlockLookupCache(BlockLookupCache blockLookupCache) {
        this.blockLookupCache = blockLookupCache;
    }

    @Override
    public final synchronized void reset() throws IOException {
        super.reset();
        // Clearing after the parent reset means the cache holds no entries from before the reset.
        if (blockLookupCache != null) blockLookupCache.clear();
    }

    @Override
    final public void close() {
        super.close();
        if (blockLookupCache != null) blockLookupCache.close();
    }

    @Override
    final public synchronized boolean delete() {
        boolean d = super.delete();
        // The returned flag reflects only the manifests; the result of deleting the cache is not
        // part of it.
        if (blockLookupCache != null) blockLookupCache.delete();
        return d;
    }

    @Override
    final protected Pointer newPointer(long blockNumber, String path) {
        // Unlike archive pointers, each source manifest is opened on the cpbmf file inside the
        // pointer folder.
        ISourceBlockManifest bmf = new SourceBlockManifest(path + "/" + "cpbmf", blockNumber);
        return new Pointer(path, blockNumber, bmf);
    }

    // impl ISourceBlockManifest

    public void resetNewBlockNumber() throws IOException {
        // Only the latest pointer gives out block numbers, so its counter is the one reset; with
        // no pointer, this throws.
        Pointer pointer = getOpenLatestPointer();
        if (pointer == null) {
            throw new BlockManifestRuntimeException("BMF-ERROR: resetNewBlockNumber(): UNEXPECTED! Latest pointer is NULL! " + this);
        }
        pointer.blockManifest.resetNewBlockNumber();
    }

    final synchronized public long getNewBlockNum() throws IOException {
        Pointer pointer = getOpenLatestPointer();
        if (pointer == null) {
            throw new BlockManifestRuntimeException("BMF-ERROR: getNewBlockNum(): UNEXPECTED! Latest pointer is NULL! " + this);
        }
        return pointer.blockManifest.getNewBlockNum();
    }

    final synchronized public SourceBlock getSourceBlock(long blockNumber) throws IOException {
        // An unknown block number is logged and returns null.
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null) {
            return pointer.blockManifest.getSourceBlock(blockNumber);
        }
        logNullPointer("getSourceBlock(): blockNumber=" + blockNumber);
        return null;
    }

    final synchronized public SourceBlock getSourceBlockForRecordNum(long overallRecordNum) throws IOException {
        RecordLocator recordLocator = findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest.getSourceBlockForRecordNum(recordLocator.recordNumberInPointer);
    }

    final public synchronized long getNumSkipped() throws IOException {
        Pointer[] pointers = getOpenCopyOfPointers();
        long numSkipped = 0L;
        for (int i = 0; i < pointers.length; i++) {
            Pointer pointer = pointers[i];
            // Only pointers whose manifest is a SourceBlockManifest add to the count; any other
            // manifest type adds zero.
            if (pointer.blockManifest instanceof SourceBlockManifest) {
                numSkipped += ((SourceBlockManifest) pointer.blockManifest).getNumSkipped();
            }
        }
        return numSkipped;
    }

}
