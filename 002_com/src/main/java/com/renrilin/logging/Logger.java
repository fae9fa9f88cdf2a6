package com.renrilin.logging;

import com.renrilin.utils.LangUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * Wrapper class for log4j.
 * 
 * Advantages: 1. By wrapping the log4j logger, we can easily switch to different implementations of loggers. 2. Less
 * syntax. Simplification of the way the log is processed during runtime. Easily formated output, all exceptions can be
 * couple with a string versus passing them directly into the logger.
 */
public final class Logger {
    /**
     * The internal logger implementation for all log calls.
     */
    private final org.apache.log4j.Logger log;

    /**
     * Placeholder token that will get replaced with a value in from the varargs in a log call.
     */
    private static final String TOKEN = "{}";

    /**
     * Collection iteration limit used to event log collectins with thousands of items.
     */
    private static final int LIST_LIMIT = 10;

    /**
     * Helper constructors for classes.
     */
    private Logger(Class clazz) {
        log = org.apache.log4j.Logger.getLogger(clazz);
    }

    private Logger(String name) {
        log = org.apache.log4j.Logger.getLogger(name);
    }

    private Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    /**
     * Each call builds a new wrapper, but log4j returns the same underlying logger for the same
     * name, so wrappers for one class share level and appenders.
     */
    public static final Logger getLogger(@SuppressWarnings("rawtypes") Class clazz) {
        return new Logger(clazz);
    }

    public static final Logger getLogger(String name) {
        return new Logger(name);
    }

    public static Logger getRootLogger() {
        return new Logger(org.apache.log4j.Logger.getRootLogger());
    }

    /**
     * It is sometimes not enough to know if a particular error level is enabled alone. Sometimes you need to know if the
     * error level is the lowest logging level in order to do something special.
     * 
     * @return boolean
     */
    public boolean isErrorEnabled() {
        // True when the effective level is ERROR or anything finer (WARN, INFO, DEBUG, TRACE).
        // Only the logger's own effective level is checked, not the repository-wide threshold.
        return log.getEffectiveLevel().toInt() <= Level.ERROR_INT;
    }

    /**
     * Simple helper for if the warn logging level is enabled.
     * 
     * @return boolean
     */
    public boolean isWarnEnabled() {
        return log.getEffectiveLevel().toInt() <= Level.WARN_INT;
    }

    /**
     * Simple helper for if the info logging level is enabled.
     * 
     * @return boolean
     */
    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    /**
     * Simple helper for if the debug logging level is enabled.
     * 
     * @return boolean
     */
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    /**
     * Simple helper for if the trace logging level is enabled.
     * 
     * @return boolean
     */
    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    /**
     * Error logging with a string.
     * 
     * @param message
     */
    public void error(String message) {
        // The cast passes null as the varargs array itself rather than as an array holding one
        // null, so processObjects returns the message unchanged and leaves any {} tokens in place.
        error(message, (Object[]) null);
    }

    /**
     * Error logging with a string and objects. Be sure to call the is*Enabled methods before calling the methods to
     * limit unnecessary string concatenations for log outputs that will be ignored.
     * 
     * @param message the message string to log or just an object
     * @param objects all other string to log (will call toString() on the objects except in the case of exceptions, in
     *            which case, their stack traces are appended at the end
     */
    public void error(String message, Object... objects) {
        // Returning before processObjects keeps disabled levels from formatting arguments or
        // walking collections. The caller still builds the varargs array.
        if (!isErrorEnabled()) {
            return;
        }

        StringBuilder buffer = processObjects(message, objects);
        log.error(buffer.toString());
    }

    /**
     * Warning logging with a string.
     * 
     * @param message
     */
    public void warn(String message) {
        warn(message, (Object[]) null);
    }

    /**
     * Warning logging with a string and objects. Be sure to call the is*Enabled methods before calling the methods to
     * limit unnecessary string concatenations for log outputs that will be ignored.
     * 
     * @param message the message string to log or just an object
     * @param objects all other string to log (will call toString() on the objects except in the case of exceptions, in
     *            which case, their stack traces are appended at the end
     */
    public void warn(String message, Object... objects) {
        if (!isWarnEnabled()) {
            return;
        }

        StringBuilder buffer = processObjects(message, objects);
        log.warn(buffer.toString());
    }

    /**
     * Info logging with a string.
     * 
     * @param message
     */
    public void info(String message) {
        info(message, (Object[]) null);
    }

    /**
     * Info logging with a string and objects. Be sure to call the is*Enabled methods before calling the methods to limit
     * unnecessary string concatenations for log outputs that will be ignored.
     * 
     * @param message the message string to log or just an object
     * @param objects all other string to log (will call toString() on the objects except in the case of exceptions, in
     *            which case, their stack traces are appended at the end
     */
    public void info(String message, Object... objects) {
        if (!isInfoEnabled()) {
            return;
        }

        StringBuilder buffer = processObjects(message, objects);
        log.info(buffer.toString());
    }

    /**
     * Debug logging with a string.
     * 
     * @param message
     */
    public void debug(String message) {
        debug(message, (Object[]) null);
    }

    /**
     * Debug logging with a string and objects. Be sure to call the is*Enabled methods before calling the methods to
     * limit unnecessary string concatenations for log outputs that will be ignored.
     * 
     * @param message the message string to log or just an object
     * @param objects all other string to log (will call toString() on the objects except in the case of exceptions, in
     *            which case, their stack traces are appended at the end
     */
    public void debug(String message, Object... objects) {
        if (!isDebugEnabled()) {
            return;
        }

        StringBuilder buffer = processObjects(message, objects);
        log.debug(buffer.toString());
    }

    /**
     * Trace logging with a string.
     * 
     * @param message
     */
    public void trace(String message) {
        trace(message, (Object[]) null);
    }

    /**
     * Trace logging with a string and objects. Be sure to call the is*Enabled methods before calling the methods to
     * limit unnecessary string concatenations for log outputs that will be ignored.
     * 
     * @param message the message string to log or just an object
     * @param objects all other string to log (will call toString() on the objects except in the case of exceptions, in
     *            which case, their stack traces are appended at the end
     */
    public void trace(String message, Object... objects) {
        if (!isTraceEnabled()) {
            return;
        }

        StringBuilder buffer = processObjects(message, objects);
        log.trace(buffer.toString());
    }

    /**
     * Helpful for debugging.
     */
    public String getName() {
        return log.getName();
    }

    /**
     * Helpful for debugging
     */
    @Override
    public String toString() {
        return "Logger[" + log + "]";
    }

    /**
     * Process the objects into a Easily readable format.
     * 
     * @param message The message is the first string before object.
     * @param objects The objects
     * @return The string to log for the log call
     */
    @SuppressWarnings("rawtypes")
    public static final StringBuilder processObjects(String message, Object... objects) {
        // A null message is treated as empty, so the output starts with the appended objects.
        message = (message != null) ? message : "";

        // Short circuit the processing is we have no objects.
        if ((objects == null) || (objects.length <= 0)) {
            return new StringBuilder(message);
        }

        // Objects are known to be non-null and non-empty here, so this is always objects.length.
        int numObjects = (objects != null) ? objects.length : 0;
        int numBrackets = LangUtils.count(message, TOKEN);
        List<Throwable> throwables = new ArrayList<Throwable>(1);
        int replaced = 0;
        int pos = 0;

        // First replace the brackets with the first objects.
        for (int i = 0; (replaced < numBrackets) && (i < numObjects); i++) {
            // For exceptions, just collect the exceptions.
            if (objects[i] instanceof Throwable) {
                // A Throwable never fills a token. For "a {} b {}" with (ex, 1, 2), ex is
                // collected, 1 and 2 fill the tokens to give "a 1 b 2", and the stack trace
                // follows.
                throwables.add((Throwable) objects[i]);
            } else {
                replaced++;
                // Tokens are filled left to right, one per non-Throwable argument, until tokens or
                // arguments run out.
                int idx = message.indexOf(TOKEN, pos);
                String value = toString(objects[i]);
                message = message.substring(0, idx) + value + message.substring(idx + TOKEN.length());
                pos = idx + value.length();
            }
        }

        // Then append the rest objects to the message.
        StringBuilder buffer = new StringBuilder(message);
        // Every index the first loop visited either filled a token or was a Throwable, so this sum
        // is the first unvisited index.
        for (int i = replaced + throwables.size(); i < numObjects; i++) {
            // Null is OK to process.
            if (objects[i] == null) {
                buffer.append(", ").append("null");
            }
            // For exceptions, just collect the exceptions.
            else if (objects[i] instanceof Throwable) {
                throwables.add((Throwable) objects[i]);
            }
            // Array handling
            else if (objects[i] instanceof Object[]) {
                processArray(buffer, (Object[]) objects[i]);
            }
            // Map handling.
            else if (objects[i] instanceof Map) {
                processMap(buffer, (Map) objects[i]);
            }
            // Collection handling.
            else if (objects[i] instanceof Collection) {
                processCollection(buffer, (Collection) objects[i]);
            } else {
                // Leftover arguments are appended after ", ". For "count {}" with (3, "x") the
                // result is "count 3, x".
                buffer.append(", ").append(objects[i].toString());
            }
        }

        // Stack traces always come after all text, in the order the Throwables appeared in the
        // arguments.
        processThrowables(buffer, throwables);

        return buffer;
    }

    /**
     * For the {} token, what to print out. It is general enough to handle all classes of objects.
     * 
     * @param o The 'well known', but not annoying to print out, object to print.
     * @return The representation of the object.
     */
    @SuppressWarnings("rawtypes")
    private static final String toString(Object o) {
        // Used for token substitution. Arrays, maps and collections drop the ", " prefix their
        // helpers write, so "items {}" with a list of a and b gives "items [a,b]".
        StringBuilder buffer = new StringBuilder();
        if (o == null) {
            buffer.append("null");
        } else if (o instanceof Object[]) {
            processArray(buffer, (Object[]) o).delete(0, 2);
        } else if (o instanceof Map) {
            processMap(buffer, (Map) o).delete(0, 2);
        } else if (o instanceof Collection) {
            processCollection(buffer, (Collection) o).delete(0, 2);
        } else {
            buffer.append(o.toString());
        }

        return buffer.toString();
    }

    /**
     * Helper method for process the stack traces and append them into the buffer.
     * 
     * @param buffer
     * @param throwables
     */
    @SuppressWarnings("resource")
    private static final void processThrowables(StringBuilder buffer, List<Throwable> throwables) {
        for (Throwable t : throwables) {
            // The toString line is followed by the full printed stack trace, which starts with
            // that same text again.
            buffer.append(", " + t.toString() + "\n");
            // A StringWriter holds no system resource, which is why the unclosed PrintWriter is
            // acceptable.
            StringWriter sw = new StringWriter(1024);
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            buffer.append(sw.toString());
        }
    }

    private static StringBuilder processArray(StringBuilder buffer, Object[] items) {
        // Wrapping the array as a list gives arrays the same LIST_LIMIT truncation as collections.
        return processCollection(buffer, Arrays.asList(items));
    }

    @SuppressWarnings({ "rawtypes", "unused" })
    private static StringBuilder processCollection(StringBuilder buffer, Collection items) {
        if (items != null) {
            int count = 0;
            buffer.append(", [");
            for (Object o : items) {
                // A null element is appended as "null".
                buffer.append((o != null) ? o.toString() : null);
                // Printing stops after LIST_LIMIT elements, and no comma follows the last printed
                // one.
                if (++count >= LIST_LIMIT) {
                    break;
                }
                // The separator is a bare comma: three items give ", [a,b,c]", and twelve give ",
                // [i1,...,i10, ... 2 more]".
                if (count < items.size()) {
                    buffer.append(",");
                }
            }
            if (items.size() > LIST_LIMIT) {
                buffer.append(", ... " + (items.size() - LIST_LIMIT) + " more");
            }
            buffer.append("]");
        } else {
            // A null collection is written as "null" with no leading ", ".
            buffer.append("null");
        }
        return buffer;
    }

    @SuppressWarnings({ "rawtypes", "unused" })
    private static StringBuilder processMap(StringBuilder buffer, Map items) {
        if (items != null) {
            int count = 0;
            buffer.append(", [");
            Set entrySet = items.entrySet();
            for (Object item : entrySet) {
                Map.Entry entry = (Map.Entry) item;
                // Keys and values are concatenated with their own toString, so nested collections
                // inside a map are not truncated.
                buffer.append("{" + entry.getKey() + "=" + entry.getValue() + "}");
                if (++count >= LIST_LIMIT) {
                    break;
                }
                if (count < items.size()) {
                    buffer.append(",");
                }
            }
            // Entries follow the same LIST_LIMIT rule as collections.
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
