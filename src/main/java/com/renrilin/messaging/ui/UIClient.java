/*
 * Client side of the UI link: connect opens a remote session, outboundSessionCreated records it in
 * serverSession, and every send, request and forwarded log event goes through that one session.
 * While it is null or closed, sends are dropped with a trace line instead of failing. Log
 * categories attach a ClientLogAppender to a log4j logger, so matching events come back through
 * log() as LogMessages tagged with appCode. When the session ends, all those appenders are
 * detached and the map is cleared, so categories must be added again after reconnecting.
 */
package com.renrilin.messaging.ui;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.ui.message.LogMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Base class for UI code connecting to a UIServer.
 * 
 */
public class UIClient extends UISession {

    private static final Logger log = LoggerFactory.getLogger(UIClient.class.getName());

    /**
     * Set when the outbound session is created and nulled when it ends; null or closed means not
     * connected.
     */
    protected Session serverSession;

    private final String appCode;

    /**
     * Category name to the appender attached for it, kept so a later add or the session end can
     * detach exactly that appender.
     */
    private final Map<String, Appender> logCategories = new HashMap<String, Appender>();

    // ===================================================
    // INIT
    // ===================================================

    public UIClient(String appCode, IClientReceiver reciever, ILocation location) {
        // A null provider makes UISession build and start its own default provider.
        this(appCode, null, reciever, location);
    }

    public UIClient(String appCode, IMessageProvider provider, IClientReceiver receiver, ILocation location) {
        super(provider, receiver, location);

        this.appCode = appCode;
    }

    // ===================================================
    // GET/SET
    // ===================================================

    public String getAppCode() {
        return appCode;
    }

    // ===================================================
    // LOGGING
    // ===================================================

    public void addLogCategory(String category) {
        addLogCategory(category, Level.WARN);
    }

    public void addLogCategory(String category, Level level) {
        ClientLogAppender appender = new ClientLogAppender(this);
        // put returns the appender already registered for this category, if any; removing it from
        // the logger keeps a second call for the same category from sending each event twice.
        Appender previous = logCategories.put(category, appender);

        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(category);
        if (previous != null) {
            logger.removeAppender(previous);
        }
        // The level is set on the category's logger itself, so it also changes what that logger
        // passes to its other appenders; the one-argument form uses WARN.
        logger.setLevel(level);
        logger.addAppender(appender);
    }

    // ===================================================
    // SESSIONS
    // ===================================================

    @Override
    protected void outboundSessionCreated(Session session) {
        serverSession = session;
    }

    @Override
    protected void sessionEnded(Session session) {
        // Detaches every appender before clearing the map, otherwise the log4j loggers would keep
        // appenders bound to a session that has ended.
        for (String cat : logCategories.keySet()) {
            Appender appender = logCategories.get(cat);
            org.apache.log4j.Logger.getLogger(cat).removeAppender(appender);
        }
        logCategories.clear();

        // Nulling the field makes isConnected false, so ClientLogAppender stops forwarding.
        serverSession = null;

        super.sessionEnded(session);
    }

    // ===================================================
    // OTHER
    // ===================================================

    @Override
    public void connect(Class messageType) throws IOException {
        super.connect(messageType);
    }

    public void sendMessage(IMessage message) {
        if (serverSession == null || serverSession.isClosed()) {
            log.trace("Session is closed.");
            return;
        }
        try {
            if (log.isTraceEnabled()) {
                log.trace("UI sending message... " + message);
            }
            serverSession.sendMessage(message);
        } catch (MessagingClosed mc) {
            log.trace("Session is closed.");
        } catch (MessageException e) {
            log.warn("Exception sending to outgoing! - message=" + message + ", e=" + e, e);
        }
    }

    public void sendRequest(IRequestMessage request) {
        // Delegates to the three-argument form with null receiver and null context, not to the
        // two-argument form.
        sendRequest(request, null, null);
    }

    public void sendRequest(IRequestMessage request, Object context) {
        if (serverSession == null || serverSession.isClosed()) {
            log.trace("Session is closed.");
            return;
        }
        try {
            if (log.isTraceEnabled()) {
                log.trace("UI sending message... " + request);
            }
            serverSession.sendRequest(request, context);
        } catch (MessagingClosed mc) {
            log.trace("Session is closed.");
        } catch (MessageException e) {
            log.warn("Exception sending to outgoing! - message=" + request + ", e=" + e, e);
        }
    }

    public void sendRequest(IRequestMessage request, Object receiver, Object context) {
        if (serverSession == null || serverSession.isClosed()) {
            log.trace("Session is closed.");
            return;
        }
        try {
            if (log.isTraceEnabled()) {
                log.trace("UI sending message... " + request);
            }
            serverSession.sendRequest(request, receiver, context);
        } catch (MessagingClosed mc) {
            log.trace("Session is closed.");
        } catch (MessageException e) {
            log.warn("Exception sending to outgoing! - message=" + request + ", e=" + e, e);
        }
    }

    public void log(LoggingEvent event) {
        // Goes through sendMessage, so an event arriving after disconnect is dropped there as
        // well.
        sendMessage(new LogMessage(appCode, event));
    }

    // ===================================================
    // Connected Checks
    // ===================================================

    public boolean isConnected() {
        return (serverSession != null && !serverSession.isClosed());
    }
}
