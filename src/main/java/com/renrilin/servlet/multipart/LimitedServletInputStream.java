/*
 * Wraps a ServletInputStream so that no more than a fixed number of bytes can be read through it.
 * Each read method shrinks its request to the bytes still allowed, adds what the wrapped stream
 * returns to a running total, and returns -1 once that total reaches the limit.
 */
package com.renrilin.servlet.multipart;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class LimitedServletInputStream extends ServletInputStream
{
    /** the wrapped ServletInputStream */
    private final ServletInputStream in;

    /** the maximum number of bytes that may be read */
    private final int totalExpected;

    /** the internally tracked total */
    private int totalRead = 0;

    public LimitedServletInputStream(ServletInputStream in, int totalExpected)
    {
        this.in = in;
        this.totalExpected = totalExpected;
    }

    /**
     * @see javax.servlet.ServletInputStream#readLine(byte[], int, int)
     */
    public int readLine(byte[] b, int off, int len) throws IOException
    {
        int left = totalExpected - totalRead;
        if (left <= 0) return -1;
        // Example: with a limit of 100, 90 bytes already read and len 64, the wrapped stream is
        // asked for only 10 bytes.
        int result = in.readLine(b, off, Math.min(left, len));
        if (result > 0) totalRead += result;
        return result;
    }

    /**
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException
    {
        // The single-byte read checks the same limit, counting one byte per successful call.
        if (totalRead >= totalExpected) return -1;
        int result = in.read();
        if (result != -1) totalRead++;
        return result;
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        int left = totalExpected - totalRead;
        if (left <= 0) return -1;
        int result = in.read(b, off, Math.min(left, len));
        if (result > 0) totalRead += result;
        return result;
    }
}
