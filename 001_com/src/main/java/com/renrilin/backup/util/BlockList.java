package com.renrilin.backup.util;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

public class BlockList {

	private BlockList() {
	}

	/**
	 * gets the list of block ids that were not in the original list based on the latest list. NOTE that duplicates are
	 * removed.
	 */
	public static long[] getNewBlocks(long[] oldList, long[] newList) {
		// A null list counts as empty. The result follows hash-set order, not input order.
		TLongSet oldSet = new TLongHashSet();
		if (oldList != null) {
			for (long block : oldList) {
				oldSet.add(block);
			}
		}

		TLongSet newSet = new TLongHashSet();
		if (newList != null) {
			for (long block : newList) {
				if (!oldSet.contains(block)) {
					newSet.add(block);
				}
			}
		}
		oldSet.clear();
		return newSet.toArray();
	}

}
