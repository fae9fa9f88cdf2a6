/*
 * Sends one boolean as a one-byte body. The body is 1 for true and 0 for false, and length is
 * always 1.
 */
package com.renrilin.messaging.message;

/**
 * A message whose body is one boolean, a single byte.
 */
public abstract class BooleanMessage extends Message {
    private static final long serialVersionUID = 5597553117406718532L;

    private boolean value;

    public BooleanMessage() {
        super();
    }

    public BooleanMessage(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] { (byte) (value ? 1 : 0) };
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // A null or empty body reads as false. Any non-zero first byte reads as true, and later
        // bytes are ignored.
        value = bytes != null && bytes.length > 0 && bytes[0] != 0;
    }

    @Override
    public int length() {
        return 1;
    }
}
