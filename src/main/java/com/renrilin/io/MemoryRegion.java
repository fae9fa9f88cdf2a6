package com.renrilin.io;

import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/*
 * Caches a sliding window of a file's content in a ring of buffers that are read or mapped on demand.
 */
public class MemoryRegion {
    /**
     * The region covers file bytes startPos..endPos inclusive. The buffer holding startPos sits in
     * slot firstIndex, and later buffers follow around the ring.
     */
    private FileChannel fileChannel;
    private final ByteBuffer[] buffers;
    private final int bufferSize;
    private final int numBuffers;
    private boolean mapped;
    /**
     * -1 in startPos and endPos means the region is empty.
     */
    private long startPos = -1;
    private long endPos = -1;
    private int nextIndex = -1;
    private int firstIndex;
    private boolean rolled;
    private ByteBuffer currentBuf; // efficiency improvement, only lookup buffer once in between getPos calls
    private long currBufPos = -1;

    public MemoryRegion(int bufferSize, int numBuffers) {
        this.bufferSize = bufferSize;
        this.numBuffers = numBuffers;
        buffers = new ByteBuffer[numBuffers];
    }

    public void setMapped(boolean mapped) {
        if (this.mapped != mapped) {
            // Mapped and read buffers are not interchangeable, so a mode change drops the cached
            // window.
            clear();
        }
        this.mapped = mapped;
    }

    public void setFileChannel(FileChannel fileChannel) {
        this.fileChannel = fileChannel;
        clear();
    }

    public void clear() {
        startPos = -1;
        endPos = -1;
        nextIndex = -1;
        firstIndex = 0;
        rolled = false;
        for (ByteBuffer buf : buffers) {
            if (buf != null) {
                buf.clear();
            }
        }
        currentBuf = null;
        currBufPos = -1;
    }

    public byte get(long position) {
        /*
         * After growing or clearing the region the lookup recurses; a runaway recursion is reported together with the
         * region's state.
         */
        byte debugging = 0;
        try {
            // A position past the end by at most one buffer grows the region by one buffer and
            // retries. Anything farther ahead, or before startPos, clears the region and restarts
            // there. Example with bufferSize 4096 and region 0..8191: 9000 reads 8192..12287,
            // while 20000 clears and restarts at 16384.
            if (position < startPos || position > endPos) {
                if (position > endPos) {
                    // start from the begining if the requested position is more than a buffer ahead
                    if (position > (endPos + bufferSize) && startPos != -1) {
                        debugging = 4;
                        clear();
                    } else {
                        debugging = 3;
                        grow(position);
                    }
                } else {
                    debugging = 5;
                    clear();// position is before the region
                }
                return get(position);
            }
            /*
             * Save every nanosecond we don't have to stop, this get is called a lot for byte by byte reads
             */
            debugging = 1;
            if (currentBuf == null || position < currBufPos || position >= (currBufPos + currentBuf.capacity())) {
                debugging = 2;
                currentBuf = null;
                currBufPos = -1;
                int diffInRegion = (int) (position - startPos);
                int bufferIndex = diffInRegion / bufferSize;
                int slotIndex = bufferIndex + firstIndex;
                // Wraps around the ring. Example: numBuffers 4, firstIndex 3, bufferIndex 2 gives
                // slot 1.
                slotIndex = slotIndex >= numBuffers ? slotIndex - numBuffers : slotIndex;
                ByteBuffer buf = buffers[slotIndex];
                if (buf == null) {
                    throw new RuntimeException("Null: position=" + position + ", diffInRegion=" + diffInRegion + ", bufferIndex=" + bufferIndex + ", slotIndex=" + slotIndex + ", " + this);
                }
                long bufStart = startPos + bufferIndex * bufferSize;
                if (currentBuf == null) {
                    currentBuf = buf;
                    currBufPos = bufStart;
                }
                return buf.get((int) (position - bufStart));
            }
            return currentBuf.get((int) (position - currBufPos));
        } catch (StackOverflowError e) {
            throw new RuntimeException("StackOverflowError getting position=" + position + ", debugging=" + debugging + ", " + this, e);
        }
    }

    /**
     * Reads or maps the next buffer following the end of the region.
     * 
     * @param position
     */
    private void grow(long position) {
        // initially starting out, figure out where to start extending from
        if (startPos == -1) {
            // Aligns the start down to a buffer boundary. Example: position 5000 with bufferSize
            // 4096 gives startPos 4096 and endPos 4095.
            startPos = (position / bufferSize) * bufferSize;
            endPos = startPos - 1;
        }
        int slotIndex = nextIndex();
        if (slotIndex >= numBuffers) {
            throw new RuntimeException("Problem - position=" + position + ", slotIndex=" + slotIndex + ", " + this);
        }
        long readPos = endPos + 1;
        ByteBuffer buf = null;
        try {
            if (mapped) {
                int size = bufferSize;
                // cap the size if we need to map into the last buffer
                if ((readPos + bufferSize) > fileChannel.size()) {
                    // position and size cannot be more than 2gb
                    size = (int) (fileChannel.size() - readPos);
                }
                buf = fileChannel.map(FileChannel.MapMode.READ_ONLY, readPos, size);
                buffers[slotIndex] = buf;// replace anything that might have been there
            } else {
                buf = buffers[slotIndex];
                if (buf == null || buf.isReadOnly()) {
                    buf = ByteBuffer.allocateDirect(bufferSize);
                    buffers[slotIndex] = buf;
                } else {
                    buf.clear();
                }
                // Reading at or past end of file returns 0 or -1 and throws.
                int bytesRead = fileChannel.read(buf, readPos);
                if (bytesRead <= 0) {
                    throw new RuntimeException("Invalid bytesRead=" + bytesRead + ", position=" + position + ", slotIndex=" + slotIndex + ", readPos=" + readPos + ", buf=" + buf + "," + this);
                }
                buf.flip();// lock in what was read, set to start value for type
            }
        } catch (IOException e) {
            throw new ReadBufferException("IOException reading into buffer! e=" + e + ", " + this, e);
        }
        // Advances by what the buffer actually holds, so a short last buffer ends the region
        // early.
        endPos += buf.limit();
    }

    private int nextIndex() {
        nextIndex++;
        if (nextIndex >= numBuffers) {
            rolled = true;
            nextIndex = 0;
        }
        // Once the ring has wrapped, each new buffer replaces the oldest. startPos then moves
        // forward by a full bufferSize.
        if (rolled) {
            firstIndex++;
            if (firstIndex >= numBuffers) {
                firstIndex = 0;
            }
            // update the start position
            startPos += bufferSize;
        }
        return nextIndex;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("fileChannel = ").append(fileChannel);
        buffer.append(", bufferSize = ").append(bufferSize);
        buffer.append(", numBuffers = ").append(numBuffers);
        buffer.append(", startPos = ").append(startPos);
        buffer.append(", endPos = ").append(endPos);
        buffer.append(", nextIndex = ").append(nextIndex);
        buffer.append(", firstIndex = ").append(firstIndex);
        buffer.append(", currentBuf = ").append(currentBuf);
        buffer.append(", currBufPos = ").append(currBufPos);
        buffer.append(", buffers = ").append(buffers);
        return buffer.toString();
    }
}
