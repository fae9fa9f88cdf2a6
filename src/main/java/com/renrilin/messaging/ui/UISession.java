/*
 * Base for both ends of the UI link, owning the message provider and the session listeners. The
 * server end calls start to listen on location, and InboundListener wires each new session; the
 * client end calls connect, and OutboundListener wires the remote session. A handshake decides
 * what each client receives. After connect(type), the ready client sends SetMessageTypeMessage
 * with the type name and a client id. The server resolves the name with Class.forName, stores the
 * class under MESSAGE_TYPE_KEY and replies with SetMessageTypeResultMessage, which calls the
 * client receiver's connected(). Subclasses follow session creation and end through the three
 * protected hooks.
 */
package com.renrilin.messaging.ui;

import com.ixlatra.service.ui.message.LogMessage;
import com.renrilin.messaging.ui.message.SetMessageTypeMessage;
import com.renrilin.messaging.ui.message.SetMessageTypeResultMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rolls up both the messaging infrastructures that manage UI communication.
 * 
 * 
 */
public abstract class UISession {

    private static final Logger log = LoggerFactory.getLogger(UISession.class.getName());

    /**
     * Session property keys.
     */
    public interface Property {

        /**
         * Keys are prefixed with this class's name, so they stay apart from other data stored in
         * the same session; this one holds a Class, on the client from connect's session data and
         * on the server from the handshake.
         */
        public static final String MESSAGE_TYPE_KEY = UISession.class.getName() + ".messageTypeKey";

        public static final String APP_CODE = UISession.class.getName() + ".appCode";

        /**
         * Server side only: the id the client sent in its handshake.
         */
        public static final String UICLIENT_SESSION_ID = UISession.class.getName() + ".uiClientSessionId";

        public static final String DISCONNECT_NORMALLY = UISession.class.getName() + ".disconnectNormally";

        public static final String PASSWORD = UISession.class.getName() + ".userEnteredPassword";

    }

    private final ILocation location;

    /**
     * Falls back to this object when no receiver is passed and the subclass implements IReceiver;
     * otherwise it may stay null.
     */
    private IReceiver receiver;

    /**
     * Null exactly when receiver is null; otherwise it is registered for ISessionMessage on every
     * inbound and outbound session.
     */
    private final MessageReceiverProxy proxyReceiver;

    private IMessageProvider provider;

    private final ISessionListener inboundListener = new InboundListener();

    private final ISessionListener outboundListener = new OutboundListener();

    /**
     * Set only by start and reset by stop; it keeps a second start from opening another local
     * listener.
     */
    private boolean inboundListening = false;

    /**
     * Extra receivers keyed by message type, guarded by this object's monitor; sessionCreated
     * copies the list, so an entry added later applies only to sessions created after it.
     */
    private List<ReceiverEntry> receivers = new ArrayList<ReceiverEntry>();

    // ---------------------------
    // Starting/Stopping
    // ---------------------------

    public UISession(IMessageProvider provider, IReceiver receiver, ILocation location) {
        this.location = location;

        if (receiver != null) {
            this.receiver = receiver;
        }
        else {
            // Lets a subclass act as its own receiver by implementing IReceiver.
            if (this instanceof IReceiver) {
                this.receiver = (IReceiver) this;
            }
            else {
                log.warn("NO IReceiver provided.");
            }
        }

        if (this.receiver != null) {
            proxyReceiver = new MessageReceiverProxy(this.receiver);
        }
        else {
            proxyReceiver = null;
        }

        this.provider = provider;

        // Without a provider, a default one is built, named UI, with two workers and security
        // disabled; either way it is started here, so start and connect need no separate provider
        // setup.
        if (this.provider == null) {
            MessageProviderOptions options = new MessageProviderOptions();
            options.name = "UI";
            options.numWorkers = 2;
            options.securityEnabled = false;
            this.provider = new MessageProvider(options);
        }
        this.provider.start();
    }

    public synchronized void addMessageReceiver(IServerReceiver messageReceiver, Class messageType) {
        receivers.add(new ReceiverEntry(new MessageReceiverProxy(messageReceiver), messageType));
    }

    /**
     * Opens the local session at most once until stop resets the flag; synchronized so two
     * concurrent calls cannot both open it.
     */
    protected synchronized void start() throws IOException {
        if (inboundListening) {
            return;
        }

        provider.openLocalSession(inboundListener, location);
        inboundListening = true;
    }

    public boolean isListening() {
        return inboundListening;
    }

    public ILocation getLocation() {
        return location;
    }

    protected void connect(Class<?> messageType) throws IOException {
        Map<Object, Object> sessionData = null;
        // With a null type no session data is sent, so sessionReady skips the handshake and
        // connected() is never called for this session.
        if (messageType != null) {
            sessionData = new HashMap<Object, Object>();
            sessionData.put(Property.MESSAGE_TYPE_KEY, messageType);
        }

        provider.openRemoteSession(outboundListener, location, sessionData);
    }

    public void stop() {
        if (provider != null) {
            // Closes the local listener first, waits 200 ms, then stops the provider; an interrupt
            // only cuts the wait short.
            provider.closeLocal(location);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // ignored
            }
            provider.stop();
        }
        inboundListening = false;

        SystemOut.info(getClass(), "stop", "UISession stopped.");
    }

    /**
     * These hooks are called from the listeners after a session is wired or when it ends; they do
     * nothing here.
     */
    protected void outboundSessionCreated(Session session) {

    }

    protected void inboundSessionCreated(Session session) {

    }

    protected void sessionEnded(Session session) {

    }

    // ---------------------------
    // Inner Classes
    // ---------------------------

    private class ReceiverEntry {

        private final MessageReceiverProxy proxy;

        private final Class messageType;

        private ReceiverEntry(MessageReceiverProxy proxy, Class messageType) {
            this.proxy = proxy;
            this.messageType = messageType;
        }

        public MessageReceiverProxy getProxy() {
            return proxy;
        }

        public Class getMessageType() {
            return messageType;
        }
    }

    private class OutboundListener implements ISessionListener, IMessageReceiver {

        /**
         * Read from the clock once, when this listener is built together with the UISession, so
         * every connect from the same object sends the same id.
         */
        private final long clientSessionId;

        private OutboundListener() {
            clientSessionId = System.currentTimeMillis();
        }

        public void sessionCreated(Session session) {
            // Handshake replies come to this listener, while session messages go to the receiver
            // through the proxy; the subclass hook runs after both are registered.
            session.setMessageReceiver(this, com.renrilin.messaging.ui.message.SetMessageTypeResultMessage.class);
            session.setMessageReceiver(proxyReceiver, ISessionMessage.class);

            outboundSessionCreated(session);
        }

        public void sessionReady(Session session) {
            // The type was put into the session data by connect; sending its name starts the
            // handshake that the server answers in InboundListener.
            Class<?> messageType = (Class) session.get(Property.MESSAGE_TYPE_KEY);
            if (messageType != null) {
                try {
                    session.sendMessage(new com.renrilin.messaging.ui.message.SetMessageTypeMessage(messageType.getName(), clientSessionId));
                } catch (MessageException e) {
                    log.warn("Exception sending message type message! - session=" + session, e);
                }
            }
        }

        public void sessionEnded(Session session) {
            // Subclass cleanup runs before the receiver hears disconnected(); the receiver must be
            // an IClientReceiver here, or the cast throws.
            UISession.this.sessionEnded(session);
            IClientReceiver r = (IClientReceiver) receiver;
            r.disconnected();
        }

        public void receiveMessage(IMessage message) {
            // The server's handshake reply is the only message expected here, and it triggers
            // connected() on the receiver.
            if (message instanceof com.renrilin.messaging.ui.message.SetMessageTypeResultMessage) {
                IClientReceiver r = (IClientReceiver) receiver;
                r.connected();
            }
            else {
                log.warn("Unexpected message received by UISession's OutboundListener - " + message);
            }
        }
    }

    private class InboundListener implements ISessionListener, IMessageReceiver {

        private InboundListener() {

        }

        public void sessionCreated(Session session) {
            // This listener takes the handshake and both log message types, the proxy takes
            // session messages, and each extra receiver takes its own type; the subclass hook runs
            // last.
            session.setMessageReceiver(this, SetMessageTypeMessage.class);
            session.setMessageReceiver(this, com.renrilin.messaging.ui.message.SetMessageTypeMessage.class);

            session.setMessageReceiver(this, LogMessage.class);
            session.setMessageReceiver(this, com.renrilin.messaging.ui.message.LogMessage.class);

            session.setMessageReceiver(proxyReceiver, ISessionMessage.class);

            List<ReceiverEntry> entries;
            // Copies under the lock so addMessageReceiver can run while sessions are being wired.
            synchronized (UISession.this) {
                entries = new ArrayList<ReceiverEntry>(receivers);
            }
            for (ReceiverEntry entry : entries) {
                session.setMessageReceiver(entry.getProxy(), entry.getMessageType());
            }

            inboundSessionCreated(session);
        }

        public void sessionReady(Session session) {

        }

        public void sessionEnded(Session session) {
            UISession.this.sessionEnded(session);
        }

        public void receiveMessage(IMessage message) {
            // Remote events are logged at INFO whatever their original level, using only the
            // rendered text.
            if (message instanceof com.renrilin.messaging.ui.message.LogMessage) {
                // Newer log message: carries the remote logger name, so the event is logged under that logger.
                com.renrilin.messaging.ui.message.LogMessage m = (com.renrilin.messaging.ui.message.LogMessage) message;
                // An event without a logger name is dropped.
                if (LangUtils.hasValue(m.getLoggingEvent().getLoggerName())) {
                    Logger l = LoggerFactory.getLogger(m.getLoggingEvent().getLoggerName());
                    l.info(m.getLoggingEvent().getRenderedMessage());
                }
            }
            else if (message instanceof LogMessage) {
                // Older log message: it does not use the remote Logger name (all logs go thru the same Logger).
                LogMessage m = (LogMessage) message;
                log.info(m.getLoggingEvent().getRenderedMessage());
            }
            else if (message instanceof SetMessageTypeMessage) {
                SetMessageTypeMessage msg = (SetMessageTypeMessage) message;
                Session session = msg.getSession();
                String messageType = msg.getMessageType();
                long clientSessionId = msg.getClientSessionId();
                try {
                    // Class.forName resolves the name in this JVM; an unknown class logs a warning
                    // and sends no reply, so the client never gets connected() and UIServer skips
                    // this session for lack of a type.
                    session.put(Property.MESSAGE_TYPE_KEY, Class.forName(messageType));
                    session.put(Property.UICLIENT_SESSION_ID, clientSessionId);
                    // The reply goes back on the same session and completes the client's
                    // handshake.
                    session.sendMessage(new SetMessageTypeResultMessage());
                } catch (ClassNotFoundException e) {
                    log.warn("Class not found for set message type! - messageType=" + messageType + ", session=" + session);
                } catch (MessageException e) {
                    log.warn("Exception sending set message type result! - session=" + session);
                }
            }
            else if (message instanceof com.renrilin.messaging.ui.message.SetMessageTypeMessage) {
                com.renrilin.messaging.ui.message.SetMessageTypeMessage msg = (com.renrilin.messaging.ui.message.SetMessageTypeMessage) message;
                Session session = msg.getSession();
                String messageType = msg.getMessageType();
                long clientSessionId = msg.getClientSessionId();
                try {
                    session.put(Property.MESSAGE_TYPE_KEY, Class.forName(messageType));
                    session.put(Property.UICLIENT_SESSION_ID, clientSessionId);
                    session.sendMessage(new com.renrilin.messaging.ui.message.SetMessageTypeResultMessage());
                } catch (ClassNotFoundException e) {
                    log.warn("Class not found for set message type! - messageType=" + messageType + ", session=" + session);
                } catch (MessageException e) {
                    log.warn("Exception sending set message type result! - session=" + session);
                }
            }
        }
    }
}
