/*
 * Gives read-write access to one file of fixed-width values through a RandomAccessFile and its
 * FileChannel, with an optional header of headerSize bytes at offset 0. open() acquires the
 * handle, records the current size in dataSize, tries a file lock and calls init(), which writes
 * an initial header into a file shorter than the header. Every read and write then addresses
 * absolute positions through getRaf(), which throws DataFileClosedException until open() has run
 * or after close(). Writes past the end raise dataSize, and append-style writes use it as the end
 * position. Subclasses hook in through getInitHeaderBytes(), fillHeader() and cleanup().
 */
package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.WritableByteChannel;

/**
 * This class provides a low-level interface for a file consisting of fixed-width values. It provides reading/writing
 * from and to the file and some very basic checking of the data.
 * <p/>
 * This class is designed to be the base for a structured data file interface. It should not be used for general file
 * I/O.
 */

public class DataFile extends ADataFile {

    private static final Logger log = LoggerFactory.getLogger(DataFile.class.getName());

    /** Temp buffers to help read/write primitives. **/
    private final ByteBuffer byteBuf = ByteBuffer.allocate(1);
    private final ByteBuffer shortBuf = ByteBuffer.allocate(2);
    private final ByteBuffer intBuf = ByteBuffer.allocate(4);
    private final ByteBuffer longBuf = ByteBuffer.allocate(8);
    private final ByteBuffer doubleBuf = ByteBuffer.allocate(8);

    /**
     * Staging buffer of exactly headerSize bytes, shared by readHeader(), saveHeader() and both
     * writeHeader() forms.
     */
    protected final ByteBuffer headerBuffer;
   
    private final File path;
    private RandomAccessFile raf;
    private FileLock fileLock;
    private final boolean forceWhenClosing;
    private boolean alwaysForce;

    /** Current size of the file data. */
    private long dataSize;

    /**
     * Starts true, so isOpen() is false until open() succeeds.
     */
    private boolean closed = true;

    protected final int headerSize;

    public DataFile(String path) {
        this(path, 0);
    }

    public DataFile(String path, int headerSize) {
        this.path = new File(path);
        this.headerSize = headerSize;
        this.headerBuffer = ByteBuffer.allocate(this.headerSize);
        // Read once per instance from a system property, defaulting to false; when set,
        // closeFile() flushes the channel before closing it.
        this.forceWhenClosing = SystemProperties.getOptionalBoolean("com.renrilin.io.forceFileChannelDuringClose", false);
    }

    /**
     * The size of the header, or 0 if there is none.
     * 
     * @return the header size
     */
    public final int getHeaderSize() {
        return headerSize;
    }

    public final File getPath() {
        return path;
    }

    public String getParentPath() {
        return getPath().getParent();
    }

    /**
     * @return true if the file object returns true for File.exists().
     */
    public boolean exists() {
        return getPath().exists();
    }

    /**
     * @return File.length() for the underlying file.
     */
    public long length() {
        return getPath().length();
    }

    /**
     * @return get whether the file is writable
     */
    public boolean canWrite() {
        return getPath().canWrite();
    }


    /**
     * If set then always call {@link FileChannel#force(boolean)} after writes.
     * 
     * @param alwaysForce
     */
    public final void setAlwaysForce(boolean alwaysForce) {
        this.alwaysForce = alwaysForce;
    }

    /**
     * Calling this on an already open file returns the same instance without reopening or
     * re-reading the size.
     */
    public synchronized IDataFile open()
        throws FileNotFoundException, FileLockException, IOException {
        if (!isOpen()) {
            // Releases any lock or handle left over from an earlier open before a new one replaces
            // the fields.
            closeFile();

            // Mode "rw" creates the file if it is missing, so a fresh file starts with size 0.
            raf = new RandomAccessFile(path, "rw");

            try {
                // Starting dataSize at the real channel size makes write(ByteBuffer) append after
                // existing content instead of overwriting it.
                dataSize = raf.getChannel().size();
            } catch (IOException e) {
                throw new DataFileIOException("open(): " + this, e);
            }

            try {
                // tryLock() returns null when another process holds the lock; any thrown error is
                // only logged, so the file stays open without a lock and isLocked() reports false.
                fileLock = raf.getChannel().tryLock();
            } catch (Throwable e) {
                log.info("DataFile.tryLock() exception=" + e);
            }

            if (fileLock == null) {
                log.info("Failed to get a lock on the file! - path=" + path);
            }

           if (log.isTraceEnabled()) {
                log.trace("OPENED::: " + this);
            }

            // The open flag is set before init(); if init() throws, the file remains marked open
            // with its handle held.
            closed = false;
            
            init();
        } else {
            if (log.isTraceEnabled()) {
                log.trace("DataFile already open. " + this);
            }
        }

        return this;
    }

    public final boolean isLocked() {
        // A lock also becomes invalid once its channel is closed, so a non-null field alone is not
        // enough.
        return (fileLock != null && fileLock.isValid());
    }
	  
    public final void close() {
        try {
            // cleanup() runs while the handle is still open, so subclass close actions can still
            // read or write; its exceptions are logged so that closeFile() always runs.
            cleanup();
        } catch (Throwable e) {
            log.warn("Exception in cleanup() while closing file - " + this + ", e=" + e, e);
        }

        closeFile();

        if (log.isTraceEnabled()) {
            log.trace("CLOSED::: " + this);
        }
    }
    
    /**
     * Extend this to add additional actions to the {@link #close()} call.
     */
    protected void cleanup() { }

    /**
     * Marks the file closed first, then releases the lock before closing the file. Each field is
     * nulled before its release call, so a failing release still leaves this object treating the
     * file as closed. Failures are logged at trace level and never thrown.
     */
    private void closeFile() {
        closed = true;

        FileLock fileLockRef = fileLock;

        if (fileLockRef != null) {
            // For safety first set field to null
            fileLock = null;
            try {
                fileLockRef.release();
            } catch (Throwable e) {
                log.trace("Exception releasing file lock during close - " + this + ", e=" + e, e);
            }
        }

        RandomAccessFile rafRef = raf;

        if (rafRef != null) {
            // For safety first set field to null
            raf = null;

            if (forceWhenClosing) {

                try {
                    FileChannel channel = rafRef.getChannel();

                    if(channel.isOpen()) {
                        channel.force(false);
                    }
                } catch (Throwable e) {
                    log.trace("Exception forcing write during close - " + this + ", e=" + e, e);
                }
            }

            try {
                rafRef.close();
            } catch (Throwable e) {
                log.trace("Exception closing file - " + this + ", e=" + e, e);
            }
        }
    }

    /**
     * Checks only the handle, not the closed flag; every read and write reaches the file through
     * this method.
     */
    private RandomAccessFile getRaf() throws DataFileClosedException {
        if (raf != null) {
            return raf;
        }
        throw new DataFileClosedException("Data file is closed! " + this);
    }

    protected FileDescriptor getFD()
        throws IOException, DataFileClosedException {
        if (raf != null) {
            return raf.getFD();
        }
        throw new DataFileClosedException("Data file is closed! " + this);
    }

    @Override
    protected boolean isOpen() {
        return !closed && raf != null;
    }

    /**
     * Goes further than isOpen(): the descriptor must be valid, the channel open and the path
     * still present on disk, so a file deleted while open fails here. The IOException handlers
     * call it so that an error on a dead file surfaces as DataFileClosedException rather than a
     * generic I/O error.
     */
    public final void checkOpen()
        throws DataFileClosedException {
        if (!isOpen()) {
            throw new DataFileClosedException("Data file is closed! " + this);
        }

        RandomAccessFile rafRef = raf;

        FileDescriptor fd;
        try {
            fd = rafRef.getFD();
        } catch (IOException e) {
            throw new DataFileClosedException("Exception getting FD in checkOpen() " + e + ", " + this);
        }

        boolean valid = fd.valid() && rafRef.getChannel().isOpen() && path.exists();

        if (!valid) {
            throw new DataFileClosedException("Data file is closed - invalid! fd.valid()=" + fd.valid() + ", channel.isOpen()="
                    + rafRef.getChannel().isOpen() + ", path.exists()=" + path.exists() + "; " + this);
        }
    }

    public synchronized void clear()
        throws IOException {
        // Truncating to 0 also re-runs init(), so a file with a header ends up holding a fresh
        // header rather than being empty.
        truncate(0);
    }

    public boolean delete() {
        // The handle is closed before deleting because deletion of an open file can fail on some
        // platforms; dataSize is reset only when the delete succeeds.
        close();

        boolean deleted = path.delete();

        if (deleted) {
            dataSize = 0;
        }

        return deleted;
    }

    protected void init()
    throws IOException {
        // Only a file shorter than the header is initialised. Example: with headerSize 16, a new
        // empty file gets 16 bytes from getInitHeaderBytes() written at offset 0 and dataSize
        // becomes 16, while a 20-byte file is left untouched.
        if (headerSize > 0 && getDataSize() < headerSize) {
            byte[] headerBytes = getInitHeaderBytes();
            writeHeader(headerBytes);
        }
    }
    
    protected byte[] getInitHeaderBytes() {
        return new byte[headerSize];
    }

    /**
     * Writes the header to the file.
     * 
     * @param headerBytes
     * @throws IOException
     */
    protected final synchronized void writeHeader(byte[] headerBytes)
        throws IOException {
        // The array must be exactly headerSize long; any other length throws DebugRuntimeException
        // and writes nothing.
        if (headerBytes.length == headerSize) {
            headerBuffer.clear();
            headerBuffer.put(headerBytes);
            headerBuffer.flip();
            writeHeader();
        } else {
            throw new DebugRuntimeException("Header bytes length DOES NOT MATCH header size! headerBytes.length=" + headerBytes.length
                    + ", headerSize=" + headerSize);
        }
    }

    /**
     * Fills the {@link #headerBuffer} and writes it to the file.
     * 
     * @throws IOException
     */
    protected final synchronized void saveHeader()
        throws IOException {
        // Order matters: clear resets position to 0, fillHeader() puts bytes, and flip sets the
        // limit to what was put, so only the bytes the subclass filled are written at offset 0.
        headerBuffer.clear();
        fillHeader();
        headerBuffer.flip();
        writeHeader();
    }

    /**
     * Place header contents into {@link #headerBuffer}.
     */
    protected synchronized void fillHeader() {

    }

    /**
     * Writes the {@link #headerBuffer} to the file.
     * 
     * @throws IOException
     */
    protected final synchronized void writeHeader()
        throws IOException {
        writeToFile(headerBuffer, 0);
    }

    /**
     * Read the header into our {@link #headerBuffer}.
     * 
     * @throws IOException
     */
    protected final synchronized void readHeader()
        throws IOException {
        // After the flip the buffer's limit equals the bytes actually read, which can be fewer
        // than headerSize for a short file.
        headerBuffer.clear();
        get(headerBuffer, 0);
        headerBuffer.flip();
    }

    /**
     * 
     * @return a copy of the header contents.
     * @throws IOException
     */
    protected final synchronized byte[] getHeader()
        throws IOException {
        // A short read leaves the tail of the returned array as zeros, because the count returned
        // by get() is not checked.
        byte[] bytes = new byte[headerSize];
        get(bytes, 0);
        return bytes;
    }

    public synchronized void truncate(long size)
        throws IOException {
        // FileChannel.truncate only shrinks a file; a size at or above the current size leaves it
        // unchanged. dataSize is re-read from the channel afterwards, and init() then restores a
        // header if the file is now shorter than headerSize.
        try {
            FileChannel channel = getRaf().getChannel();
            channel.truncate(size);
            dataSize = channel.size();
            // re-init the file
            init();
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("truncate(): " + this, e);
        }
    }

    public final synchronized long getDataSize() {
        return dataSize;
    }

    public final synchronized long getContentsSize() {
        // Excludes the header and never goes negative. Example: dataSize 100 with headerSize 16
        // gives 84, while dataSize 10 gives 0.
        return dataSize > headerSize ? dataSize - headerSize : 0;
    }

    public synchronized void write(ByteBuffer src, long position)
        throws IOException {
        writeToFile(src, position);
    }
    
    /**
     * FileChannel.write may write fewer bytes than remain, so the loop keeps writing at the
     * advanced position until the buffer is empty or a write returns 0. dataSize only grows, to
     * position plus the bytes written. A shortfall throws after dataSize has already been updated.
     * With alwaysForce set, content is flushed to the device after each write.
     */
    protected final synchronized void writeToFile(ByteBuffer src, long position)
        throws IOException {

        try {
            int originalRem = src.remaining();

            FileChannel channel = getRaf().getChannel();
            int bytesWritten;
            int totalBytesWritten = 0;

            do {
                bytesWritten = channel.write(src, position + totalBytesWritten);
                totalBytesWritten += bytesWritten;
            } while (src.hasRemaining() && bytesWritten > 0);

            long end = position + totalBytesWritten;

            if (end > dataSize) {
                dataSize = end;
            }

            if (totalBytesWritten != originalRem) {
                throw new DebugRuntimeException("Bytes written DOES NOT MATCH num in buffer - originalRem=" + originalRem
                        + ", totalBytesWritten=" + totalBytesWritten + ", " + this);
            }

            if (alwaysForce) {
                channel.force(false);
            }

        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            String msg = e.getMessage();
            // Not enough space is used for JVM win; File too large in linux
            if (msg != null && (msg.indexOf("not enough space") > -1 || msg.indexOf("File too large") > -1)) {
                throw new DataFileTooLargeException("write(): " + this, e);
            } else {
                throw new DataFileIOException("write(): " + this, e);
            }
        }
    }

    public synchronized void write(ByteBuffer src)
        throws IOException {
        // Appends at the tracked end; for a fresh file with a header that is offset headerSize.
        write(src, dataSize);
    }

    public synchronized byte[] getBytes(int size, long position)
        throws IOException {
        byte[] buf = new byte[size];
        get(buf, position);
        return buf;
    }

    /**
     * Moves the file pointer with seek, then returns the byte count read, which can be less than
     * dst.length, or -1 at end of file.
     */
    public synchronized int get(byte[] dst, long position)
        throws IOException {
        try {
            RandomAccessFile r = getRaf();
            r.seek(position);
            return r.read(dst);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("get(): " + this, e);
        }
    }

    public synchronized int get(ByteBuffer dst, long position)
        throws IOException {
        try {
            // A positional channel read that does not move the file pointer; it returns -1 when
            // position is at or past the end.
            return getRaf().getChannel().read(dst, position);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("get(): " + this, e);
        }
    }

    public synchronized byte get(long position)
        throws IOException {
        byteBuf.clear();
        try {
            // The read count is ignored. If position is at or past the end, or fewer bytes than
            // the type needs remain, the flipped buffer holds too few bytes and the following get
            // throws BufferUnderflowException. The same applies to the getShort, getInt, getLong
            // and getDouble reads below.
            getRaf().getChannel().read(byteBuf, position);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("get(): " + this, e);
        }

        byteBuf.flip();
        return byteBuf.get();
    }

    public synchronized short getShort(long position)
        throws IOException {
        shortBuf.clear();
        try {
            getRaf().getChannel().read(shortBuf, position);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getShort(): " + this, e);
        }

        shortBuf.flip();
        return shortBuf.getShort();
    }

    public synchronized int getInt(long position)
        throws IOException {
        intBuf.clear();
        try {
            getRaf().getChannel().read(intBuf, position);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getInt(): " + this, e);
        }

        intBuf.flip();
        return intBuf.getInt();
    }

    public synchronized long getLong(long position)
        throws IOException {
        longBuf.clear();
        try {
            getRaf().getChannel().read(longBuf, position);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getLong(): " + this, e);
        }

        longBuf.flip();
        return longBuf.getLong();
    }

    public synchronized double getDouble(long position)
        throws IOException {
        doubleBuf.clear();
        try {
            getRaf().getChannel().read(doubleBuf, position);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getDouble(): " + this, e);
        }

        doubleBuf.flip();
        return doubleBuf.getDouble();
    }

    public synchronized void write(long position, byte value)
        throws IOException {
        byteBuf.clear();
        byteBuf.put(value).flip();
        // Primitive writes go through the public write(ByteBuffer, long), so a subclass override
        // of it also sees these writes.
        write(byteBuf, position);
    }

    public synchronized void writeShort(long position, short value)
        throws IOException {
        shortBuf.clear();
        shortBuf.putShort(value).flip();
        write(shortBuf, position);
    }

    public synchronized void writeInt(long position, int value)
        throws IOException {
        intBuf.clear();
        intBuf.putInt(value).flip();
        write(intBuf, position);
    }

    public synchronized void writeLong(long position, long value)
        throws IOException {
        longBuf.clear();
        longBuf.putLong(value).flip();
        write(longBuf, position);
    }

    public synchronized void writeDouble(long position, double value)
        throws IOException {
        doubleBuf.clear();
        doubleBuf.putDouble(value).flip();
        write(doubleBuf, position);
    }

    public synchronized void transferTo(WritableByteChannel target)
        throws IOException {
        try {
            // Sends the whole file, header included, from offset 0 to the File.length() reported
            // on disk rather than to dataSize.
            getRaf().getChannel().transferTo(0, length(), target);
        } catch (DataFileClosedException e) {
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("transferTo(): " + this, e);
        }
    }

    /**
     * Null safe method help open.
     */
    public static void open(IDataFile dataFile)
        throws IOException {
        // A null argument is ignored rather than raising an exception; the close and delete
        // helpers below do the same, with delete returning false.
        if (dataFile != null) {
            dataFile.open();
        }
    }

    /**
     * Null safe method help close.
     */
    public static void close(IDataFile dataFile) {
        if (dataFile != null) {
            dataFile.close();
        }
    }

    /**
     * Null safe method help delete.
     */
    public static boolean delete(IDataFile dataFile) {
        if (dataFile != null) {
            return dataFile.delete();
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(LangUtils.getClassShortName(getClass())).append('@').append(hashCode()).append("[ ");
        sb.append("path = ").append(path);
        sb.append(", closed = ").append(closed);
        // Reports only whether a lock object is held, not whether that lock is still valid.
        sb.append(", hasLock = ").append(fileLock != null);
        sb.append(", dataSize = ").append(dataSize);
        sb.append(", headerSize = ").append(headerSize);
        sb.append("]");

        return sb.toString();
    }

}
