/*
 * Writes log lines straight to standard output, checked against the log4j root logger's level but
 * never passed to its appenders. The named wrappers map onto log4j levels: warning to WARN, info
 * to INFO, fine to DEBUG, and both finer and finest to TRACE. Each call builds a LoggingEvent and
 * prints whatever the shared Layout42 formats from it.
 */
package com.renrilin.logging;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class SystemOut {
    /**
     * Only its effective level decides whether anything prints; it is also stored as the event's
     * category.
     */
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();
    private static final Layout42 layout42 = new Layout42();

    public static void warning(final Class<?> cl, final String sourceMethodName, final String msg) {
        log(Level.WARN, cl, sourceMethodName, msg);
    }

    public static void warning(final Class<?> cl, final String sourceMethodName, final String msg, final Throwable e) {
        log(Level.WARN, cl, sourceMethodName, msg, e);
    }

    public static void info(final Class<?> cl, final String sourceMethodName, final String msg) {
        log(Level.INFO, cl, sourceMethodName, msg);
    }

    public static void fine(final Class<?> cl, final String sourceMethodName, final String msg) {
        log(Level.DEBUG, cl, sourceMethodName, msg);
    }

    public static void finer(final Class<?> cl, final String sourceMethodName, final String msg) {
        log(Level.TRACE, cl, sourceMethodName, msg);
    }

    public static void finest(final Class<?> cl, final String sourceMethodName, final String msg) {
        log(Level.TRACE, cl, sourceMethodName, msg);
    }

    /**
     * Static synchronized, so calls run one at a time on the class and the shared layout formats
     * one event at a time; print adds no line break, so any line ending must come from the layout.
     */
    public static synchronized void log(final Level lvl, final Class<?> cl, final String sourceMethodName, final String msg) {
        if (logger.isEnabledFor(lvl)) {
            LoggingEvent event = new LoggingEvent(cl.getName(), logger, lvl, msg, null);
            System.out.print(layout42.format(event));
        }
    }

    public static synchronized void log(
        final Level lvl,
        final Class<?> cl,
        final String sourceMethodName,
        final String msg,
        final Throwable e) {
        if (logger.isEnabledFor(lvl)) {
            LoggingEvent event = new LoggingEvent(cl.getName(), logger, lvl, msg, e);
            System.out.print(layout42.format(event));
        }
    }

    /**
     * Runs both paths at DEBUG: one message goes directly through the root logger and two go
     * through log.
     */
    public static void main(String[] args) {
        Layout42.configureConsoleOnly(Level.DEBUG);
        logger.debug("logger test");
        log(Level.DEBUG, SystemOut.class, "method", "sysout test");
        log(Level.DEBUG, SystemOut.class, "method", "sysout test2");
    }
}
