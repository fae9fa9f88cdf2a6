package com.renrilin.bplusj;

import java.io.IOException;

/**
 * The index file was found damaged and has been cleared: every key in it is gone.
 */
public class BplusTreeCleared extends IOException {

    private static final long serialVersionUID = 1L;

    public BplusTreeCleared(String path, Throwable cause) {
        super("B+Tree index cleared: " + path, cause);
    }
}
