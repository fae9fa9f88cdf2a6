/*
 * Gives random-access byte reads and writes on one file through a FileChannel, using either
 * memory-mapped segments or plain channel I/O. open() recovers from leftover .bak and .tmp
 * siblings, opens the channel, tries a lock and builds a VirtualMap. Every read and write then
 * goes through checkMap() to that map. dataSize tracks the logical end of the data, which mapping
 * can leave shorter than the file, and close() truncates the file back to it. open, close, force,
 * truncate(long), clear and the read and write methods synchronize on the instance.
 */
package com.renrilin.io;

import java.lang.Byte;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

public class MappedDataFile extends ADataFile implements IDataFile {
    private static final Logger log = LoggerFactory.getLogger(MappedDataFile.class.getName());
    private static final String TMP = ".tmp";
    private static final String BAK = ".bak";
    /**
     * Widths in bytes of the primitives (1, 2, 4 and 8). Each one reserves that many bytes in
     * getMapAndSetPosition or sizes a Direct scratch buffer.
     */
    private static final int BYTE_SIZE = Byte.SIZE / Byte.SIZE;
    private static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;
    private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
    private static final int LONG_SIZE = Long.SIZE / Byte.SIZE;
    /**
     * NO_MEM_MAP marks mapping as disabled. The default minimum equals it, so a new instance uses
     * Direct I/O until setMinimumMapSize is given a non-negative size.
     */
    private static final int NO_MEM_MAP = -1;
    private static final long MINIMUM_MAP_SIZE = -1;// default off
    /**
     * Each mapped segment spans at most 1 GiB, so a position splits into a segment number and an
     * int offset within that segment.
     */
    private static final int MAXIMUM_MAP_SIZE = 1024 * 1024 * 1024;
    /**
     * Extra room mapped past dataSize when the maps are built, 1 MiB by default, so small appends
     * do not force a rebuild.
     */
    private static final int DEFAULT_MAP_SIZE = 1024 * 1024;
    private final File path;
    private FileChannel fileChannel;
    private FileLock fileLock;
    private VirtualMap map;
    private long minimumMapSize = MINIMUM_MAP_SIZE;
    private int maximumMapSize = MAXIMUM_MAP_SIZE;
    private int defaultMapSize = DEFAULT_MAP_SIZE;
    private boolean alwaysForce = false;
    /**
     * Logical end of the data. It is the file's size at open or after truncate, and writes past it
     * raise it. Mapping can make the file longer, and close truncates back to this value.
     */
    private long dataSize;
    /**
     * Set by close, so isOpen reports false even while the channel is still being shut down.
     */
    private boolean closed;

    public MappedDataFile(String path) {
        this.path = new File(path);
    }

    /**
     * Throws whenever isOpen() is false: before open, after close, or once the channel has been
     * closed.
     */
    public final void checkOpen() throws DataFileClosedException {
        if (!isOpen())
            throw new DataFileClosedException("Date file is closed! " + this);
    }

    public File getPath() {
        return path;
    }

    @Override
    public boolean exists() {
        return getPath().exists();
    }

    @Override
    public long length() {
        return getPath().length();
    }

    @Override
    public boolean canWrite() {
        return getPath().canWrite();
    }

    @Override
    public boolean isMappingEnabled() {
        // if min map size is turned off then mapping is disabled
        return minimumMapSize != NO_MEM_MAP;
    }

    /**
     * open() deletes the main file when this sibling exists.
     */
    @Override
    public String getTmpPath() {
        return path + TMP;
    }

    /**
     * open() replaces the main file with this sibling when it exists.
     */
    @Override
    public String getBakPath() {
        return path + BAK;
    }

    @Override
    public void setDefaultMapSize(int defaultMapSize) {
        if (defaultMapSize < 0) {
            throw new RuntimeException("Invalid default map size - defaultMapSize=" + defaultMapSize);
        }
        this.defaultMapSize = defaultMapSize;
    }

    @Override
    public void setMinimumMapSize(long minimumMapSize) {
        if (minimumMapSize < 0) {
            throw new RuntimeException("Invalid minimum map size - minimumMapSize=" + minimumMapSize);
        }
        this.minimumMapSize = minimumMapSize;
    }

    /**
     * Segment size for Mapped. Mapped copies it when it is built, so a change applies from the
     * next mapFile.
     */
    @Override
    public void setMaximumMapSize(int maximumMapSize) {
        if (maximumMapSize < 0 || maximumMapSize > Integer.MAX_VALUE) {
            throw new RuntimeException("Invalid maximum map size - maximumMapSize=" + maximumMapSize);
        }
        this.maximumMapSize = maximumMapSize;
    }

    /**
     * When true, every write is followed by force(), which flushes the mapped segments or the
     * channel.
     */
    public void setAlwaysForce(boolean alwaysForce) {
        this.alwaysForce = alwaysForce;
    }

    /**
     * Does nothing when already open. Otherwise it recovers leftovers, opens the file read-write
     * (creating it if absent), records its size as dataSize, tries an exclusive lock and picks the
     * map strategy. A refused or failed lock is only traced, so open still succeeds without a
     * lock; isLocked() tells which case happened.
     */
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        if (!isOpen()) {
            File file = path;
            // A leftover .bak takes the place of the main file. If the rename fails, the .bak is
            // kept and open fails.
            File bakFile = new File(getPath() + BAK);
            if (bakFile.exists()) {
                file.delete();
                if (!bakFile.renameTo(file)) {
                    log.warn("Failed to rename bak file to file=" + file);
                    throw new IOException("Failed to rename bak file to file=" + file);
                }
            }
            // A leftover .tmp causes the main file to be deleted, so the channel below starts on a
            // newly created empty file. The .tmp itself stays in place.
            File tmpFile = new File(getPath() + TMP);
            if (tmpFile.exists()) {
                file.delete();
            }
            fileChannel = new RandomAccessFile(path, "rw").getChannel();
            dataSize = fileChannel.size();
            try {
                fileLock = fileChannel.tryLock();
            } catch (Throwable e) {
                log.trace("DataFile.tryLock() exception=" + e);
            }
            if (fileLock == null) {
                log.trace("Failed to get a lock on the file! - path=" + path);
            }
            mapFile();
            if (log.isTraceEnabled())
                log.trace("OPENED::: " + this);
            // Cleared only after mapping succeeds, which lets a closed instance be opened again.
            closed = false;
        }
        return this;
    }

    /**
     * True only while a lock from open() is held and still valid.
     */
    public final boolean isLocked() {
        return fileLock != null && fileLock.isValid();
    }

    /**
     * Sets closed first, then truncates the file back to dataSize while unmapped, because Mapped
     * may have grown it by the mapped room. After that it releases the maps, the lock and the
     * channel. Each step logs its own failure and the next step still runs. The finally block
     * leaves the instance closed with a null channel either way.
     */
    public synchronized void close() {
        if (isOpen()) {
            try {
                closed = true;
                if (isMemoryMapped()) {
                    try {
                        truncate(dataSize, false);// only works if map is gone
                    } catch (IOException e) {
                        log.warn("Exception truncating during close - " + this, e);
                    }
                }
                try {// try to force out what is written to the FileChannel
                    unmapFile();
                } catch (Throwable e) {
                    log.warn("Exception unmapping during close - " + this + ", e=" + e, e);
                }
                if (fileLock != null && fileLock.isValid()) {
                    try {
                        fileLock.release();
                        fileLock = null;
                    } catch (Throwable e) {
                        log.warn("Exception releasing file lock during close - " + this + ", e=" + e, e);
                    }
                }
                if (fileChannel != null) {
                    try {// tell it to flush what is in the JVM cache
                        fileChannel.force(false);
                    } catch (Throwable e) {
                        log.warn("Exception forcing write during close - " + this + ", e=" + e, e);
                    }
                    fileChannel.close();
                }
            } catch (Throwable e) {
                log.warn("Exception closing dataFile=" + this + ", e=" + e, e);
            } finally {
                closed = true;
                fileChannel = null;
                if (log.isTraceEnabled())
                    log.trace("CLOSED::: " + this);
            }
        }
    }

    /**
     * Needs both the closed flag clear and a live channel, so a channel closed elsewhere also
     * counts as closed.
     */
    @Override
    public boolean isOpen() {
        return !closed && (fileChannel != null && fileChannel.isOpen());
    }

    /**
     * Flushes the mapped segments with MappedByteBuffer.force, or for Direct the channel's content
     * without metadata. Does nothing when no map exists.
     */
    public synchronized void force() throws IOException {
        if (map != null) {
            if (isMemoryMapped()) {
                ((Mapped) map).forceMaps();
            } else {
                fileChannel.force(false);
            }
        }
    }

    /**
     * Drops the current strategy; Mapped segments are forced first. The buffers stay mapped until
     * they are garbage collected, which is why truncate retries after a gc.
     */
    private void unmapFile() throws IOException {
        if (map != null) {
            if (isMemoryMapped()) {
                ((Mapped) map).releaseMaps();
                map = null;
            } else {
                map = null;
            }
        }
    }

    private boolean isMemoryMapped() {
        return map != null && map instanceof Mapped;
    }

    /**
     * Called after a write pushes dataSize past minimumMapSize, so Direct is replaced by Mapped.
     */
    private void remapFile() throws IOException {
        unmapFile();
        mapFile();
    }

    /**
     * Chooses the strategy from dataSize at the time of the call. Mapped maps dataSize plus
     * defaultMapSize bytes right away, and a READ_WRITE mapping extends the file to that length.
     */
    private void mapFile() throws IOException {
        if (dataSize >= minimumMapSize && minimumMapSize != NO_MEM_MAP) {
            // if the file is at least the minimum map size and mapping is enabled then map the file
            map = new Mapped(defaultMapSize, maximumMapSize);
        } else {
            // if the file is smaller than the minimum map size or mapping is disabled then use direct to IO
            map = new Direct();
        }
    }

    /**
     * Rebuilds a missing map while open, so reads and writes still work after unmapFile. A closed
     * instance gets an IOException.
     */
    private void checkMap() throws IOException {
        if (map == null) {
            if (isOpen()) {
                mapFile();
            } else {
                throw new IOException("Date file is closed! " + this);
            }
        }
    }

    /**
     * Re-maps after truncating, so the instance stays usable.
     */
    public synchronized void truncate(long size) throws IOException {
        truncate(size, true);
    }

    /**
     * Empties the file, which resets dataSize to 0.
     */
    public synchronized void clear() throws IOException {
        truncate(0, true);
    }

    /**
     * Closes first so the channel and lock are released before the delete; returns File.delete's
     * result.
     */
    public boolean delete() {
        close();
        // attempt to delete the file
        return path.delete();
    }

    /**
     * Unmaps first, because truncating a file with live mappings can fail. If truncation fails
     * while maps were in use, it requests a gc, waits 500 ms and tries once more, and a second
     * failure propagates. Failures under Direct rethrow at once. dataSize is then re-read from the
     * channel, so truncating 100 bytes of data to 200 leaves dataSize at 100.
     */
    protected void truncate(long size, boolean mapFile) throws IOException {
        // unmap the file before truncating to remove anything that should not exist anymore
        boolean memMapped = isMemoryMapped();
        unmapFile();
        try {
            fileChannel.truncate(size);
        } catch (IOException e) {
            if (!memMapped)
                throw e;
            try {
                log.trace("Problem truncating, gc and sleep..." + this);
                System.gc();// hope that the garbage collector clears the mapped buffer
                Thread.sleep(500);
            } catch (InterruptedException e2) {
                // Clears the interrupt status and goes on to the retry.
                Thread.interrupted();
            }
            if (fileChannel.isOpen()) {
                fileChannel.truncate(size);
            } else {
                log.warn("File channel is ALREADY closed while attempting to truncate! " + this);
            }
        }
        // track the size in case it needs to be mapped down below
        dataSize = fileChannel.size();
        // must re-map the file since it has been truncated
        if (mapFile) {
            mapFile();
        }
    }

    public final long getDataSize() {
        return dataSize;
    }

    /**
     * Writes all remaining bytes of src at position, which may lie past dataSize; dataSize rises
     * to the end of the write. Example: dataSize 100 and 10 bytes written at 200 give dataSize
     * 210. Once Direct's dataSize passes an enabled minimumMapSize, the map is rebuilt as Mapped.
     */
    public synchronized void write(ByteBuffer src, long position) throws IOException {
        checkMap();
        // Counted before put, because put advances src's position.
        int bytesWritten = src.remaining();
        if (map != null) {
            map.put(src, position);
            if (alwaysForce) {
                force();
            }
            long endOfWrite = position + bytesWritten;
            if (endOfWrite > dataSize) {
                dataSize = endOfWrite;
            }
            // in case we need to map the file now
            if (map instanceof Direct && dataSize > minimumMapSize && minimumMapSize != NO_MEM_MAP) {
                // re-map the file into a mapped buffer
                remapFile();
            }

        } else {
            String msg = "Internal map is null! Not writing! - this=" + this;
            log.warn(msg);
            throw new IOException(msg);
        }
    }

	/**
	 * Appends at dataSize, the logical end, not at the file length, which mapping may have
	 * extended.
	 */
	public synchronized void write(ByteBuffer src) throws IOException {
		write(src, dataSize);
	}

    /**
     * Returns a new array of exactly size bytes read from position.
     */
    public synchronized byte[] getBytes(int size, long position) throws IOException {
        byte buf[] = new byte[size];
        get(buf, position);
        return buf;
    }

    public synchronized void get(byte dst[], long position) throws IOException {
        checkMap();
        map.get(dst, position);
    }

    public synchronized void get(ByteBuffer dst, long position) throws IOException {
        checkMap();
        map.get(dst, position);
    }

    public synchronized byte get(long position) throws IOException {
        checkMap();
        return map.get(position);
    }

    public synchronized short getShort(long position) throws IOException {
        checkMap();
        return map.getShort(position);
    }

    public synchronized int getInt(long position) throws IOException {
        checkMap();
        return map.getInt(position);
    }

    public synchronized long getLong(long position) throws IOException {
        checkMap();
        return map.getLong(position);
    }

    /**
     * Copies bytes 0 to dataSize into a new heap buffer. Data over 25 MiB (26,214,400 bytes) is
     * refused with an IOException.
     */
    @Override
    public synchronized byte[] getContents() throws IOException {
        if (dataSize <= 25 * 1024 * 1024) {
            ByteBuffer buf = ByteBuffer.allocate((int) dataSize);
            get(buf, 0L);
            return buf.array();
        } else {
            throw new IOException("Request for contents of DataFile that is too large! - " + this);
        }
    }

    /**
     * Mapped sends every mapped segment in full, which can include the growth room past dataSize.
     * Direct sends length() bytes.
     */
    @Override
    public synchronized void transferTo(WritableByteChannel target) throws IOException {
        checkMap();
        map.transferTo(target);
    }

    /**
     * Covers the file with consecutive READ_WRITE segments. Segment i starts at i *
     * maximumMapSize, every segment but the last is maximumMapSize long, and the last ends at
     * dataSize plus growth. Each access sets one segment's position and uses its relative get or
     * put, so calls must not interleave; the enclosing synchronized methods ensure that.
     */
    private class Mapped implements VirtualMap {
        /**
         * Sum of st.stop() results across segment lookups; it appears only in toString.
         */
        private long timeInGetMap;
        private final Stopwatch st = new Stopwatch();
        private final int defaultMapSize;
        private final int maximumMapSize;
        private int numMaps;
        private MappedByteBuffer[] maps;
        /**
         * Keeps the latest boundary-spanning map referenced until the next one replaces it or
         * releaseMaps clears it.
         */
        private MappedByteBuffer tempMap;

        public Mapped(int defaultMapSize, int maximumMapSize) throws IOException {
            this.defaultMapSize = defaultMapSize;
            this.maximumMapSize = maximumMapSize;
            buildMaps(this.defaultMapSize);
        }

        /**
         * growth is raised to at least defaultMapSize. Example with 1 GiB segments, a 1 MiB
         * default and dataSize 1.5 GiB: spaceNeeded is 1.5 GiB + 1 MiB, numMaps is 2, segment 0 is
         * 1 GiB at 0, and segment 1 is 0.5 GiB + 1 MiB at 1 GiB. When spaceNeeded is an exact
         * multiple of the segment size, the last segment is 0 bytes.
         */
        private void buildMaps(int growth) throws IOException {
            releaseMaps();// make sure to release the maps before starting
            growth = (growth > defaultMapSize) ? growth : defaultMapSize;
            long spaceNeeded = dataSize + growth;
            numMaps = (int) (spaceNeeded / maximumMapSize) + 1;
            maps = new MappedByteBuffer[numMaps];
            for (int i = 0; i < numMaps; i++) {
                long position = ((long) i * maximumMapSize);
                long size = (i == numMaps - 1) ? spaceNeeded - position : maximumMapSize;
                maps[i] = buildMap(position, size);
            }
        }

        private MappedByteBuffer buildMap(long pos, long size) throws IOException {
            return fileChannel.map(FileChannel.MapMode.READ_WRITE, pos, size);
        }

        private MappedByteBuffer buildTempMap(long pos, long size) throws IOException {
            tempMap = null;// make sure the old map is none
            tempMap = buildMap(pos, size);
            return tempMap;
        }

        /**
         * Forces each segment and drops the references. Force failures are ignored, so every
         * segment is still dropped.
         */
        void releaseMaps() throws IOException {
            tempMap = null;
            if (maps != null) {
                for (int i = 0; i < maps.length; i++) {
                    MappedByteBuffer map = maps[i];
                    try {
                        map.force();
                    } catch (Exception e) {
                        // nothing
                    }
                    maps[i] = null;// hope it will help GC
                }
                maps = null;
            }
        }

        void forceMaps() throws IOException {
            if (maps != null) {
                for (MappedByteBuffer map : maps) {
                    try {
                        map.force();
                    } catch (Exception e) {
                        // nothing
                    }
                }
            }
        }

        /**
         * Integer division: with 1 GiB segments, position 1 GiB + 5 falls in segment 1.
         */
        private int getMapNumber(long position) {
            return (int) (position / maximumMapSize);
        }

        /**
         * Returns a segment positioned at position. If the request ends past the last segment, the
         * maps are rebuilt with growth endOfRequest minus dataSize, so they end exactly at
         * endOfRequest, or at dataSize + defaultMapSize if that is further. Example: dataSize 1000
         * and an 8-byte write at 1000 + 2 MiB gives growth 2 MiB + 8.
         */
        private MappedByteBuffer getMapAndSetPosition(long position, int size) throws IOException {
            st.reset();
            long endOfRequest = position + size;
            if (endOfRequest > (long) (numMaps - 1) * maximumMapSize + maps[numMaps - 1].capacity()) {
                // grow the maps so they reach the end of this request
                buildMaps((int) (endOfRequest - dataSize));
            }
            // With one segment the offset is the position itself, so no division is needed.
            int mapNum = (numMaps == 1) ? 0 : getMapNumber(position);
            MappedByteBuffer map = maps[mapNum];
            if (map == null) {
                throw new IOException("DATAFILE ERROR: position=" + position + ",size=" + size + ", mapNum=" + mapNum + ": " + MappedDataFile.this);
            }
            // Fits an int because no segment exceeds maximumMapSize bytes.
            map.position((int) (numMaps == 1 ? position : (position - ((long) mapNum * maximumMapSize))));
            // The request crosses the segment end. The maps reach the end of the request (grown
            // above), so the following segments hold the overflow, and a temporary map spanning the
            // boundary serves this one call.
            if (size > map.remaining()) {
                // temporary "island map" to finish writing to the next map, can't map across maps
                map = buildTempMap(position, size);
            }
            timeInGetMap += st.stop();
            return map;
        }

        @Override
        public VirtualMap put(ByteBuffer src, long position) throws IOException {
            // put consumes all of src, and the lookup reserved src.remaining() bytes for it.
            getMapAndSetPosition(position, src.remaining()).put(src);
            return this;
        }

        @Override
        public VirtualMap get(byte dst[], long position) throws IOException {
            getMapAndSetPosition(position, dst.length).get(dst);
            return this;
        }

        /**
         * Fills the whole backing array regardless of dst's position and limit, then sets dst's
         * position to the array length. dst needs an accessible array, since array() is used.
         */
        @Override
        public VirtualMap get(ByteBuffer dst, long position) throws IOException {
            byte dstArray[] = dst.array();
            VirtualMap vm = get(dstArray, position);
            dst.position(dstArray.length);
            return vm;
        }

        @Override
        public byte get(long position) throws IOException {
            return getMapAndSetPosition(position, BYTE_SIZE).get();
        }

        @Override
        public short getShort(long position) throws IOException {
            return getMapAndSetPosition(position, SHORT_SIZE).getShort();
        }

        @Override
        public int getInt(long position) throws IOException {
            return getMapAndSetPosition(position, INT_SIZE).getInt();
        }

        @Override
        public long getLong(long position) throws IOException {
            return getMapAndSetPosition(position, LONG_SIZE).getLong();
        }

        /**
         * Rewinds each segment and keeps writing, because one write may take only part of a
         * segment.
         */
        @Override
        public void transferTo(WritableByteChannel target) throws IOException {
            for (MappedByteBuffer map : maps) {
                map.rewind();// be sure to start from the beginning
                do {
                    target.write(map);
                } while (map.hasRemaining());
            }
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Mapped[");
            buffer.append("numMaps = ").append(numMaps);
            buffer.append(", timeInGetMap = ").append(timeInGetMap);
            buffer.append(", maps = ").append(maps == null ? "null" : Arrays.asList(maps).toString());
            buffer.append("]");
            return buffer.toString();
        }

    }

    /**
     * Reads and writes through the channel at absolute offsets, leaving the channel's own position
     * alone. The scratch buffers are cleared, filled, flipped and decoded big-endian on every
     * call. A read near end of file that returns fewer bytes makes the decode throw
     * BufferUnderflowException.
     */
    private class Direct implements VirtualMap {
        private final ByteBuffer byteBuf = ByteBuffer.allocate(BYTE_SIZE);
        private final ByteBuffer shortBuf = ByteBuffer.allocate(SHORT_SIZE);
        private final ByteBuffer intBuf = ByteBuffer.allocate(INT_SIZE);
        private final ByteBuffer longBuf = ByteBuffer.allocate(LONG_SIZE);

        @Override
        public VirtualMap put(ByteBuffer src, long position) throws IOException {
            fileChannel.write(src, position);
            return this;
        }
        
        @Override
        public VirtualMap get(byte dst[], long position) throws IOException {
            return get(ByteBuffer.wrap(dst), position);
        }

        /**
         * A single channel read, which may fill dst only partly near end of file.
         */
        @Override
        public VirtualMap get(ByteBuffer dst, long position) throws IOException {
            fileChannel.read(dst, position);
            return this;
        }

        @Override
        public byte get(long position) throws IOException {
            byteBuf.clear();
            fileChannel.read(byteBuf, position);
            byteBuf.flip();// to read
            return byteBuf.get();
        }

        @Override
        public short getShort(long position) throws IOException {
            shortBuf.clear();
            fileChannel.read(shortBuf, position);
            shortBuf.flip();// to read
            return shortBuf.getShort();
        }

        @Override
        public int getInt(long position) throws IOException {
            intBuf.clear();
            fileChannel.read(intBuf, position);
            intBuf.flip();// to read
            return intBuf.getInt();
        }

        @Override
        public long getLong(long position) throws IOException {
            longBuf.clear();
            fileChannel.read(longBuf, position);
            longBuf.flip();// to read
            return longBuf.getLong();
        }

        /**
         * Loops because FileChannel.transferTo may send fewer bytes than asked; the total is the
         * file length at the start.
         */
        @Override
        public void transferTo(WritableByteChannel target) throws IOException {
            long size = length();
            long position = 0;
            while (position < size) {
                position += fileChannel.transferTo(position, size - position, target);
            }
        }
    }

    /**
     * Shared by both access strategies. Positions are absolute file offsets, and the ByteBuffer
     * methods advance the buffer's position.
     */
    private interface VirtualMap {
        public VirtualMap put(ByteBuffer src, long position) throws IOException;

        public VirtualMap get(byte dst[], long position) throws IOException;

        public VirtualMap get(ByteBuffer dst, long position) throws IOException;

        public byte get(long position) throws IOException;

        public short getShort(long position) throws IOException;

        public int getInt(long position) throws IOException;

        public long getLong(long position) throws IOException;

        public void transferTo(WritableByteChannel target) throws IOException;
    }

    /* CLOSE */
    public static void close(IDataFile dataFile) {
        // Null-tolerant close for any IDataFile.
        if (dataFile != null) {
            dataFile.close();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
        sb.append("path = ").append(path);
        sb.append(", dataSize = ").append(dataSize);
        // to help check this out since it will show up in the stack when an exception is thrown
        sb.append(", fileChannel.isOpen = ").append(fileChannel != null ? fileChannel.isOpen() + "" : "null");
        sb.append(", fileLock = ").append(fileLock);
        sb.append("]");
        return sb.toString();
    }
}
