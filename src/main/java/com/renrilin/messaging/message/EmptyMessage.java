/*
 * A message that has no body: toBytes gives null, and fromBytes ignores whatever it gets.
 */
package com.renrilin.messaging.message;

/**
 * A message with no body.
 */
public abstract class EmptyMessage extends Message {
    private static final long serialVersionUID = -2716853553925062371L;

    public EmptyMessage() {
        super();
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public void fromBytes(byte[] bytes) {
    }
}
