// Stands in for the BplusJ library's BplusTreeLong: an on-disk B+ tree that maps keys of at most
// keyLength bytes to long values in the file the caller opens. The tree itself is H2's MVStore,
// kept in that same file: changes last from one commit() to the next, abort() drops the ones since.
package net.sourceforge.BplusJ.BplusJ;

import com.renrilin.utils.ByteArray;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.WriteBuffer;
import org.h2.mvstore.type.BasicDataType;
import org.h2.mvstore.type.ByteArrayDataType;
import org.h2.mvstore.type.LongDataType;
import org.h2.store.fs.FilePath;
import org.h2.store.fs.FilePathWrapper;

public class BplusTreeLong {

	/** A file no longer than this holds no tree yet. */
	public static final byte[] HEADERPREFIX = { 'H', ':', '2' };

	private final MVStore store;
	private final MVMap<byte[], Long> map;
	private final int keyLength;

	private BplusTreeLong(RandomAccessFile raf, Integer newKeyLength) throws BufferFileException {
		try {
			store = new MVStore.Builder().fileName(ChannelPath.register(raf.getChannel())).autoCommitDisabled().open();
		} catch (RuntimeException e) {
			throw new BufferFileException("Cannot open tree file: " + e, e);
		}
		try {
			MVMap<String, String> meta = store.openMap("header");
			if (newKeyLength != null) {
				meta.put("keyLength", newKeyLength.toString());
				store.commit();
			}
			keyLength = Integer.parseInt(meta.get("keyLength"));
			map = store.openMap("tree", new MVMap.Builder<byte[], Long>().keyType(KeyType.INSTANCE).valueType(LongDataType.INSTANCE));
		} catch (RuntimeException e) {
			store.closeImmediately();
			throw e;
		}
	}

	public static BplusTreeLong setupFromExistingStream(RandomAccessFile raf) throws BplusTreeException, BufferFileException {
		try {
			return new BplusTreeLong(raf, null);
		} catch (RuntimeException e) {
			throw new BplusTreeException("No tree in file: " + e, e);
		}
	}

	/** nodeSize is BplusJ's fan-out; MVStore sizes its own pages. */
	public static BplusTreeLong initializeInStream(RandomAccessFile raf, int keyLength, int nodeSize) throws BufferFileException {
		return new BplusTreeLong(raf, keyLength);
	}

	/** limit is in tree nodes; the store's cache is set in megabytes, one per hundred nodes. */
	public void setFootPrintLimit(int limit) {
		store.setCacheSize(Math.max(1, limit / 100));
	}

	public boolean isOpen() {
		return !store.isClosed();
	}

	public void set(ByteArray key, long value) throws BplusTreeException {
		if (key.length() > keyLength) {
			throw new BplusTreeBadKeyValue("Key of " + key.length() + " bytes is longer than " + keyLength);
		}
		call(() -> map.put(key.array().clone(), value));
	}

	public long get(ByteArray key) throws BplusTreeException {
		Long value = call(() -> map.get(key.array()));
		if (value == null) {
			throw new BplusTreeKeyMissing("Key not found");
		}
		return value;
	}

	public boolean containsKey(ByteArray key) throws BplusTreeException {
		return call(() -> map.containsKey(key.array()));
	}

	public void removeKey(ByteArray key) throws BplusTreeException {
		if (call(() -> map.remove(key.array())) == null) {
			throw new BplusTreeKeyMissing("Key not found");
		}
	}

	public ByteArray firstKey() throws BplusTreeException {
		return toKey(call(map::firstKey));
	}

	public ByteArray nextKey(ByteArray afterThisKey) throws BplusTreeException {
		return toKey(call(() -> map.higherKey(afterThisKey.array())));
	}

	public void commit() throws BplusTreeException {
		call(store::commit);
	}

	public void abort() throws BplusTreeException {
		call(() -> {
			store.rollback();
			return null;
		});
	}

	/** Reads every key and value; a page that can't be read is reported as a tree fault. */
	public void recover(boolean correctErrors) throws BplusTreeException {
		call(() -> {
			for (Iterator<byte[]> i = map.keyIterator(null); i.hasNext();) {
				map.get(i.next());
			}
			return null;
		});
	}

	public void shutdown() throws BplusTreeException {
		call(() -> {
			store.close();
			return null;
		});
	}

	private static ByteArray toKey(byte[] bytes) {
		return bytes != null ? new ByteArray(bytes) : null;
	}

	private interface StoreCall<T> {
		T run();
	}

	private static <T> T call(StoreCall<T> c) throws BplusTreeException {
		try {
			return c.run();
		} catch (RuntimeException e) {
			throw new BplusTreeException("Tree fault: " + e, e);
		}
	}

	/** Keys order by length, then by signed byte, the order of ByteArray.compareTo. */
	static final class KeyType extends BasicDataType<byte[]> {
		static final KeyType INSTANCE = new KeyType();

		@Override
		public int compare(byte[] a, byte[] b) {
			return ByteArray.compare(a, b);
		}

		@Override
		public int getMemory(byte[] obj) {
			return ByteArrayDataType.INSTANCE.getMemory(obj);
		}

		@Override
		public void write(WriteBuffer buff, byte[] obj) {
			ByteArrayDataType.INSTANCE.write(buff, obj);
		}

		@Override
		public byte[] read(ByteBuffer buff) {
			return ByteArrayDataType.INSTANCE.read(buff);
		}

		@Override
		public byte[][] createStorage(int size) {
			return new byte[size][];
		}
	}

	/**
	 * Lets MVStore open the caller's already open file: the name "bplusj:<id>" stands for the
	 * channel that register handed that id.
	 */
	public static final class ChannelPath extends FilePathWrapper {
		private static final Map<String, FileChannel> CHANNELS = new ConcurrentHashMap<>();
		private static final AtomicLong NEXT = new AtomicLong();

		static {
			FilePath.register(new ChannelPath());
		}

		static String register(FileChannel channel) {
			String id = "bplusj-channel-" + NEXT.incrementAndGet();
			CHANNELS.put(id, channel);
			return "bplusj:" + id;
		}

		@Override
		public String getScheme() {
			return "bplusj";
		}

		@Override
		public FileChannel open(String mode) throws IOException {
			FileChannel channel = CHANNELS.remove(name.substring(getScheme().length() + 1));
			if (channel == null) {
				throw new IOException("No open file for " + name);
			}
			return channel;
		}
	}
}
