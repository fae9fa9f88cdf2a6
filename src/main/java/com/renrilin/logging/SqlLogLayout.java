/*
 * Formats each log4j event as a compact SQL log record that refers to the statement and the call
 * stack by their MD5 hex hashes. The first time a statement hash or stack hash is seen, a line
 * mapping the hash to its full text is written before the record, and later events repeat only the
 * hashes. The two hash sets persist across format calls and are never cleared.
 */
package com.renrilin.logging;

import com.twmacinta.util.MD5;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class SqlLogLayout extends Layout {

    private Set<String> stackSet = new HashSet<String>();
    private Set<String> statementSet = new HashSet<String>();
    private DateFormat timeFormatter = new SimpleDateFormat("MM.dd.yy HH:mm:ss.SSS");

    public void activateOptions() {}

    @SuppressWarnings("boxing")
    public String format(LoggingEvent event) {
        StringBuilder sb = new StringBuilder();
        // The event message must be a String; the cast fails for any other message type.
        String sqlStatement = (String)event.getMessage();
        String sqlmd5 = new MD5(sqlStatement).asHex();

        if (!statementSet.contains(sqlmd5)) {
            sb.append(sqlmd5 + " => " + sqlStatement + "\n");
            statementSet.add(sqlmd5);
        }

        // Capture the current call stack; each distinct stack is written out once
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The new Throwable captures the stack at this point, including log4j's own frames, so
        // identical call paths give identical text and hash.
        new Throwable().printStackTrace(pw);
        pw.close();
        String stack = sw.toString();
        String stackmd5 = new MD5(stack).asHex();

        if (!stackSet.contains(stackmd5)) {
            sb.append(stackmd5 + " => " + stack + "\n");
            stackSet.add(stackmd5);
        }

        sb.append("SQLLOG: " + event.getThreadName() + ":");
        String dateStr = timeFormatter.format(event.getTimeStamp());
        // Record line form: "SQLLOG: thread:time: statementHash:stackHash".
        sb.append(dateStr + ": " + sqlmd5 + ":" + stackmd5 + "\n");

        return sb.toString();
    }

    /**
     * Returning true tells log4j appenders that this layout does not render the event's throwable,
     * which leaves that output to the appender.
     */
    public boolean ignoresThrowable() {
        return true;
    }

}
