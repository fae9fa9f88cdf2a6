/*
 * Sends one string as its UTF-8 bytes. toBytes, fromBytes and length all use UTF-8, so the
 * reported length matches the body sent.
 */
package com.renrilin.messaging.message;

import java.nio.charset.StandardCharsets;

/**
 * A message whose body is one string, sent as UTF-8; a null value is an empty body.
 */
public abstract class StringMessage extends Message {
    private static final long serialVersionUID = -5203340745862264578L;

    private String value;

    public StringMessage() {
        super();
    }

    public StringMessage(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Surrounding spaces are trimmed first: " 42 " gives 42. A null value throws
     * NullPointerException, and text that is not a number throws NumberFormatException.
     */
    public int toInt() {
        return Integer.parseInt(value.trim());
    }

    public long toLong() {
        return Long.parseLong(value.trim());
    }

    @Override
    public byte[] toBytes() {
        return value != null ? value.getBytes(StandardCharsets.UTF_8) : null;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // An empty body reads as null, so an empty string that is sent arrives as null.
        value = (bytes != null && bytes.length > 0) ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    @Override
    public int length() {
        // Counts UTF-8 bytes, not chars: "é" has length 2.
        return value != null ? value.getBytes(StandardCharsets.UTF_8).length : 0;
    }
}
