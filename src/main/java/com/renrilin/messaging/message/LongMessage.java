/*
 * Sends one long as an eight-byte big-endian body, which is ByteBuffer's default order.
 */
package com.renrilin.messaging.message;

import java.nio.ByteBuffer;

/**
 * A message whose body is one long.
 */
public abstract class LongMessage extends Message {
    private static final long serialVersionUID = -1163788006418826113L;

    private long value;

    public LongMessage() {
        super();
    }

    public LongMessage(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public byte[] toBytes() {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Reads the first eight bytes and ignores the rest. A shorter array throws
        // BufferUnderflowException, and null throws NullPointerException.
        value = ByteBuffer.wrap(bytes).getLong();
    }

    @Override
    public int length() {
        return 8;
    }
}
