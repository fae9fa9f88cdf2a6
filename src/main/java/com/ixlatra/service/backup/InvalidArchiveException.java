package com.ixlatra.service.backup;

/**
 * A folder that was given as a backup archive holds no readable archive.
 */
public class InvalidArchiveException extends Exception {

    private static final long serialVersionUID = -2180524017216573390L;

    public InvalidArchiveException(String message) {
        super(message);
    }
}
