/*
 * Server side of the UI link: each inbound session wired by the base listener is added to
 * clientSessions and removed when it ends. All outgoing traffic, whether to one session by id, as
 * a response or as a broadcast, funnels into the private sendMessage(Session, IMessage). That
 * method sends only messages that are instances of the Class the client registered under
 * MESSAGE_TYPE_KEY during the handshake, so each client receives only its own kind of message. The
 * session set is shared with the messaging threads, and every access to it locks on the set.
 */
package com.renrilin.messaging.ui;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for server code that communicates with any number of UIClients.
 * 
 */
public class UIServer extends UISession {

    private static final Logger log = LoggerFactory.getLogger(UIServer.class.getName());

    /**
     * Guarded by its own monitor; senders copy it under the lock and send outside it, so a slow
     * send never blocks sessions being added or removed.
     */
    private final Set<Session> clientSessions = new HashSet<Session>();

    // ===================================================
    // INIT
    // ===================================================

    public UIServer(IMessageProvider provider, IServerReceiver receiver, ILocation location) {
        super(provider, receiver, location);
    }

    // ===================================================
    // Lifecycle
    // ===================================================

    @Override
    public void start() throws IOException {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    protected void inboundSessionCreated(Session session) {
        // The base hook runs before the session is added; on end, the session is removed only
        // after the base hook has run.
        super.inboundSessionCreated(session);
        synchronized (clientSessions) {
            clientSessions.add(session);
        }
    }

    @Override
    protected void sessionEnded(Session session) {
        super.sessionEnded(session);
        synchronized (clientSessions) {
            clientSessions.remove(session);
        }
    }

    // ===================================================
    // Sending Messages
    // ===================================================

    public void sendMessage(long sessionId, IMessage msg) {
        // Searches a copy; the first session with a matching id gets the message, and no match
        // only logs a warning.
        Set<Session> sessions = new HashSet<Session>();
        synchronized (clientSessions) {
            sessions.addAll(clientSessions);
        }
        for (Session s : sessions) {
            if (s.getSessionId() == sessionId) {
                sendMessage(s, msg);
                return;
            }
        }

        log.warn("Unable to send message, session not found. session=" + sessionId + ", message=" + msg);
    }

    /**
     * Returns null when no client session has this id.
     */
    public Session getSession(long sessionId) {
        synchronized (clientSessions) {
            for (Session s : clientSessions) {
                if (s.getSessionId() == sessionId) {
                    return s;
                }
            }
        }

        return null;
    }

    public boolean isSession() {
        synchronized (clientSessions) {
            if (!clientSessions.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty app code never matches; a session counts only if its APP_CODE property is a
     * non-empty string equal to appCode.
     */
    public boolean isConnected(String appCode) {
        if (!LangUtils.hasValue(appCode)) {
            return false;
        }

        synchronized (clientSessions) {
            if (!clientSessions.isEmpty()) {
                for (Session s : clientSessions) {
                    String ac = (String) s.get(Property.APP_CODE);
                    if (LangUtils.hasValue(ac)) {
                        if (ac.equals(appCode)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the UI is connected that can handle the type specified
     * 
     * @param desiredType
     *        the message type to check for
     */
    public boolean isConnected(Class desiredType) {
        synchronized (clientSessions) {
            if (!clientSessions.isEmpty()) {
                for (Session s : clientSessions) {
                    Class sessionType = (Class) s.get(Property.MESSAGE_TYPE_KEY);
                    if (sessionType != null) {
                        // The session's registered type must be the same as desiredType or a
                        // supertype of it: a session registered for Number matches Integer, but
                        // one registered for Integer does not match Number.
                        if (sessionType.isAssignableFrom(desiredType)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void sendBroadcast(IMessage message) {
        Set<Session> sessions = new HashSet<Session>();
        synchronized (clientSessions) {
            sessions.addAll(clientSessions);
        }

        if (!sessions.isEmpty()) {
            for (Session s : sessions) {
                sendMessage(s, message);
            }
        }
    }

    public void sendResponse(IMessage requestMessage, IMessage responseMessage) {
        // The request id is copied only when the two messages are a request and a response, so the
        // client can pair the reply with its request; otherwise the response is sent unchanged.
        if (responseMessage instanceof IResponseMessage && requestMessage instanceof IRequestMessage) {
            IRequestMessage request = (IRequestMessage) requestMessage;
            IResponseMessage response = (IResponseMessage) responseMessage;
            response.setRequestId(request.getRequestId());
        }
        // Replies on the session the request arrived on, so only that client receives it.
        sendMessage(requestMessage.getSession(), responseMessage);
    }

    /**
     * Sends a <code>response</code> to a <code>request</code> if the request is not null, broadcast a message otherwise.
     * 
     * @param request
     *        the IMessage request - may be null
     * @param response
     *        the IMessage response
     * @see #sendBroadcast(IMessage)
     * @see #sendResponse(IMessage, IMessage)
     */
    public void sendMessage(IMessage request, IMessage response) {
        // A null request turns the response into a broadcast to every client session.
        if (request != null) {
            sendResponse(request, response);
        }
        else {
            sendBroadcast(response);
        }
    }

    private void sendMessage(Session session, IMessage message) {
        try {
            Class messageType = (Class) session.get(Property.MESSAGE_TYPE_KEY);
            if (messageType != null) {
                // Messages that are not instances of the session's registered type are skipped
                // with no log line, which is how a broadcast reaches only the clients registered
                // for that type.
                if (messageType.isInstance(message)) {
                    if (log.isTraceEnabled()) {
                        // Serializing here only gives the trace line a byte count; null bytes
                        // count as 0.
                        byte[] bytes = message.toBytes();
                        long byteCount = bytes != null ? bytes.length : 0;
                        log.trace("SENDING {} ({} bytes) to UI - {}", message.getClass().getSimpleName(), byteCount, message);
                    }
                    else if (log.isDebugEnabled()) {
                        log.debug("SENDING " + message.getClass().getSimpleName() + " to UI - " + message);
                    }
                    session.sendMessage(message);
                }
            }
            else {
                // A session that never completed the type handshake has no key and gets nothing.
                log.warn("Missing message type key! - message=" + message + ", session=" + session);
            }
        } catch (MessagingClosed mc) {
            // A closed connection is logged at DEBUG only; any other exception is logged at INFO
            // and swallowed, so one failing client does not stop a broadcast loop over the others.
            log.debug("UI connection closed sending " + message);
        } catch (Exception e) {
            log.info("Exception sending message to UI!" + e + ", " + this, e);
        }
    }
}
