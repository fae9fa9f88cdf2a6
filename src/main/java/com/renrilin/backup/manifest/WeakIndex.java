/*
 * Maps a block's weak checksum to packed long values, each holding the block number in the high
 * bits and 16 check bits from the block size and the first byte of its strong checksum. index
 * builds the map, getValues and getBlockNumberFromValue let a caller test a weak hit against a
 * candidate block, and containsWeak tests a hit by size alone. persist and load save and restore
 * the map as a flat file of 12-byte records. Public methods synchronize on the instance, and the
 * private add runs only under those locks.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LongArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The blocks of an archive by weak (rolling) checksum. Each value packs the block number with one
 * byte of its size and one byte of its strong checksum, so most weak hits that can't match are
 * ruled out without reading the block manifest. A weak checksum shared by several blocks holds a
 * LongArray of values, else a Long.
 */
public class WeakIndex {

    private static final Logger log = LoggerFactory.getLogger(WeakIndex.class.getName());

    /**
     * The low 16 bits of a value: 8 size bits above 8 strong-checksum bits, with the block number
     * above both.
     */
    private static final int CHECK_BITS = 16;

    private final Map<Integer, Object> index;

    public WeakIndex(int initialCapacity, float loadFactor) {
        // The capacity is raised to at least 16 whatever is passed; the load factor is used as
        // given.
        this.index = new HashMap<Integer, Object>(Math.max(initialCapacity, 16), loadFactor);
    }

    private static int sizeBits(int blockSize) {
        // XOR-folds the four bytes of the size into one; e.g. 4096 (0x1000) folds to 0x10.
        // Different sizes can fold to the same byte.
        return (blockSize ^ (blockSize >>> 8) ^ (blockSize >>> 16) ^ (blockSize >>> 24)) & 0xFF;
    }

    private static long toValue(long blockNumber, int blockSize, MD5Value strongChecksum) {
        // Example: block 3, size 4096 and a strong checksum starting with 0xAB give (3 << 16) |
        // 0x1000 | 0xAB = 0x310AB. Block numbers must be non-negative and below 2^48 to come back
        // unchanged, since the shift drops their top 16 bits.
        return (blockNumber << CHECK_BITS) | (sizeBits(blockSize) << 8) | (strongChecksum.array()[0] & 0xFF);
    }

    /**
     * @return the block number in the value when its size and strong checksum bits match, else -1
     */
    public static long getBlockNumberFromValue(long value, int blockSize, MD5Value strongChecksum) {
        long check = (sizeBits(blockSize) << 8) | (strongChecksum.array()[0] & 0xFF);
        // Only the low 16 bits are compared, so a match rules out nothing beyond the size byte and
        // the first checksum byte; two different blocks can agree on both.
        if ((value & ((1L << CHECK_BITS) - 1)) != check) {
            return -1L;
        }
        // The unsigned shift gives back the block number, e.g. 0x310AB yields 3.
        return value >>> CHECK_BITS;
    }

    public synchronized void index(int weakChecksum, long blockNumber, int blockSize, MD5Value strongChecksum) {
        add(weakChecksum, toValue(blockNumber, blockSize, strongChecksum));
    }

    private void add(int weakChecksum, long value) {
        Integer key = Integer.valueOf(weakChecksum);
        Object existing = index.get(key);
        // The first value for a checksum is stored as a bare Long; a second, different value turns
        // the entry into a LongArray holding both.
        if (existing == null) {
            index.put(key, Long.valueOf(value));
        } else if (existing instanceof Long) {
            // An identical value is dropped only while the key holds a single Long; once a
            // LongArray is there, values are appended without a duplicate check.
            if (((Long) existing).longValue() != value) {
                LongArray values = new LongArray();
                values.add(((Long) existing).longValue());
                values.add(value);
                index.put(key, values);
            }
        } else {
            ((LongArray) existing).add(value);
        }
    }

    /** @return a Long, a LongArray, or null */
    public synchronized Object getValues(int weakChecksum) {
        return index.get(Integer.valueOf(weakChecksum));
    }

    public synchronized boolean containsWeak(int weakChecksum, int blockSize) {
        Object values = index.get(Integer.valueOf(weakChecksum));
        if (values == null) {
            return false;
        }
        // Turns either stored form into an array so one loop serves both.
        long[] all = values instanceof Long ? new long[] { ((Long) values).longValue() } : ((LongArray) values).values();
        for (long value : all) {
            // Tests only the size byte (bits 8 to 15), not the checksum byte, so true means only
            // that some block with this weak checksum may have this size.
            if (((value >>> 8) & 0xFF) == sizeBits(blockSize)) {
                return true;
            }
        }
        return false;
    }

    public synchronized int size() {
        return index.size();
    }

    public synchronized void clear() {
        index.clear();
    }

    /**
     * Writes the index to the file: pairs of weak checksum and value.
     */
    public synchronized boolean persist(String path) {
        // Each value becomes a 12-byte record, the 4-byte weak checksum followed by the 8-byte
        // value, so a key holding several values is written once per value. An existing file at
        // path is overwritten.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
            for (Map.Entry<Integer, Object> e : index.entrySet()) {
                Object values = e.getValue();
                long[] all = values instanceof Long ? new long[] { ((Long) values).longValue() } : ((LongArray) values).values();
                for (long value : all) {
                    out.writeInt(e.getKey().intValue());
                    out.writeLong(value);
                }
            }
            return true;
        } catch (Exception e) {
            log.warn("Unable to persist weak index! path=" + path + ", " + e);
            // The stream is already closed when the catch runs, so the partial file can be removed
            // and a later load returns false instead of reading a truncated index.
            new File(path).delete();
            return false;
        }
    }

    public synchronized boolean load(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The record count comes from the file size; trailing bytes short of a full 12-byte
            // record are ignored.
            long numEntries = file.length() / 12;
            for (long i = 0; i < numEntries; i++) {
                // Records go through add, so the Long and LongArray forms are rebuilt; entries
                // already in the map are kept and merged with the loaded ones.
                add(in.readInt(), in.readLong());
            }
            return true;
        } catch (Exception e) {
            log.warn("Unable to load weak index! path=" + path + ", " + e);
            // A failure clears the whole map, including what it held before the load, so no partly
            // loaded index remains.
            index.clear();
            return false;
        }
    }

    @Override
    public synchronized String toString() {
        return "WeakIndex[size=" + index.size() + "]";
    }
}
