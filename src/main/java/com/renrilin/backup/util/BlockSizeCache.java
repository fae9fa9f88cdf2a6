/*
 * Sums the backup lengths of lists of block numbers, keeping per-block lengths in an LRU map
 * capped at maxSize and asking the archive on each miss. Hits and misses are counted for
 * getHitRatio.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LRUMap;

import java.io.IOException;

/**
 * A utility for caching block sizes.
 * 
 */
public class BlockSizeCache {

	private static final Logger log = LoggerFactory.getLogger(BlockSizeCache.class.getName());

	private LRUMap<Long, Integer> cache;
	private IBlockArchive archive;
	private long hits = 0;
	private long misses = 0;

	public BlockSizeCache(IBlockArchive archive, int maxSize) {
		cache = new LRUMap<Long, Integer>(maxSize);
		this.archive = archive;
	}

	/**
	 * Returns null both when the archive has no such block and when the block is removed, since
	 * len stays null in that case; an absent block returns before misses is incremented.
	 */
	private Integer getBackupLength(long blockNum) throws IOException {
		Integer len = cache.get(blockNum);
		if (len == null) {
			BackupBlock block = archive.getBackupBlock(blockNum);

			if (block == null) {
				return null;
			}

			// removed blocks are not cached
			if (!block.isRemoved()) {
				len = block.getBackupLength();
				cache.put(blockNum, len);
			}
			misses++;
		} else {
			hits++;
		}
		return len;
	}

	/**
	 * One null length makes the whole total null; an empty array gives 0.
	 */
	public Long getBackupLength(long[] blocks) throws IOException {
		Long total = 0L;
		for (long block : blocks) {
			Integer len = getBackupLength(block);
			if (len == null) {
				return null;
			}
			total += len;
		}

		return total;
	}

	public double getHitRatio() {
		// Before any lookup this is 0.0/0.0, which yields NaN.
		return ((double) hits) / ((double) (hits + misses));
	}

	public int size() {
		return cache.size();
	}
}
