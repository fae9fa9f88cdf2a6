/*
 * Carries a log4j logging event as a token message. The event constructor flattens level,
 * application name, class, method and text (with any stack trace appended) into five values and
 * hands them to the superclass. fromBytes reads the values back in that same order.
 * getLoggingEvent then rebuilds a local log4j event from the fields, so an instance filled by
 * fromBytes can be replayed into log4j.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.message.TokenMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class LogMessage extends TokenMessage implements IMessage {
    private static final long serialVersionUID = -5727235272137234551L;

    private Level level;
    private String applicationName;
    private String className;
    private String methodName;
    private String message;

    /**
     * Leaves every field null until fromBytes fills them.
     */
    public LogMessage() {
    }

    public LogMessage(String applicationName, LoggingEvent event) {
        final String rendered = event.getRenderedMessage();
        // A null rendered message becomes empty text, so an event with only a stack trace gets a
        // message with no leading newline.
        final StringBuffer msg = new StringBuffer(rendered == null ? "" : rendered);

        if (event.getThrowableInformation() != null) {
            Throwable t = event.getThrowableInformation().getThrowable();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.close();
            if (msg.length() > 0) {
                msg.append("\n");
            }
            msg.append(sw.getBuffer().toString());
        }

        this.level = event.getLevel();
        this.applicationName = applicationName;
        // className and methodName come from event properties and stay null when the event lacks
        // them.
        this.className = event.getProperty("className");
        this.methodName = event.getProperty("methodName");
        this.message = msg.toString();

        // The order here (level, application, class, method, message) must match the token order
        // that fromBytes reads.
        setValue(arrayToString(new Object[] {level.toString(), this.applicationName, this.className, this.methodName,
            this.message, }));
    }

    public LoggingEvent getLoggingEvent() {
        Logger logger = Logger.getLogger(this.className);

        // The throwable is passed as null because any stack trace is already in the message text;
        // for application "crm" and message "boom" the text becomes "[crm] boom".
        LoggingEvent event = new LoggingEvent(className, logger, level, "[" + applicationName + "] " + message, null);
        event.setProperty("loggerName", className);
        event.setProperty("className", className);
        event.setProperty("methodName", methodName);
        return event;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);

        StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }

        String v;

        // Each field is read only while tokens remain, so a short token list leaves later fields
        // at their previous values; log4j maps an unrecognised level name to DEBUG.
        if (tokens.hasMoreTokens()) {
            v = tokens.nextToken();
            this.level = Level.toLevel(v);
        }

        if (tokens.hasMoreTokens()) {
            applicationName = tokens.nextToken();
        }

        if (tokens.hasMoreTokens()) {
            className = tokens.nextToken();
        }

        if (tokens.hasMoreTokens()) {
            methodName = tokens.nextToken();
        }

        if (tokens.hasMoreTokens()) {
            message = tokens.nextToken();
        }
    }

    /**
     * Returns the serialization id, so the remote id changes whenever that constant does.
     */
    public long getRemoteId() {
        return LogMessage.serialVersionUID;
    }
}
