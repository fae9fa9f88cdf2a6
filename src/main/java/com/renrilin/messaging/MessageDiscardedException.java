package com.renrilin.messaging;

/**
 * A discardable message was dropped instead of queued; length is the size of its body.
 */
public class MessageDiscardedException extends MessageException {
    private static final long serialVersionUID = -2270993441541870375L;

    private final int length;

    public MessageDiscardedException(int length) {
        super("Message discarded, length=" + length);
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
