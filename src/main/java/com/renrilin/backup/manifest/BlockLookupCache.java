/*
 * Finds an already stored block that matches a weak checksum, strong checksum and length, using a
 * source block manifest as the source of truth. A weak index maps weak checksums to candidate
 * values and is built on first use, either from a persisted file next to the manifest or by
 * scanning every manifest record. Candidates are then confirmed against a bounded strong cache of
 * block length and MD5, which is filled from the manifest on a miss. Public methods are
 * synchronized and share both caches; close persists a fully built weak index so the next build
 * can load it. Failing public lookups call sbmf.checkOpen before rethrowing.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LongArray;
import com.renrilin.utils.Stopwatch;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BlockLookupCache {
	private static final Logger log = LoggerFactory.getLogger(BlockLookupCache.class.getName());
	/**
	 * Files with this extension are deleted by the constructor and never read.
	 */
	private static final String OLD_PERSIST_EXT = ".prst";
	public static final String PERSIST_EXT = ".blc";

	private final ISourceBlockManifest sbmf;
	private final WeakCache weakCache;
	private final StrongCache strongCache;

	/**
	 * Values used by the single-argument constructor.
	 */
	public interface Defaults {
		float weakLoadFactor = 0.80f;
		float strongLoadFactor = 0.80f;
		int strongMaxSize = 30000;
		/** If max possible existing blocks goes over this, 
		 * then we cap initial capacity instead of use 
		 * the max possible.
		 */
		long weakMaxStartCapacity = 2500000L;
	}

	public BlockLookupCache(ISourceBlockManifest sbmf) {
		this(sbmf, Defaults.weakLoadFactor, Defaults.strongLoadFactor, Defaults.strongMaxSize);
	}

	/**
	 * Both load factors pass through validLF before use, and the new cache registers itself with
	 * the manifest through setBlockLookupCache.
	 */
	public BlockLookupCache(ISourceBlockManifest sbmf, float weakCacheLoadFactor, float strongCacheLoadFactor, int strongCacheMaxSize) {
		this.sbmf = sbmf;

		File file = sbmf.getPath();

		// A leftover file with the old extension is removed before the weak cache is set up.
		File old = new File(getWeakCachePath(file, OLD_PERSIST_EXT));
		if (old.exists()) {
			old.delete();
		}

		weakCacheLoadFactor = this.validLF(weakCacheLoadFactor);
		strongCacheLoadFactor = this.validLF(strongCacheLoadFactor);

		String persistPath = BlockLookupCache.getWeakCachePath(file, PERSIST_EXT);

		this.weakCache = new WeakCache(persistPath, weakCacheLoadFactor);
		this.strongCache = new StrongCache(strongCacheLoadFactor, strongCacheMaxSize);
		sbmf.setBlockLookupCache(this);
		log.info("BLC:: BlockLookupCache constructed - path=" + persistPath + ", weakCacheLoadFactor=" + weakCacheLoadFactor
			+ ", strongCacheLoadFactor=" + strongCacheLoadFactor + ", strongCacheMaxSize=" + strongCacheMaxSize);
	}

	/**
	 * Clamps into [0.10, 0.95]; for example 0.05 becomes 0.10 and 0.99 becomes 0.95.
	 */
	private final float validLF(float loadFactor) {
		if (loadFactor < 0.10) {
			loadFactor = 0.10f;
		} else if (loadFactor > 0.95f) {
			loadFactor = 0.95f;
		}
		return loadFactor;
	}

	/**
	 * A directory gives "<dir>/cpbmf" plus the extension; otherwise the extension is appended to
	 * the path, so "a.bmf" becomes "a.bmf.blc".
	 */
	private static String getWeakCachePath(File f, String ext) {
		return f.isDirectory() ? f + "/" + "cpbmf" + ext : f + ext;
	}

	/**
	 * Removes only the persisted file; the in-memory index is kept, and marking it not persisted
	 * stops a later build from loading the file.
	 */
	public final void delete() {
		weakCache.delete();
	}

	/**
	 * Persists the weak index if it was built, then drops both caches, so the next lookup rebuilds
	 * them.
	 */
	public final void close() {
		weakCache.close();
		strongCache.clear();
	}

	/**
	 * Drops both caches without persisting, so the next access rebuilds the weak index.
	 */
	public final synchronized void clear() {
		weakCache.clear();
		strongCache.clear();
	}

	public final synchronized void addToCache(long blockNumber, int sourceLength, int sourceWeakChecksum,
			MD5Value strongChecksum) {
		// While the weak index is unbuilt this add is skipped, because the later build reads the
		// manifest; the strong cache is updated either way.
		weakCache.addToIndex(blockNumber, sourceWeakChecksum, sourceLength, strongChecksum);
		strongCache.addToCache(blockNumber, sourceLength, strongChecksum);
	}

	public final synchronized WeakIndex getWeakIndex() throws IOException {
		try {
			return weakCache.getIndex();
		} catch (IOException e) {
			// Lets the manifest report a closed state before the original exception propagates.
			sbmf.checkOpen();
			throw e;
		}
	}

	/** We only do a weak test */
	public final synchronized boolean containsWeak(int weakChecksum, int blockSize) throws IOException {
		try {
			return weakCache.containsWeak(weakChecksum, blockSize);
		} catch (IOException e) {
			sbmf.checkOpen();
			throw e;
		}
	}

	/** Builds the underlying weak index if needed and seeds the strong cache.
	 * Returns the # of blocks looked up
	 * @param blockList - existing list of blocks that can be attempted to load
	 * @param index - index in that list to start from
	 * @param numToLoad - number of blocks we try to load
	 */
	public final synchronized int loadExistingBlocks(long[] blockList, int index, int numToLoad) throws IOException {
		// numLoaded counts blocks visited, including ones missing or removed from the manifest.
		// For example, index=10, numToLoad=5 and a list of 12 visits positions 10 and 11 and
		// returns 2.
		weakCache.buildIndex();
		Stopwatch st = new Stopwatch();
		// If numToLoad is above the strong cache threshold the cache is emptied first; otherwise
		// it is only shrunk if over its maximum.
		strongCache.initSeeding(numToLoad);
		int numLoaded = 0;
		for (int i=index; i<blockList.length; i++) {
			final long blockNumber = blockList[i];
			getExistingBlock(blockNumber);
			numLoaded++;
			if (numLoaded >= numToLoad) {
				break;
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("BLC:: Done loading existing blocks. time(ms)=" + st.stop() + ", #existingBlocks=" + blockList.length
				+ ", index=" + index + ", numToLoad=" + numToLoad + ", numLoaded=" + numLoaded + ", " + this);
		}
		return numLoaded;
	}

	/** Returns the number of the block matching the checksum pair and length. If no block is found returns -1. 
	 */
	public final synchronized long getMatchingBlock(int weakChecksum, MD5Value strongChecksum, int blockSourceLen) throws IOException {
		try {
			Object cached = weakCache.getValues(weakChecksum);
			if (cached != null) {
				// getValues returns a Long for a single candidate or a LongArray for several;
				// candidates are tried in order and the first confirmed block wins.
				if (!(cached instanceof Long)) {
					long[] values = ((LongArray)cached).values();
					for (int i=0; i<values.length; i++) {
						long blockNum = this.findBlock(values[i], strongChecksum, blockSourceLen);
						if (blockNum > -1L) {
							return blockNum;
						}
					}
				} else { // previous if statement means we only have one here
					long blockNum = this.findBlock((Long)cached, strongChecksum, blockSourceLen);
					if (blockNum > -1L) {
						return blockNum;
					}
				}
				// A weak hit with no confirmed block is a checksum collision or a removed or
				// changed block.
				if (log.isTraceEnabled()) {
					log.trace("BLC:: Weak hit but no block found - weakChecksum=" + weakChecksum + ", values(s)=" + cached);
				}
			}
			return -1L;
		} catch (IOException e) {
			sbmf.checkOpen();
			throw e;
		}
	}

	/**
	 * Decodes a block number from the index value given the length and strong checksum, then
	 * confirms it against the block's current length and MD5 from the strong cache or manifest; a
	 * mismatch, missing block or removed block gives -1.
	 */
	private final long findBlock(long value, MD5Value strongChecksum, int blockSourceLen) throws IOException {
		long blockNum = WeakIndex.getBlockNumberFromValue(value, blockSourceLen, strongChecksum);
		if (blockNum > -1L) {
			ExistingBlock cachedBlock = getExistingBlock(blockNum);
			if (cachedBlock != null) {
				// are they same?
				if (strongChecksum.equals(cachedBlock.strongChecksum) && blockSourceLen == cachedBlock.blockSize) {
					return blockNum;
				}
			}
		}
		return -1L;
	}
	

	/**
	 * Checks the strong cache first and on a miss reads the manifest, caching the block only if it
	 * exists and is not removed; negative numbers are logged and give null.
	 */
	public final synchronized ExistingBlock getExistingBlock(long blockNum) throws IOException {
		ExistingBlock cachedBlock = null;
		if (blockNum > -1L) {
			cachedBlock = strongCache.get(blockNum);
			if (cachedBlock == null) {
				SourceBlock block = sbmf.getSourceBlock(blockNum);
				if (block != null && !block.isRemoved()) {
					cachedBlock = strongCache.addToCache(blockNum, block.getSourceLength(), block.getSourceStrongChecksum());
				}
			}
		} else {
			log.warn("BLC:: Negative block number! - blockNum=" + blockNum);
		}
		return cachedBlock;
	}

	/**
	 * reindex true means the index must be rebuilt before use; persisted true means the file at
	 * persistPath may be loaded by the next build.
	 */
	private final class WeakCache {
		private final String persistPath;
		private final float loadFactor;
		private boolean persisted;
		private WeakIndex index;
		private boolean reindex = true;

		private WeakCache(String persistPath, float loadFactor) {
			this.persistPath = persistPath;
			this.loadFactor = loadFactor;
		}

		private void delete() {
			File file = new File(persistPath);
			file.delete();
			persisted = false;
		}

		private void close() {
			// Only a fully built index is written, and the persist result decides whether the next
			// build may load the file.
			if (index != null && !reindex) {
				long start = System.currentTimeMillis();
				persisted = index.persist(persistPath);
				if (persisted) {
					log.info("BLC:: Done persisting weak index - time(ms)=" + (System.currentTimeMillis() - start) + ", index.size=" + index.size() + ", persistPath=" + persistPath + ", " + BlockLookupCache.this);
				}
			}
			clear();
		}

		private void clear() {
			if (index != null) {
				index.clear();
			}
			index = null;
			reindex = true;
		}

		private final WeakIndex getIndex() throws IOException {
			buildIndex();
			return index;
		}

		private void addToIndex(long blockNumber, int sourceWeakChecksum, int blockSize,
				MD5Value sourceStrongChecksum) {
			if (reindex) {
				// we don't add to the index because it'll be rebuilt from the sbmf.
				persisted = false;
				return;
			}
			index.index(sourceWeakChecksum, blockNumber, blockSize, sourceStrongChecksum);
		}

		/** We do a weak test only */
		private final boolean containsWeak(int weakChecksum, int blockSize) throws IOException {
			buildIndex();
			return index.containsWeak(weakChecksum, blockSize);
		}

		private final Object getValues(int weakChecksum) throws IOException {
			buildIndex();
			return index.getValues(weakChecksum);
		}

		/**
		 * Initial capacity is numRecords capped at weakMaxStartCapacity, with a floor of 100000.
		 * For example 40,000 records gives 100000 and 5,000,000 records gives 2,500,000.
		 */
		private final void buildIndex() throws IOException {
			if (reindex) {
				// re-index, start fresh
				try {
					long numRecords = sbmf.getNumRecords();
					Stopwatch st = new Stopwatch();

					int defaultCap = 100000;
					long maxStartCap = Math.min(numRecords, Defaults.weakMaxStartCapacity);
					int initCap = (int)(maxStartCap > defaultCap ? maxStartCap : defaultCap);
					if (initCap < 0) {
						initCap = defaultCap; // safety
					}

					log.info("BLC:: Start building weak index..."
						+ "numRecords=" + numRecords
						+ ", persisted=" + persisted
						+ ", loadFactor=" + loadFactor
						+ ", maxStartCap=" + maxStartCap
						+ ", initCap=" + initCap
						+ ", " + BlockLookupCache.this);

					WeakIndex indexPair = new WeakIndex(initCap, loadFactor);
					index = indexPair;
					// if persisted but no recs (empty.bmf) then don't load
					boolean loaded = false;
					// persisted is cleared after one load attempt so that any later rebuild scans
					// the manifest instead.
					if (numRecords > 0L && persisted) {
						log.info("BLC:: Loading weak index from PERSIST file. " + BlockLookupCache.this);
						loaded = indexPair.load(persistPath);
						if (indexPair.size() == 0) {
							loaded = false; // safety: persisted index is empty but sizes say not to be, so rebuild
						}
						persisted = false;
					}
					if(!loaded) {
						log.info("BLC:: Building weak index from BMF file. " + BlockLookupCache.this);
						// Scans every record in order, skipping removed blocks.
						for (long recordNum=0L; recordNum<numRecords; recordNum++) {
							SourceBlock block = sbmf.getSourceBlockForRecordNum(recordNum);
							if (!block.isRemoved()) {
								indexPair.index(block.getSourceWeakChecksum(), block.getBlockNumber(), block.getSourceLength(), block.getSourceStrongChecksum());
							}
						}
					}
					// Set only after a successful load or full scan, so a failed build is retried
					// on the next call.
					reindex = false;
					log.info("BLC:: Done building weak index! time(ms)=" + st.stop() + ", index size=" + indexPair.size() + ", " + BlockLookupCache.this);
				} catch (IOException e) {
					// Resets to an unbuilt state so a partial index is never used.
					clear(); // safety
					throw e;
				} catch (Exception e) {
					clear(); // safety
					throw new DebugRuntimeException("Unexpected Exception building BlockLookupCache! " + this + ", " + e, e);
				}
			} else {
				if (index == null) {
					index = new WeakIndex(0, loadFactor);
				}
			}
		}


		@Override
		public String toString() {
			return "WeakCache [index=" + index + ", persistPath=" + persistPath + ", persisted=" + persisted + ", reindex=" + reindex + "]";
		}			
	}

	/**
	 * Stores each block as a compact byte array keyed by block number. threshold is loadFactor
	 * times maxEntries, for example 0.80 * 30000 = 24000.
	 */
	private static final class StrongCache {
		private final float loadFactor;
		private final int maxEntries;
		private final int threshold;
		private TLongObjectHashMap<byte[]> cache;

		public StrongCache(float loadFactor, int maxEntries) {
			this.loadFactor = loadFactor;
			this.maxEntries = maxEntries;
			this.threshold = (int)(loadFactor * maxEntries);
		}

		private void initCache() {
			if (cache == null) {
				// Extra room of 500 entries over maxEntries gives headroom above the shrink
				// trigger.
				this.cache = new TLongObjectHashMap<byte[]>(maxEntries+500, loadFactor);
			}
		}

		private void initSeeding(int numToLoad) {
			initCache();

			// if more blocks are to be seeded than the threshold, clear the cache completely
			if (numToLoad > this.threshold) {
				cache.clear();
			} else {
				// shrink if necess, to get remaining space
				this.checkCapacity();
			}
		}

		/**
		 * Runs only once the size exceeds maxEntries. retainEntries keeps an entry when count++ >
		 * numToRemove, so the first numToRemove + 1 entries visited are dropped. For example, size
		 * 30001 with threshold 24000 gives numToRemove 6001 and leaves 23999 entries.
		 */
		private void checkCapacity() {
			if (cache.size() > maxEntries) {
				final int numToRemove = cache.size() - threshold;
				if (log.isTraceEnabled()) {
					log.trace("BLC:: Shrinking strong block cache - size=" + cache.size() + ", numToRemove=" + numToRemove + ", THRESHOLD=" + threshold);
				}
				cache.retainEntries(new TLongObjectProcedure<byte[]>() { // removes the first X entries
					private int count;
					@Override
					public boolean execute(long key, byte[] value) {
						return count++ > numToRemove;
					}});
				if (log.isTraceEnabled()) {
					log.trace("BLC:: Done shrinking strong block cache - size=" + cache.size());
				}
			}
		}

		private ExistingBlock addToCache(long blockNumber, int blockSize, MD5Value strongChecksum) {
			initCache();
			// Checked before the put, so the map can hold maxEntries + 1 entries until the next
			// add shrinks it.
			checkCapacity();
			// The caller gets this object, while the map keeps only its serialized bytes.
			ExistingBlock block = new ExistingBlock(blockNumber, blockSize, strongChecksum);
			cache.put(blockNumber, block.getCacheBytes());
			return block;
		}

		private ExistingBlock get(long blockNumber) {
			initCache();
			byte[] bytes = cache.get(blockNumber);
			// A new ExistingBlock is decoded from the stored bytes on every hit.
			return bytes != null ? new ExistingBlock(blockNumber, bytes) : null;
		}

		private void clear() {
			// The map is recreated lazily by initCache on next use.
			cache = null;
		}

		@Override
		public String toString() {
			TLongObjectHashMap<byte[]> ref = cache;
			return "StrongCache [cache.size()=" + (ref != null ? ref.size() : "null") + "]";
		}
	}

	public static final class ExistingBlock {
		public final long blockNumber;
		public final int blockSize;
		public final MD5Value strongChecksum;

		public ExistingBlock(long blockNumber, int blockSize, MD5Value strongChecksum) {
			this.blockNumber = blockNumber;
			this.blockSize = blockSize;
			this.strongChecksum = strongChecksum;
		}

		/**
		 * Reads the layout written by getCacheBytes: a 4-byte big-endian length followed by 16 MD5
		 * bytes.
		 */
		public ExistingBlock(long blockNumber, byte[] cacheBytes) {
			this.blockNumber = blockNumber;
			ByteBuffer bb = ByteBuffer.wrap(cacheBytes);
			this.blockSize = bb.getInt();
			byte[] md5Tmp = new byte[16];
			bb.get(md5Tmp);
			this.strongChecksum = new MD5Value(md5Tmp);
		}

		private byte[] getCacheBytes() {
			// 20 bytes in all; strongChecksum.array() must be 16 bytes to fit and to match the
			// reader.
			ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE/8 + 16);
			bb.putInt(this.blockSize);
			bb.put(this.strongChecksum.array());
			return bb.array();
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append("ExistingBlock[");
			buffer.append("blockNumber = ").append( this.blockNumber );
			buffer.append(", blockSize = ").append( this.blockSize );
			buffer.append(", strongChecksum = ").append( this.strongChecksum );
			buffer.append("]");
			return buffer.toString();
		}
	}

	@Override
	public String toString() {
		// Combines the weak and strong cache descriptions for the log lines above.
		StringBuilder buffer = new StringBuilder();
		buffer.append("BlockLookupCache[");
		buffer.append(this.weakCache);
		buffer.append(this.strongCache);				
		buffer.append("]");
		return buffer.toString();
	}

}
