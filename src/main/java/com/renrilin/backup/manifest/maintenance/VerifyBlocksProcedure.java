/*
 * Validates block numbers one at a time, sorting each into good or bad with two levels of cache:
 * goodBlocksCache and badBlocksCache persist until reset, while myGoodBlocks and myBadBlocks hold
 * only the blocks seen since the last resetMyBlocks. execute consults the persistent caches first,
 * then loads the record from the block manifest, through the block archive when the manifest is
 * one. A present, non-removed record is good and is stored with its source strong checksum, or
 * null when the record is not a BackupBlock. When commit is set and this is not a backup target,
 * each bad block also commits a BlockRemoved transaction.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.hash.TLongHashSet;

public final class VerifyBlocksProcedure implements TLongProcedure {
    
    private static final Logger log = LoggerFactory.getLogger(VerifyBlocksProcedure.class.getName());
    
    /**
     * Cap on every cache in this class; the good caches are pruned past it and the bad sets stop
     * growing at it.
     */
    private static final int MAX_NUM_BLOCKS = 500000;
    
    private static final int INITIAL_CAP_GOOD = 100000;
    private static final int INITIAL_CAP_BAD = 100;
    
    /**
     * Size the good caches are pruned back to once they pass MAX_NUM_BLOCKS.
     */
    private static final int THRESHOLD = 400000;
        
    private final boolean isBackupTarget;
    /**
     * Persistent caches that let later batches skip archive lookups; emptied only by reset.
     */
    private final GoodCache goodBlocksCache;
    private final BadCache badBlocksCache;
    
    private final Manifest manifest;
    private final IBlockManifest bmf;
    
    /**
     * Per-batch results that callers read after a run; emptied by resetMyBlocks.
     */
    private final GoodCache myGoodBlocks;
    private final BadCache myBadBlocks;
    
    /**
     * First exception from execute since the last resetMyBlocks; execute returns false right after
     * setting it.
     */
    private Exception e;
    private final Control control;
    /**
     * Set only through resetMyBlocks; gates the BlockRemoved commits.
     */
    private boolean commit;
    
    public VerifyBlocksProcedure(final boolean isBackupTarget, final Manifest manifest, final Control control, final float blockCacheLoadFactor) {
        
        this.isBackupTarget = isBackupTarget;
        this.control = control;
        this.manifest = manifest;
        // The block manifest is fetched once; execute picks the archive or index lookup by its
        // runtime type.
        this.bmf = manifest.getBlockManifest();
        
        goodBlocksCache = new GoodCache("AllGoodBlocks", INITIAL_CAP_GOOD, blockCacheLoadFactor);
        badBlocksCache = new BadCache(INITIAL_CAP_BAD, blockCacheLoadFactor);
        
        myGoodBlocks = new GoodCache("MyGoodBlocks", INITIAL_CAP_GOOD, blockCacheLoadFactor);
        myBadBlocks = new BadCache(INITIAL_CAP_BAD, blockCacheLoadFactor);
        
    }
    
    /**
     * Clears both levels and leaves commit false, so no commits happen until resetMyBlocks enables
     * them again.
     */
    public void reset() {
        
        resetMyBlocks(false, -1);
                
        goodBlocksCache.clear();
        badBlocksCache.clear();
 
    }
    
    public void resetMyBlocks(final boolean commit, final int numBlocks) {        
        myGoodBlocks.clear();
        // A positive numBlocks pre-sizes the good map for the coming batch; zero or negative
        // leaves capacity as it is.
        if (numBlocks > 0) {
            myGoodBlocks.ensureCapacity(numBlocks);
        }
        myBadBlocks.clear();
        
        e = null;
        this.commit = commit;
    }
    
    public TLongObjectHashMap<byte[]> getMyGoodBlocks() {
        // The live field is returned, so a later resetMyBlocks empties what the caller holds.
        return myGoodBlocks;
    }
    
    public int getNumBadBlocks() { 
        // Counts the persistent bad cache, not the current batch.
        return badBlocksCache.size();
    }
    
    public TLongHashSet getMyBadBlocks() {
        return myBadBlocks;
    }
    
    public Exception getException() {
        return e;
    }
    
    /**
     * Returns true if procedure should continue, false otherwise if an exception occurred
     */
    public boolean execute(final long blockNumber) {
         
        // Returning false stops a Trove forEach, so the first exception ends the whole iteration.
        try {
            
            control.check();
                                
            //first check the big cache of known good records
            if (goodBlocksCache.contains(blockNumber)) {
                // Copies the cached checksum, which may be null, into this batch's results.
                myGoodBlocks.put(blockNumber, goodBlocksCache.get(blockNumber));
                return true;
            }
            
            //then check the big cache of known bad records
            if (badBlocksCache.contains(blockNumber)) {
                myBadBlocks.add(blockNumber);
                return true;
            }
            
            BlockRecord block;
            
            if (bmf instanceof IBlockArchive) {
                final IBlockArchive ba = (IBlockArchive) bmf;
                block = ba.getBackupBlock(blockNumber);
            }
            else {
                block = bmf.getBlockRecordIndex(blockNumber);
            }
            
            if (block != null && !block.isRemoved()) {
                
                //only the blockArchive keeps source md5, so this can be null when doing it for OD backups using
                //the standard blockManifest
                final byte[] sourceMd5 = (block instanceof BackupBlock) ?
                                            ((BackupBlock) block).getSourceStrongChecksum().array() : null;
                
                //add the good block checksum
                addGoodBlock(blockNumber, sourceMd5);
                
            }
            else {
                
                if (log.isTraceEnabled()) {
                    log.trace("BLOCK INVALID! Null or removed! blockNumber=" + blockNumber + ", block=" + block + ", " + manifest);
                }
                
                //very cautiously only commit the block removal when running maintenance on the backup db
                if (commit && !isBackupTarget) {
                    // Block removal is committed only when commit is on and this is not a backup
                    // target.
                    manifest.getTxLog().commitTransaction(new BlockRemoved(System.currentTimeMillis(), blockNumber));
                }
                
                //add the bad block
                addBadBlock(blockNumber);
        
            }
            
            return true;
            
        }
        catch(Exception e) {
            // The parameter shadows the field, hence this.e.
            this.e = e;
        }
        
        return false;
                
    }
    
    /**
     * Recorded in both levels so later batches find the block without a lookup.
     */
    private void addGoodBlock(final long blockNumber, final byte[] sourceMd5) {
        goodBlocksCache.put(blockNumber, sourceMd5);
        myGoodBlocks.put(blockNumber, sourceMd5);
    }
    
    private void addBadBlock(final long blockNumber) {
        badBlocksCache.add(blockNumber);
        myBadBlocks.add(blockNumber);
    }
    
    @Override
    public String toString() {
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("VerifyBlocksProcedure[");
        
        buffer.append("isBackupTarget = ").append(isBackupTarget);
        buffer.append(", #goodBlocks = ").append(goodBlocksCache.size());
        buffer.append(", #myGoodBlocks = ").append(myGoodBlocks.size());
        buffer.append(", #badBlocks = ").append(badBlocksCache.size());
        buffer.append(", #myBadBlocks = ").append(myBadBlocks.size());    
        buffer.append(", e = ").append(e);
        
        buffer.append("]");
        
        return buffer.toString();
        
    }
            
    private final class GoodCache extends TLongObjectHashMap<byte[]> {
        
        private final String name;
        
        public GoodCache(final String name, final int initialCapacity, final float loadFactor) {
            super(initialCapacity, loadFactor);
            this.name = name;
        }
        
        @Override
        public byte[] put(final long key, final byte[] value) {
            checkCapacity();
            return super.put(key, value);
        }
        
        /**
         * Runs before the insert, so the map can reach MAX_NUM_BLOCKS + 1. Example: at size
         * 500001, numToRemove is 100001; the test drops visited entries with count 0 to 100001,
         * that is 100002 of them, leaving 399999, and the put then brings it to 400000. Which
         * entries go follows hash-table order, not age.
         */
        private void checkCapacity() {
            
            //shrink if needed as we hit capacity
            if (size() > MAX_NUM_BLOCKS) {
                                        
                final int numToRemove = size() - THRESHOLD;
                
                if (log.isTraceEnabled()) {
                    log.trace("VPB:: Shrinking " + name +" - size=" + size() + ", numToRemove=" + numToRemove + ", THRESHOLD=" + THRESHOLD);
                }
                
                //keep the ~ THRESHOLD entries and remove the rest to get below threshold, hopefully we don't hit MAX_NUM_BLOCKS again before finishing
                retainEntries(new TLongObjectProcedure<byte[]>() {
                    
                    private int count;
                            
                    @Override
                    public boolean execute(final long key, final byte[] value) {
                        return count++ > numToRemove;
                    }
                    
                });
                
                if (log.isTraceEnabled()) {
                    log.trace("BLC:: Done shrinking " + name + " - size=" + size());
                }
                
            }
            
        }
            
    }
    
    private final class BadCache extends TLongHashSet {
        
        public BadCache(final int initialCapacity, final float loadFactor) {
            super(initialCapacity, loadFactor);
        }
        
        @Override
        public boolean add(long val) {
            // Once full, new block numbers are silently dropped; because myBadBlocks is also a
            // BadCache, each set enforces the limit on its own size.
            if (size() < MAX_NUM_BLOCKS) {
                return super.add(val);
            }
            //ignore when full
            return false;
        }

    }

}
