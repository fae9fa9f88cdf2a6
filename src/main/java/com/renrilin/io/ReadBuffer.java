package com.renrilin.io;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 *
 * Read-Only byte buffer
 *
 * ReadBuffer provides a subset of the read-only methods of
 * java.nio.ByteBuffer, with long positions and capacity.
 *
 */
public abstract class ReadBuffer {
    /** The position value */
    private long position;
    /** The capacity of the buffer */
    private final long capacity;
    
    protected ReadBuffer( long capacity ) {
        this.capacity = capacity;
    }

    public final ReadBuffer rewind() {
        position = 0;
        return this;
    }
    
    public final long position() {
        return position;
    }

    public final ReadBuffer position( long newPosition ) {
        if ( newPosition > capacity || newPosition < 0 ) {
            throw new IllegalArgumentException("newPosition=" + newPosition
                    + ", " + this);
        }
        position = newPosition;
        return this;
    }

    public final long capacity() {
        return capacity;
    }

    /** Similar to java.nio.ByteBuffer.remaining() */
    final public long remaining() {
        return capacity - position;
    }

    /** Similar to java.nio.ByteBuffer.hasRemaining() */
    final public boolean hasRemaining() {
        return position < capacity;
    }

    public byte get() {
        return get(nextGetIndex());
    }

    /** Similar to java.nio.ByteBuffer.get(int) */
    abstract public byte get(long index);

    /** Similar to java.nio.ByteBuffer.get(byte[], int, int) */
    public ReadBuffer get(byte[] dst, int offset, int length) {
        // Performance of this get(byte[], int., int) method could be
        //  regretfully low.
        checkBounds(offset, length, dst.length);
        if (length > remaining()) {
            throw new BufferUnderflowException();
        }
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            dst[i] = get();
        }
        return this;
    }

    /** Fills the remaining space of dst from this buffer */
    public ReadBuffer read(ByteBuffer dst) {
        // Performance of this byte-by-byte copy could be
        //  regretfully low.
        int n = dst.remaining();
        if (n > remaining()) {
            throw new BufferOverflowException();
        }
        for (int i = 0; i < n; i++) {
            dst.put(get());
        }     
        return this;
    }

    /** Similar to java.nio.ByteBuffer.get(byte[]) */
    public ReadBuffer get(byte[] dst) {
        return get(dst, 0, dst.length);
    }

    public static ReadBuffer wrap(byte[] array) {
        return new ByteBufferReadBuffer(array);
    }
    
    protected final long nextGetIndex() {
        if (position >= capacity)
            throw new BufferUnderflowException();
        return position++;
    }

    protected final long checkIndex(long i) {
        if ((i < 0) || (i >= capacity))
            throw new IndexOutOfBoundsException();
        return i;
    }
    
    static protected void checkBounds(int off, int len, int size) {
        if ((off | len | (off + len) | (size - (off + len))) < 0)
            throw new IndexOutOfBoundsException();
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ReadBuffer[");
        buffer.append("position = ").append(position);
        buffer.append(", capacity = ").append(capacity);
        buffer.append("]");
        return buffer.toString();
    }
}
