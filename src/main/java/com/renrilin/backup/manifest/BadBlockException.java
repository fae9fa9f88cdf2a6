/*
 * A final IOException subtype carrying only a message, so callers can catch it apart from other
 * I/O failures yet still handle it as an IOException.
 */
package com.renrilin.backup.manifest;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

public final class BadBlockException extends IOException {

    private static final long serialVersionUID = 1897575992447783421L;
    final static Logger       log              = LoggerFactory.getLogger(BadBlockException.class.getName());

    public BadBlockException(String msg) {
        super(msg);
    }
}
