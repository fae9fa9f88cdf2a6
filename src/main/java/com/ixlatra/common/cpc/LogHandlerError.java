package com.ixlatra.common.cpc;

import java.io.Serializable;

/**
 * Wraps an error reported for a LogHandler and counts how often it occurred.
 */
public class LogHandlerError implements Serializable {

    private static final long serialVersionUID = -2783799863338907247L;

    private final Throwable cause;
    private int count;

    /**
     * Count starts at zero, so a newly wrapped error reports 0 until incrementCount is first
     * called.
     */
    public LogHandlerError(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    public void incrementCount() {
        this.count++;
    }

    public int getCount() {
        return count;
    }
}
