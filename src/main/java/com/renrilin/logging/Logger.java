/*
 * Wraps a log4j logger so that callers can log with {} placeholders and a fixed prefix per
 * instance. Each level method first checks that its level is enabled, then passes the message and
 * arguments through processObjects, puts the prefix in front and hands the text to the wrapped
 * log4j logger at that level. processObjects fills placeholders left to right and appends leftover
 * arguments after commas. It prints arrays, maps and collections capped at ten elements, and
 * writes every Throwable's stack trace at the end. Static helpers change the size limit and backup
 * count of rolling file appenders on the root logger or on a named log4j logger.
 */
package com.renrilin.logging;

import com.renrilin.utils.LangUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;

public final class Logger {

    /**
     * Placeholder that processObjects counts and replaces; each occurrence takes the next
     * non-Throwable argument in order.
     */
    private static final String TOKEN = "{}";
    /**
     * Most elements printed from an array, collection or map; the rest are summarised as a count,
     * e.g. 12 items print 10 then ", ... 2 more".
     */
    private static final int LIST_LIMIT = 10;
    private final org.apache.log4j.Logger log;
    /** put before every message of this logger */
    private String prefix = "";

    // *************************************************************************
    // Construction and static methods
    // *************************************************************************

    private Logger(Class clazz) {
        log = org.apache.log4j.Logger.getLogger(clazz);
    }

    private Logger(String name) {
        log = org.apache.log4j.Logger.getLogger(name);
    }

    /**
     * Used by getRootLogger to wrap an existing log4j logger directly.
     */
    private Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    /**
     * Delegates to the Class constructor so log is set, then stores the prefix; the prefix is
     * inserted after formatting, so any {} inside it is never substituted.
     */
    private Logger(Class clazz, String prefix) {
        this(clazz);
        this.prefix = prefix;
    }

    /**
     * Each call builds a new wrapper; the log4j logger inside comes from log4j's registry for that
     * class, so wrappers for the same class share it.
     */
    public final static Logger getLogger(Class clazz) {
        return new Logger(clazz);
    }

    /**
     * A logger for the class whose messages all start with the prefix.
     */
    public final static Logger getLogger(Class clazz, String prefix) {
        return new Logger(clazz, prefix);
    }

    public final static Logger getLogger(String name) {
        return new Logger(name);
    }

    public static Logger getRootLogger() {
        return new Logger(org.apache.log4j.Logger.getRootLogger());
    }

    /**
     * Sets the maximum file size on every RollingFileAppender attached directly to the root
     * logger; other appender types and appenders of child loggers are left unchanged.
     */
    @SuppressWarnings("unchecked")
    public static void setSizeLimit(long value) {
        Enumeration e = org.apache.log4j.Logger.getRootLogger().getAllAppenders();

        while (e.hasMoreElements()) {
            Appender a = (Appender)e.nextElement();
            if (a instanceof RollingFileAppender)
                ((RollingFileAppender)a).setMaximumFileSize(value);
        }
    }

    /**
     * Same as the root variant but for the log4j logger with this name, which log4j creates if it
     * does not exist yet.
     */
    @SuppressWarnings("unchecked")
    public static void setSizeLimit(String name, long value) {
        Enumeration e = org.apache.log4j.Logger.getLogger(name).getAllAppenders();

        while (e.hasMoreElements()) {
            Appender a = (Appender)e.nextElement();
            if (a instanceof RollingFileAppender)
                ((RollingFileAppender)a).setMaximumFileSize(value);
        }
    }

    /**
     * Sets how many rolled-over backup files each RollingFileAppender on the root logger keeps.
     */
    @SuppressWarnings("unchecked")
    public static void setNumVersions(int value) {
        Enumeration e = org.apache.log4j.Logger.getRootLogger().getAllAppenders();

        while (e.hasMoreElements()) {
            Appender a = (Appender)e.nextElement();
            if (a instanceof RollingFileAppender)
                ((RollingFileAppender)a).setMaxBackupIndex(value);
        }
    }

    @SuppressWarnings("unchecked")
    public static void setNumVersions(String name, int value) {
        Enumeration e = org.apache.log4j.Logger.getLogger(name).getAllAppenders();

        while (e.hasMoreElements()) {
            Appender a = (Appender)e.nextElement();
            if (a instanceof RollingFileAppender)
                ((RollingFileAppender)a).setMaxBackupIndex(value);
        }
    }

    /**
     * log4j orders levels by integer, lower meaning more verbose, so error output is enabled when
     * the effective level, inherited from ancestors if unset, is ERROR or below.
     */
    public boolean isErrorEnabled() {
        return log.getEffectiveLevel().toInt() <= Level.ERROR_INT;
    }

    public boolean isWarnEnabled() {
        return log.getEffectiveLevel().toInt() <= Level.WARN_INT;
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    // *************************************************************************
    // Log levels
    // *************************************************************************

    public void error(String message) {
        error(message, (Object[])null);
    }

    /**
     * The enabled check comes first so a disabled level skips formatting entirely; the other level
     * methods follow the same pattern.
     */
    public void error(String message, Object... objects) {

        if (!isErrorEnabled()) {
            return;
        }

        StringBuilder buffer = processObjects(message, objects).insert(0, prefix);
        log.error(buffer.toString());
    }

    // *************************************************************************
    // Warn
    // *************************************************************************

    public void warn(Throwable e) {
        // The Throwable becomes the only argument of an empty message, so the logged text starts
        // with ", " followed by the throwable and its stack trace.
        warn("", e);
    }

    public void warn(String message) {
        warn(message, (Object[])null);
    }

    public void warn(String message, Object... objects) {

        if (!isWarnEnabled()) {
            return;
        }

        StringBuilder buffer = processObjects(message, objects).insert(0, prefix);
        log.warn(buffer.toString());
    }

    // *************************************************************************
    // Info
    // *************************************************************************

    public void info(String message) {
        info(message, (Object[])null);
    }

    public void info(String message, Object... objects) {

        if (!isInfoEnabled()) {
            return;
        }

        StringBuilder buffer = processObjects(message, objects).insert(0, prefix);
        log.info(buffer.toString());
    }

    /**
     * Logs a multi-line message one line at a time, so that each line gets its own log header.
     */
    public void infoWithNewlines(String message) {
        if (isInfoEnabled()) {
            // Splits on LF or CRLF; info re-checks the level and adds the prefix for each line. A
            // null message throws NullPointerException here.
            for (String line : message.split("\\r?\\n")) {
                info(line);
            }
        }
    }

    /**
     * Warn-level counterpart of infoWithNewlines.
     */
    public void warnWithNewlines(String message) {
        if (isWarnEnabled()) {
            for (String line : message.split("\\r?\\n")) {
                warn(line);
            }
        }
    }

    // *************************************************************************
    // Debug
    // *************************************************************************

    public void debug(String message) {
        debug(message, (Object[])null);
    }

    public void debug(String message, Object... objects) {

        if (!isDebugEnabled()) {
            return;
        }

        StringBuilder buffer = processObjects(message, objects).insert(0, prefix);
        log.debug(buffer.toString());
    }

    // *************************************************************************
    // Trace
    // *************************************************************************

    public void trace(String message) {
        trace(message, (Object[])null);
    }

    public void trace(String message, Object... objects) {

        if (!isTraceEnabled()) {
            return;
        }

        StringBuilder buffer = processObjects(message, objects).insert(0, prefix);
        log.trace(buffer.toString());
    }

    // *************************************************************************
    // Misc
    // *************************************************************************

    public String getName() {
        return log.getName();
    }

    @Override
    public String toString() {
        return "Logger[" + log + "]";
    }

    // *************************************************************************
    // Message formatting
    // *************************************************************************

    public static final StringBuilder processObjects(String message, Object... objects) {
        // A null message becomes empty text instead of failing, so only the appended arguments
        // appear.
        message = message != null ? message : "";

        // With no arguments the message is returned unchanged, with any {} left literally in it.
        if (objects == null || objects.length <= 0) {
            return new StringBuilder(message);
        }

        int numObjects = objects != null ? objects.length : 0;
        int numBrackets = LangUtils.count(message, TOKEN);
        // Throwables are gathered here and always written last, whether they fall within the
        // placeholder range or after it.
        List<Throwable> throwables = new ArrayList<Throwable>(1);

        int replaced = 0;
        int pos = 0;
        // Walks arguments until every placeholder is used or the arguments run out; a Throwable in
        // this range fills no placeholder. Example: "a {} b {}" with ("x", ex, "y") gives "a x b
        // y", with ex kept for the end.
        for (int i = 0; replaced < numBrackets && i < numObjects; i++) {

            if (objects[i] instanceof Throwable) {
                throwables.add((Throwable)objects[i]);
            } else {
                replaced++;
                int idx = message.indexOf(TOKEN, pos);
                String value = toString(objects[i]);
                // Rebuilds the string around the placeholder found at or after pos.
                message = message.substring(0, idx) + value + message.substring(idx + TOKEN.length());
                // The search resumes after the inserted value, so a value that itself contains {}
                // is not substituted again.
                pos = idx + value.length();
            }
        }

        StringBuilder buffer = new StringBuilder(message);

        // Starts after the arguments the first loop consumed, that is replaced plus the throwables
        // seen there; each leftover is appended after ", ". Example: "n={}" with (1, 2) gives
        // "n=1, 2".
        for (int i = (replaced + throwables.size()); i < numObjects; i++) {

            if (objects[i] == null) {
                buffer.append(", ").append("null");
            } else if (objects[i] instanceof Throwable) {
                throwables.add((Throwable)objects[i]);
            } else if (objects[i] instanceof Object[]) {
                // Arrays, maps and collections bring their own ", [" prefix, giving e.g. ",
                // [a,b]".
                processArray(buffer, (Object[])objects[i]);
            } else if (objects[i] instanceof Map) {
                processMap(buffer, (Map)objects[i]);
            } else if (objects[i] instanceof Collection) {
                processCollection(buffer, (Collection)objects[i]);
            } else {
                buffer.append(", ").append(objects[i].toString());
            }
        }

        processThrowables(buffer, throwables);

        return buffer;
    }

    /**
     * Formats one placeholder value; the container helpers add a leading ", " meant for the
     * appended case, which delete(0, 2) strips, so a list of a and b becomes "[a,b]".
     */
    private final static String toString(Object o) {

        StringBuilder buffer = new StringBuilder();

        if (o == null) {
            buffer.append("null");
        } else if (o instanceof Object[]) {
            processArray(buffer, (Object[])o).delete(0, 2);
        } else if (o instanceof Map) {
            processMap(buffer, (Map)o).delete(0, 2);
        } else if (o instanceof Collection) {
            processCollection(buffer, (Collection)o).delete(0, 2);
        } else {
            buffer.append(o.toString());
        }

        return buffer.toString();
    }

    /**
     * Each throwable adds ", " plus its toString on one line, followed by its full stack trace as
     * printStackTrace writes it.
     */
    private final static void processThrowables(StringBuilder builder, List<Throwable> throwables) {

        for (Throwable t : throwables) {
            builder.append(", " + t.toString() + "\n");

            StringWriter sw = new StringWriter(1024);
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            builder.append(sw.toString());
        }
    }

    private static StringBuilder processArray(StringBuilder buffer, Object[] items) {
        // Arrays are viewed as a list so that they share the collection formatting and the element
        // limit.
        return processCollection(buffer, Arrays.asList(items));
    }

    @SuppressWarnings("unchecked")
    private static StringBuilder processCollection(StringBuilder buffer, Collection items) {
        if (items != null) {
            int count = 0;
            buffer.append(", [");
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                buffer.append(o != null ? o.toString() : null);
                if (++count >= LIST_LIMIT) {
                    break;
                }
                if (count < items.size()) {
                    buffer.append(",");
                }
            }
            if (items.size() > LIST_LIMIT) {
                buffer.append(", ... " + (items.size() - LIST_LIMIT) + " more");
            }
            buffer.append("]");
        } else {
            buffer.append("null");
        }
        return buffer;
    }

    @SuppressWarnings("unchecked")
    private static StringBuilder processMap(StringBuilder buffer, Map items) {
        if (items != null) {
            int count = 0;
            buffer.append(", [");
            Set<Map.Entry> entrySet = items.entrySet();
            for (Map.Entry entry : entrySet) {
                buffer.append("{" + entry.getKey() + "=" + entry.getValue() + "}");
                if (++count >= LIST_LIMIT) {
                    break;
                }
                if (count < items.size()) {
                    buffer.append(",");
                }
            }
            if (entrySet.size() > LIST_LIMIT) {
                buffer.append(", ... " + (entrySet.size() - LIST_LIMIT) + " more");
            }
            buffer.append("]");
        } else {
            buffer.append("null");
        }
        return buffer;
    }

}
