package com.renrilin.io;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * This class handles random access to files via buffers.
 * <p>
 * This class uses a {@link MemoryRegion} instance to handle the data buffering and retrieval after we have verified that
 * the requested index is valid.
 */
public class FileChannelReadBuffer extends ReadBuffer {

    /**
     * With the default of 10 buffers this caches up to 2.5 MiB (10 × 256 KiB).
     */
    private static final int DEFAULT_BUFFER_SIZE = 256 * 1024;

    private static final int DEFAULT_NUM_BUFFERS = 10;

    private final MemoryRegion memoryRegion;

    public FileChannelReadBuffer(FileChannel fileChannel)
        throws IOException {
        this(fileChannel, DEFAULT_BUFFER_SIZE, DEFAULT_NUM_BUFFERS);
    }

    public FileChannelReadBuffer(FileChannel fileChannel, int bufferSize, int numBuffers)
        throws IOException {
        this(fileChannel, new MemoryRegion(bufferSize, numBuffers));
    }

    public FileChannelReadBuffer(FileChannel fileChannel, MemoryRegion memoryRegion)
        throws IOException {
        // The size is fixed at construction. Bytes appended to the file later fail checkIndex.
        super(fileChannel.size());
        this.memoryRegion = memoryRegion;
        this.memoryRegion.setFileChannel(fileChannel);
    }

    public void setMapped(boolean mapped) {
        this.memoryRegion.setMapped(mapped);
    }

    @Override
    public byte get(long position) {
        // Bounds are checked here so the MemoryRegion is only asked for positions inside the file.
        super.checkIndex(position);
        return this.memoryRegion.get(position);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("FileChannelReadBuffer[");
        buffer.append(super.toString());
        buffer.append(", memoryRegion = ").append(this.memoryRegion);
        buffer.append("]");
        return buffer.toString();
    }

}
