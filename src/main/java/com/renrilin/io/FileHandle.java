/*
 * Wraps one file and hands out either a whole-file ByteBuffer or a ReadBuffer built over its
 * FileChannel. open() creates the channel and can try for a lock, falling back to an unlocked open
 * if the lock cannot be had. getReadBuffer and getByteBuffer each build their buffer on first call
 * and cache it. They choose an in-memory copy for files of at most maxInMemorySize bytes; larger
 * files get a FileChannelReadBuffer or a read-only mapping. Without a successful open the channel
 * is null and both getters return their cached field, initially null; close() drops the lock, the
 * channel and both caches.
 */
package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * A FileHandle object is a means for obtaining memory-mapped or FileChannel-
 * based read buffers.
 *
 */

public class FileHandle
{
    private static final Logger log = LoggerFactory
        .getLogger(FileHandle.class.getName());

    /**
     * Default size threshold of 262144 bytes (256 KB); files of this length or less are read fully
     * into memory.
     */
    private static final int MAX_IN_MEMORY_SIZE = 0x40000;

    private final File file;
    private FileChannel fileChannel;
    private FileLock fileLock;
    private ReadBuffer readBuffer;
    private ByteBuffer byteBuffer;
    private int maxInMemorySize = MAX_IN_MEMORY_SIZE;
    private boolean mapped;

    /**
     * For a directory the handle is returned unopened, so its channel stays null and the buffer
     * getters return null.
     */
    static public FileHandle getFileHandle(File file, boolean lock)
        throws FileNotFoundException, IOException
    {
        FileHandle fileHandle = new FileHandle(file);
        // open file handle, not allowed on directories
        if (!file.isDirectory()) fileHandle.open(lock);
        return fileHandle;
    }

    public FileHandle(File file)
    {
        this.file = file;
    }

    public void setMaxInMemorySize(int maxInMemorySize)
    {
        this.maxInMemorySize = maxInMemorySize;
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Locking implies read-write mode: open(true) opens "rw", open(false) opens "r" and needs an
     * existing file.
     */
    public void open(boolean lock) throws FileNotFoundException, IOException
    {
        open(lock, lock);
    }

    public void open(boolean lock, boolean write)
        throws FileNotFoundException, IOException
    {
        // Set by either catch block so the finally clause reopens once with lock=false and the
        // same mode; that second call cannot retry again, and any exception it throws propagates.
        boolean retry = false;
        try
        {
            if (file.isDirectory())
            {
                log.debug("Can't open a handle to a directory!");
                return;
            }
            if (!write && !file.exists())
                throw new FileNotFoundException(
                    "File must exist for read-only mode! - file=" + file);
            // Mode "rw" creates a missing file, which is why the existence check applies only to
            // read-only mode.
            fileChannel = new RandomAccessFile(file, write ? "rw" : "r")
                .getChannel();
            // try to lock and test
            if (lock)
            {
                try
                {
                    // tryLock returns null when another process holds an overlapping lock; any
                    // thrown error, such as locking a read-only channel, is logged and treated the
                    // same way.
                    fileLock = fileChannel.tryLock();
                }
                catch (Throwable e)
                {
                    log.trace("FileHandle.tryLock() exception=" + e);
                }
                // we didn't get a lock, close up shop
                if (fileLock == null)
                {
                    // The channel is closed before throwing so the failed attempt does not leak
                    // it; the retry opens a fresh channel.
                    fileChannel.close();
                    fileChannel = null;
                    throw new FileLockException();
                }
            }
        }
        catch (FileLockException e)
        {
            log.trace("Cannot obtain file lock...attempting w/o lock. " + this);
            retry = true;
        }
        catch (FileNotFoundException e)
        {
            if (lock)
            {
                log.trace("Cannot open file...attempting w/o lock. " + this);
                retry = true;
            }
            else
                throw e;
        }
        finally
        {
            // if (failed) try again in non-exclusive mode
            if (retry) open(false, write);
        }
    }

    public void close()
    {
        if (fileLock != null)
        {
            try
            {
                fileLock.release();
            }
            catch (IOException e)
            {
                log.warn("Exception releasing lock " + e.getMessage(), e);
            }
            fileLock = null;
        }
        if (fileChannel != null)
        {
            try
            {
                fileChannel.close();
            }
            catch (IOException e)
            {
                log.warn("Exception closing channel " + e.getMessage(), e);
            }
            fileChannel = null;
        }
        // Clearing the caches makes the next getter call after a reopen rebuild its buffer from
        // the new channel.
        readBuffer = null;
        if (byteBuffer != null)
        {
            byteBuffer = null;
            // a mapped buffer is only released once it is garbage collected
            if (mapped)
            {
                System.gc();
            }
        }
    }

    public FileChannel getFileChannel()
    {
        return fileChannel;
    }

    public ReadBuffer getReadBuffer() throws IOException
    {
        return getReadBuffer(null);
    }

    /**
     * The first call fixes the buffer type; later calls return the cached one and ignore
     * memoryRegion. With default settings and no region, a 100 KB file gets a ByteBufferReadBuffer
     * and a 1 MB file gets a FileChannelReadBuffer.
     */
    public synchronized ReadBuffer getReadBuffer(MemoryRegion memoryRegion)
        throws IOException
    {
        if (fileChannel != null && readBuffer == null)
        {
            if (memoryRegion != null)
            {
                if (log.isDebugEnabled())
                    log
                        .debug("RE-USING MemoryRegion w/ FileChannelReadBuffer as the ReadBuffer for file="
                            + file);
                readBuffer = new FileChannelReadBuffer(fileChannel, memoryRegion);
            }
            else
            {
                long len = fileChannel.size();
                if (len <= maxInMemorySize)
                {
                    if (log.isDebugEnabled()) log
                        .debug("Using ByteBufferReadBuffer as the ReadBuffer for file="
                            + file + ", len=" + len);
                    // This also fills the byteBuffer cache, so getByteBuffer callers share the
                    // same buffer.
                    readBuffer = new ByteBufferReadBuffer(getByteBuffer());
                }
                else
                {
                    if (log.isDebugEnabled()) log
                        .debug("Using FileChannelReadBuffer as the ReadBuffer for file="
                            + file + ", len=" + len);
                    readBuffer = new FileChannelReadBuffer(fileChannel);
                }// else
            }// else
        }// if
        return readBuffer;
    }// getReadBuffer

    public synchronized ByteBuffer getByteBuffer() throws IOException
    {
        if (fileChannel != null && byteBuffer == null)
        {
            // Rewinds so the copy always starts at byte 0, whatever earlier use moved the
            // position.
            fileChannel.position(0);
            long sourceLength = fileChannel.size();
            // In this branch the size fits in an int, so the casts below cannot truncate. Sizes
            // above 65536 get a direct buffer and smaller ones a heap buffer; for example, 100000
            // bytes goes direct and 10000 bytes goes on the heap.
            if (sourceLength <= maxInMemorySize)
            {
                // all memory buffers are now direct, unless they aren't
                // big enough
                byteBuffer = sourceLength > 64 * 1024 ? ByteBuffer
                    .allocateDirect((int) sourceLength) : ByteBuffer
                    .allocate((int) sourceLength);
                if (fileChannel.read(byteBuffer) == -1)
                    throw new IOException("End of stream getting byte buffer! "
                        + this);
                // Sets the limit to the bytes read and the position back to 0 so readers see the
                // file contents from the start.
                byteBuffer.flip();
            }
            else
            {
                if (log.isDebugEnabled()) log.debug("Memory-mapping file=" + file
                    + ", len=" + sourceLength);
                // Records that the buffer is a mapping so close() requests a garbage collection to
                // release it.
                mapped = true;
                byteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0,
                    sourceLength);
            }// else
        }// if
        return byteBuffer;
    }// getByteBuffer

    static public void close(FileHandle fileHandle)
    {
        // Null-tolerant helper for cleanup paths where the handle may never have been created.
        if (fileHandle != null) fileHandle.close();
    }
}// class
