/*
 * Static entry points that pass each call straight on to the matching Logger factory method; the
 * class, name and root variants each return a new Logger instance.
 */
package com.renrilin.logging;

/**
 * The LoggerFactory is a utility class producing Logger instances.
 */
public class LoggerFactory {
    public static final Logger getLogger(@SuppressWarnings("rawtypes") Class clazz) {
        return Logger.getLogger(clazz);
    }

    public static final Logger getLogger(@SuppressWarnings("rawtypes") Class clazz, String prefix) {
        return Logger.getLogger(clazz, prefix);
    }

    public static final Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    public static Logger getRootLogger() {
        return Logger.getRootLogger();
    }
}
