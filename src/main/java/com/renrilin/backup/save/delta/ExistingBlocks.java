package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.BlockLookupCache;

import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;

/**
 * The blocks of the file's previous version. They are loaded into the lookup cache first, as the
 * likeliest matches, and tell an unchanged block from one de-duplicated from elsewhere.
 */
public class ExistingBlocks {

    private final BlockLookupCache cache;
    private final long[] blockList;
    private final TLongHashSet blocks;
    private boolean loaded;

    public ExistingBlocks(BlockLookupCache cache, long[] blockList) {
        this.cache = cache;
        this.blockList = blockList;
        this.blocks = new TLongHashSet(blockList);
    }

    /** Seeds the lookup cache with the previous version's blocks, once. */
    void load() throws IOException {
        if (!loaded) {
            loaded = true;
            if (blockList.length > 0) {
                cache.loadExistingBlocks(blockList, 0, blockList.length);
            }
        }
    }

    boolean contains(long blockNumber) {
        return blocks.contains(blockNumber);
    }
}
