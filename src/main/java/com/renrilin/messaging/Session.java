package com.renrilin.messaging;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.net.Inet4Address;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.utils.Time;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Container for a message session.
 */
public class Session {
    // ### Private constants
    private static final long DISCARDED_LOG_INTERVAL = 60000; // only log every minute

    // ### Private attributes
    private static final Logger log = LoggerFactory.getLogger(Session.class.getName());

    private boolean isLocal = false;
    private final long sessionId;
    private final long startedTime;

    /**
     * The entries are ordered from supertypes to subtypes, as described in setMessageReceiver and
     * findReceiver.
     */
    private final ArrayList<Pair> messageTypes = new ArrayList<Pair>();
    /**
     * This map holds request contexts keyed by Long request id alongside any other objects callers
     * put. All keys share one namespace, and the map has no locking.
     */
    private final Map<Object, Object> container = new HashMap<Object, Object>();
    private IMessageFactory messageFactory;
    private ISessionListener listener;
    private final IMessageSender sender;
    private IMessageProvider messageProvider;
    private Location localLocation;
    private Location remoteLocation;
    private boolean closed;
    private Exception startException;
    private boolean direct;
    private ICipherPair cipherPair;
    private ICipherPair headerCipherPair;
    private boolean usingProtoMoverHeaders = false;
    private boolean hasEncryptedHeaders = false;
    private boolean blacklisted;
    private NonceManager sendingNonceManager = NonceManager.CreateNonceManager();
    private NonceManager receivingNonceManager = NonceManager.CreateNonceManager();
    private byte[] clientWriteMacSecret;
    private byte[] serverWriteMacSecret;
    private int discardedCount;
    private long discardedBytes;
    private long lastDiscardedLogTz;
    private int discardedCountSinceLastLog;
    private long discardedBytesSinceLastLog;

    // ### Public constructors
    public Session(long sessionId, IMessageSender sender) {
        this.sessionId = sessionId;
        this.sender = sender;
        startedTime = Time.getNowInMillis();
    }

    public Session(long sessionId, IMessageSender sender, ISessionListener listener) {
        this(sessionId, sender);

        this.listener = listener;
    }

    // ### Public methods

    /**
     * <p>
     * Get the time that this Session was created
     * </p>
     */
    public long getStartedTime() {
        return startedTime;
    }

    public IMessageFactory getMessageFactory() {
        return messageFactory;
    }

    public void setMessageFactory(IMessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    public IMessageProvider getMessageProvider() {
        return messageProvider;
    }

    public void setMessageProvider(IMessageProvider messageProvider) {
        this.messageProvider = messageProvider;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public ISessionListener getSessionListener() {
        return listener;
    }

    public IMessageSender getMessageSender() {
        return sender;
    }

    /**
     * Set the IMessageReceiver to process messages of the specified message class.
     */
    public void setMessageReceiver(IMessageReceiver receiver, Class<?> messageType) {
        // Both legacy IMessage types and protobuf Message types are accepted, because a
        // ProtoWrapper is dispatched by the class of the proto it wraps.
        if (!IMessage.class.isAssignableFrom(messageType) && !Message.class.isAssignableFrom(messageType)) {
            throw new ClassCastException("Attempt to set a receiver for a non-message type: " + messageType);
        }

        // Get the position
        int size = messageTypes.size();
        int i = 0;
        Class<?> foundType = null;

        for (i = 0; i < size; i++) {
            Pair pair = messageTypes.get(i);
            if (messageType.isAssignableFrom(pair.type)) {
                foundType = pair.type;
                break;
            }
        }

        Pair newPair = new Pair(messageType, receiver);
        // An exact match replaces the old receiver. Otherwise the new, more general type is
        // inserted ahead of its subtypes.
        if (foundType != null && foundType.equals(messageType)) {
            messageTypes.set(i, newPair);
        } else {
            messageTypes.add(i, newPair);
        }
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getLastActivityTime() {
        // Activity is the later of the last read and last write times reported by the sender.
        return Math.max(getLastReadTime(), getLastWriteTime());
    }

    public final long getLastReadTime() {
        return sender.getLastReadTime();
    }

    public final long getLastWriteTime() {
        return sender.getLastWriteTime();
    }

    public boolean isActive() {
        return sender.isActive();
    }

    /**
     * <p>
     * Receive a message
     * </p>
     * 
     * @param message
     */
    public void receiveMessage(IMessage message) {

        if (log.isTraceEnabled()) {
            if (message instanceof ProtoWrapper) {
                log.trace("Session.receiveMessage(" + ((ProtoWrapper) message).getMessage().getClass().getCanonicalName() + ")");
            } else {
                log.trace("Session.receiveMessage(" + message.getClass().getCanonicalName() + ")");
            }
        }

        IMessageReceiver receiver = findReceiver(message);

        if (receiver != null) {
            receiver.receiveMessage(message);
        } else {
            // The message as received had no receiver, so a legacy equivalent is tried. If there
            // is none, the same message is looked up again and is dropped with only a warning.
            if (message instanceof ProtoWrapper && ProtoFactory.hasLegacyEquivalent((ProtoWrapper) message)) {
                message = ProtoFactory.convertToLegacy((ProtoWrapper) message);
            }

            receiver = findReceiver(message);
            if (receiver != null) {
                receiver.receiveMessage(message);
            } else if (message instanceof ProtoWrapper) {
                log.warn("**** No receiver assigned for message type " + ((ProtoWrapper) message).getMessage().getClass() + ", " + this);
            } else {
                log.warn("**** No receiver assigned for message type " + message.getClass() + ", " + this);
            }
        }
    }

    /**
     * <p>
     * Send a message
     * </p>
     * 
     * @param message
     *            IMessage
     * @throws MessagingClosed
     */
    public void sendMessage(IMessage message) throws MessagingClosed, MessageException {
        try {
            message.setSession(this);

            // convert to proto if the headers are proto and the message isn't already a proto
            if (isUsingProtoMoverHeaders() &&
                    !(message instanceof ProtoWrapper) &&
                    (message instanceof IProtobufSerializable)) {

                // Without a proto equivalent the legacy message is still sent, even on a session
                // that uses proto headers.
                if (ProtoFactory.hasProtoEquivalent((IProtobufSerializable) message)) {
                    message = ProtoFactory.convertToProtoMessage((IProtobufSerializable) message);
                    // The converted message is a different object, so it needs the session set as
                    // well.
                    message.setSession(this);
                } else if (log.isTraceEnabled()) {
                    log.trace("Session tried to convert '" + message.getClass().getCanonicalName() +
                            "' to proto, but could not find a proto equivalent. Sending the legacy message.");
                }
            }

            // attempt to convert to legacy if legacy is needed
            if (!isUsingProtoMoverHeaders() && message instanceof ProtoWrapper) {
                // A session without proto headers can carry only legacy messages, so a proto with
                // no legacy equivalent fails the send instead of going out.
                if (ProtoFactory.hasLegacyEquivalent((ProtoWrapper) message)) {
                    message = ProtoFactory.convertToLegacy((ProtoWrapper) message);
                    message.setSession(this);
                } else {
                    throw new MessageException("Could not send Proto wrapped message " +
                            message.getClass().getCanonicalName() +
                            ". Session requires legacy messages, and ProtoFactory could not find a legacy equivalent. " +
                            "Check the type conversion map in ProtoFactory.");
                }
            }

            if (log.isTraceEnabled()) {
                if (message instanceof ProtoWrapper) {
                    log.trace("Session.sendMessage(" + ((ProtoWrapper) message).getMessage().getClass().getCanonicalName());
                } else {
                    log.trace("Session.sendMessage(" + message.getClass().getCanonicalName() + ")");
                }
            }

            sender.sendMessage(message);

        } catch (MessagingClosed e) {
            if (log.isDebugEnabled()) {
                log.debug("MessageSender is closed.  Closing session=" + this);
            }
            // A closed sender closes this whole session before the exception is passed on to the
            // caller.
            close();
            throw e;
        } catch (MessageDiscardedException e) {
            if (log.isTraceEnabled()) {
                log.trace("MESSAGE DISCARDED: " + message.getClass() + ": " + this);
            }
            // A discarded message is only counted and logged, and the caller sees no exception.
            trackDiscarded(message, e.getLength());
        }
    }

    private void trackDiscarded(IMessage message, int length) {
        discardedCount++;
        discardedBytes += length;
        discardedCountSinceLastLog++;
        discardedBytesSinceLastLog += length;

        // This logs at most once per DISCARDED_LOG_INTERVAL. The since-last-log counters reset
        // after each log, while the totals keep growing. Because lastDiscardedLogTz starts at 0,
        // the first discard always logs. Example: if 5 discards of 100 bytes follow a logged one
        // within the interval and a sixth comes after it, the log shows numDiscarded=6,
        // bytesDiscarded=600.
        long now = System.currentTimeMillis();
        if (now - lastDiscardedLogTz > DISCARDED_LOG_INTERVAL) {
            log.warn("MESSAGE DISCARDED: numDiscarded=" + discardedCountSinceLastLog + ", bytesDiscarded="
                    + discardedBytesSinceLastLog + ", lastDiscardedLogTz=" + lastDiscardedLogTz + ", totalNumDiscarded="
                    + discardedCount + ", totalBytesDiscarded=" + discardedBytes + ", " + message.getClass() + ": " + this);
            lastDiscardedLogTz = now;
            discardedCountSinceLastLog = 0;
            discardedBytesSinceLastLog = 0;
        }
    }

    /**
     * <p>
     * Send an asynchronous request.
     * </p>
     * <p>
     * This will take care of putting the MessageContext in this session with the correct key and setting the context
     * onto the MessageContext. It will then call this session's sendMessage.
     * </p>
     * 
     * @param request
     *            The request to send
     * @throws MessagingClosed
     * @throws MessageException
     */
    public void sendRequest(IRequestMessage request) throws MessageException {
        sendRequest(request, null);
    }

    /**
     * <p>
     * Send an asynchronous request with a context.
     * </p>
     * <p>
     * The context is wrapped in a MessageContext stored in this session, and persists when the response handler gets
     * it back.
     * </p>
     * 
     * @param context
     *            The context that will be wrapped in the MessageContext and given to the response handler
     * @param request
     *            The request to send
     * @throws MessagingClosed
     * @throws MessageException
     */
    public void sendRequest(IRequestMessage request, Object context) throws MessagingClosed, MessageException {

        MessageContext ctx = new MessageContext(request, context);
        // The context is stored before the request is sent, so a response that arrives right away
        // can find it. The key must be a Long, because getMessageContext and removeMessageContext
        // look it up with a Long of the same id. A second request with the same id replaces the
        // earlier context.
        put(new Long(request.getRequestId()), ctx);

        sendMessage(request);
    }

    /**
     * <p>
     * Send an asynchronous request with a context and a receiver for the response.
     * </p>
     * 
     * @param request
     *            The request message to send
     * @param receiver
     *            The receiver to send the responses back to. This may not be the receiver who sent the request.
     * @param context
     *            This is the context that will be wrapped with your MessageContext for you to access when your response
     *            comes back.
     * @throws MessagingClosed
     * @throws MessageException
     */
    public void sendRequest(IRequestMessage request, Object receiver, Object context) throws MessagingClosed, MessageException {
        MessageContext ctx = new MessageContext(request, receiver, context);
        // This is stored under the same Long key as in the two-argument sendRequest, and the given
        // receiver travels in the context.
        put(new Long(request.getRequestId()), ctx);

        sendMessage(request);
    }

    public void close() {
        // The closed flag makes repeated calls do nothing, such as the call from sendMessage on
        // MessagingClosed. The provider is told first and the sender is closed after it. A missing
        // provider is only logged, and the sender is still closed.
        if (!closed) {
            closed = true;

            if (messageProvider != null) {
                messageProvider.closeSession(this);
            } else {
                log.warn("Unable to close session, no message provider reference!");
            }

            if (sender != null) {
                sender.close();
            }
        }
    }

    /**
     * <p>
     * Add an object to the container
     * </p>
     * 
     * @param key
     * @param value
     */
    public void put(Object key, Object value) {
        container.put(key, value);
    }

    /**
     * <p>
     * Add a map of objects to the container
     * </p>
     * 
     * @param map
     */
    public void putAll(Map<Object, Object> map) {
        container.putAll(map);
    }

    /**
     * <p>
     * Get an object from the container
     * </p>
     * 
     * @param key
     */
    public Object get(Object key) {
        return container.get(key);
    }

    /**
     * <p>
     * Gets the message context stored for a given request ID.
     * </p>
     * 
     * @param requestId
     */
    public MessageContext getMessageContext(long requestId) {
        return (MessageContext) get(new Long(requestId));
    }

    /**
     * <p>
     * Removes a message context stored for this request ID.
     * </p>
     * 
     * @param requestId
     */
    public void removeMessageContext(long requestId) {
        remove(new Long(requestId));
    }

    /**
     * <p>
     * Determine whether or not an object with the key exists
     * </p>
     * 
     * @param key
     */
    public boolean containsKey(Object key) {
        return container.containsKey(key);
    }

    /**
     * <p>
     * Remove an object from the container
     * </p>
     * 
     * @param key
     */
    public Object remove(Object key) {
        return container.remove(key);
    }

    public void setSessionCipherPair(ICipherPair cipherPair) {
        this.cipherPair = cipherPair;
    }

    public ICipherPair getSessionCipherPair() {
        return cipherPair;
    }

    public void setHeaderCipherPair(ICipherPair cipherPair) {
        this.headerCipherPair = cipherPair;
    }

    public ICipherPair getHeaderCipherPair() {
        return headerCipherPair;
    }

    // ### Private methods

    private IMessageReceiver findReceiver(IMessage message) {
        Class<?> type = null;
        // A ProtoWrapper is matched by the class of its wrapped proto, not by the wrapper class.
        if (message instanceof ProtoWrapper) {
            type = ((ProtoWrapper) message).getMessage().getClass();
        } else {
            type = message.getClass();
        }

        int size = messageTypes.size();

        // Go through the list of types until we find one that assigns
        for (int i = size - 1; i >= 0; i--) {

            Pair pair = messageTypes.get(i);

            if (pair.type.isAssignableFrom(type)) {
                return pair.receiver;
            }

        }

        // Null means no registered type accepts this message.
        return null;
    }

    // ### Private classes
    private class Pair {
        Class<?> type;
        IMessageReceiver receiver;

        Pair(Class<?> type, IMessageReceiver receiver) {
            this.type = type;
            this.receiver = receiver;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Pair [receiver=");
            builder.append(this.receiver);
            builder.append(", type=");
            builder.append(this.type);
            builder.append("]");
            return builder.toString();
        }

    }

    public Location getLocalLocation() {
        return localLocation;
    }

    public void setLocalLocation(Location localLocation) {
        this.localLocation = localLocation;
    }

    public ILocation getRemoteLocation() {
        return remoteLocation;
    }

    public void setRemoteLocation(Location remoteLocation) {
        this.remoteLocation = remoteLocation;
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized Exception getStartException() {
        return startException;
    }

    public synchronized void setStartException(Exception startException) {
        this.startException = startException;
    }

    public boolean isSiteLocal() {
        boolean lan = false;

        // Without a remote location, or when its address cannot be read, the session counts as not
        // site-local.
        if (remoteLocation != null) {

            try {
                byte[] addr = Inet4Address.getAddress(remoteLocation.getAddress());
                lan = Inet4Address.isSiteLocal(addr);
            } catch (IOException e) {
                log.warn("Exception calling isSiteLocal()! " + this + ", " + e);
            }

        }

        return lan;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    /**
     * Bookkeeping setter. This does not govern whether headers or payloads are encrypted. This method is used to
     * indicate that headers were encrypted.
     */
    public void setHasEncryptedHeaders(boolean headersEncrypted) {
        hasEncryptedHeaders = headersEncrypted;
    }

    public boolean hasEncryptedHeaders() {
        return hasEncryptedHeaders;
    }

    public void setUsingProtoMoverHeaders(boolean usingProtoMoverHeaders) {
        // This flag decides which way sendMessage converts messages, so every change is logged
        // with the session id.
        log.info("Session:" + sessionId + " setUsingProtoMoverHeaders = " + usingProtoMoverHeaders);
        this.usingProtoMoverHeaders = usingProtoMoverHeaders;
    }

    public boolean isUsingProtoMoverHeaders() {
        return usingProtoMoverHeaders;
    }

    public NonceManager getSendingNonceManager() {
        return sendingNonceManager;
    }

    public NonceManager getReceivingNonceManager() {
        return receivingNonceManager;
    }

    public byte[] getClientWriteMacSecret() {
        return clientWriteMacSecret;
    }

    public void setClientWriteMacSecret(byte[] clientSecret) {
        // Exactly 16 bytes are required. Null or any other length throws and leaves the previous
        // secret in place.
        if (clientSecret == null || clientSecret.length != 16) {
            throw new DebugRuntimeException("Could not set client write mac secret. The given secret is invalid.");
        }
        this.clientWriteMacSecret = clientSecret;
    }

    public byte[] getServerWriteMacSecret() {
        return serverWriteMacSecret;
    }

    public void setServerWriteMacSecret(byte[] serverSecret) {
        // The same 16-byte rule applies as for the client secret.
        if (serverSecret == null || serverSecret.length != 16) {
            throw new DebugRuntimeException("Could not set server write mac secret. The given secret is invalid.");
        }
        this.serverWriteMacSecret = serverSecret;
    }

    public boolean isBlacklisted() {
        return blacklisted;
    }

    public void setBlacklisted(boolean blacklisted) {
        this.blacklisted = blacklisted;
    }

    @Override
    public String toString() {

        StringBuilder b = new StringBuilder("Session[id=");
        b.append(sessionId);
        b.append(", closed=").append(closed);
        b.append(", isLocal=").append(isLocal);
        b.append(", lat=").append(Time.getTimeString(getLastActivityTime()));
        b.append(", lrt=").append(Time.getTimeString(getLastReadTime()));
        b.append(", lwt=").append(Time.getTimeString(getLastWriteTime()));
        // These calls query the sender, so toString relies on a non-null sender having been given
        // to the constructor.
        b.append(", #pending=").append(sender.getNumberPendingMessages());
        b.append(", enqueued=").append(isActive());
        if (direct) {
            b.append(", DIRECT");

        } else {
            b.append(", local=").append(localLocation);
            b.append(", remote=").append(remoteLocation);

        }

        b.append(", usingProtoHeaders=").append(usingProtoMoverHeaders);
        b.append(", usingEncryptedHeaders=").append(hasEncryptedHeaders);

        if (blacklisted) {
            b.append(", BLACKLISTED");
        }

        b.append("]");

        return b.toString();
    }

}
