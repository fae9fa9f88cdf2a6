package com.renrilin.backup.util;

import gnu.trove.set.hash.TLongHashSet;

/**
 * Block list utils.
 */
public class BlockList {

    private BlockList() {
    }
    
    /**
     * Get the blocks that are in the <b>new</b> list and not in the <b>old</b> list.
     * 
     * @param oldList The old blocks.
     * @param newList The new blocks.
     * @return Only the new blocks.
     */
    public static long[] getNewBlocks(long[] oldList, long[] newList) {
        // Put the old list into a set.
        TLongHashSet set = new TLongHashSet();
        if (oldList != null) {
            for (long block : oldList) {
                set.add(block);
            }
        }
        
        // Iterated through the new list and add to the return set.
        TLongHashSet set2 = new TLongHashSet();
        if (newList != null) {
            for (long block : newList) {
                if (!set.contains(block)) {
                    set2.add(block);
                }
            }
        }
        set.clear();
        
        return set2.toArray();
    }
    
}
