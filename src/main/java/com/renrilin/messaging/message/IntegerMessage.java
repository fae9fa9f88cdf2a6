/*
 * Sends one int as a four-byte big-endian body, which is ByteBuffer's default order.
 */
package com.renrilin.messaging.message;

import java.nio.ByteBuffer;

/**
 * A message whose body is one int.
 */
public abstract class IntegerMessage extends Message {
    private static final long serialVersionUID = 2650420455566913498L;

    private int value;

    public IntegerMessage() {
        super();
    }

    public IntegerMessage(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public byte[] toBytes() {
        // Example: 258 becomes the bytes 00 00 01 02.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Reads the first four bytes and ignores the rest. A shorter array throws
        // BufferUnderflowException, and null throws NullPointerException.
        value = ByteBuffer.wrap(bytes).getInt();
    }

    @Override
    public int length() {
        return 4;
    }
}
