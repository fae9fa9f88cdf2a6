package com.renrilin.io;

import java.io.IOException;
import java.io.PipedOutputStream;

/**
 * A PipedInputStream allows you to set the buffer size.
 */
public class PipedInputStream extends java.io.PipedInputStream {
    
    public PipedInputStream( PipedOutputStream src, int bufferSize) throws IOException {
        super(src);
        buffer = new byte[bufferSize];
    }
}
