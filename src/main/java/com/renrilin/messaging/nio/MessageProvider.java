/*
 * Builds and owns the networking stack for message sessions: a connection factory that produces
 * MessageConnection objects configured from the options, a session manager, a worker-backed
 * message queue and, when security is enabled, a security provider. Opening a local or remote
 * session hands a new MessageConnectionHandler bound to this provider to the factory's listen or
 * connect. That handler then calls back into newSession, getMessageQueue, isDiscardMessages, the
 * buffer-size getters and removeSession as connections come and go. start and stop are
 * synchronized and guarded by the started flag, so repeated calls do nothing.
 */
package com.renrilin.messaging.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.security.DHBlowfishProvider;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.messaging.security.SecurityProvider;
import com.renrilin.net.SocketFactory;
import com.renrilin.nio.net.Factory;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

public class MessageProvider implements IMessageProvider {

    private static final Logger log = LoggerFactory.getLogger(MessageProvider.class.getName());

    /**
     * The options object is kept, not copied, so the getters below read its public fields live;
     * settings used in the constructor are fixed once it returns.
     */
    private final MessageProviderOptions options;
    private final SessionManager sessionManager;
    private final Factory connectionFactory;
    private final MessageQueue messageQueue;

    private boolean started;

    /**
     * Stays null when security is disabled; the connection handler then skips the secure-session
     * callbacks and reports the session ready directly.
     */
    private ISecurityProvider securityProvider;
    private boolean discardMessages = false;

    public MessageProvider() {
        this(new MessageProviderOptions());
    }

    /**
     * Everything is built here, but nothing runs until start.
     */
    public MessageProvider(MessageProviderOptions options) {

        log.info("MessageProvider(): options=" + options);

        this.options = options;

        connectionFactory = new Factory(options.name);

        connectionFactory.setConnectionType(MessageConnection.class);

        connectionFactory.setConnectionType(MessageConnection.class);
        connectionFactory.getChannelFactory()
            .setSocketReceiveBufferSize(options.socketReceiveBufferSize);
        connectionFactory.getChannelFactory()
            .setSocketSendBufferSize(options.socketSendBufferSize);
        connectionFactory.getChannelFactory().setTrafficClass(options.trafficClass);
        connectionFactory.getChannelFactory().setLanTrafficClass(options.siteLocalTrafficClass);
        connectionFactory.getChannelFactory().setTcpNoDelay(options.tcpNoDelay);

        sessionManager = new SessionManager(this, options.watchNetworkInterfaces);

        // have a number of message worker threads
        messageQueue = new MessageQueue(options.name, options.numWorkers);

        // Chooses among three setups. securityProviderDHOnly gives the DH provider alone and wins
        // over securityProviderPK. Otherwise a PK provider is also built from keyPair,
        // symmetricAlgorithm and the worker count, and securityProviderPK (true by default) picks
        // which of the two is primary, with the other attached as its delegate. For example,
        // securityEnabled=true with both flags left at their defaults gives primary=PK,
        // secondary=DH.
        if (options.securityEnabled) {

            DHBlowfishProvider dhSP = new DHBlowfishProvider();
            ISecurityProvider sp = null;

            if (options.securityProviderDHOnly) {
                sp = dhSP;
                log.info("Security provider-" + options.name + ": DH Only");
            } else {
                SecurityProvider pkSP =
                    new SecurityProvider(options.keyPair, options.symmetricAlgorithm,
                        options.numSecurityProviderWorkers);

                // if public/key security provider is true, set that as the main security
                // provider
                if (options.securityProviderPK) {
                    sp = pkSP;

                    // allow pk security provider to delegate to DH if requested
                    pkSP.setDhBlowfishProvider(dhSP);
                    log.info("Security provider-" + options.name
                             + ": primary=PK, secondary=DH");
                } else {
                    sp = dhSP;

                    // allow DH provider to delegate to pk if requested
                    dhSP.setPkSecurityProvider(pkSP);
                    log.info("Security provider-" + options.name
                             + ": primary=DH, secondary=PK");
                }
            }
            securityProvider = sp;
        }

        // Read once here, so changing options.discardMessages later does not affect
        // isDiscardMessages, which the handler copies onto each new connection.
        if (options.discardMessages) {
            discardMessages = true;
        }

    }

    boolean isDiscardMessages() {
        return discardMessages;
    }

    /**
     * Opens a throwaway socket from the channel factory only to log its default settings, then
     * closes it; any Exception is printed rather than thrown.
     */
    public void logSocketDefaults() {

        // log socket default settings
        try {
            Socket socket = connectionFactory.getChannelFactory().socket();
            log.info("MessageProvider(): Default Socket settings:"
                     + SocketFactory.getSocketDetail(socket));
            socket.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ISecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    public boolean isSecurityEnabled() {
        return options.securityEnabled;
    }

    /**
     * True only when security is enabled and the chosen provider is a SecurityProvider instance,
     * as in the primary=PK branch of the constructor.
     */
    public boolean isPublicKeySecurityRequired() {
        return isSecurityEnabled() && getSecurityProvider() instanceof SecurityProvider;
    }

    /**
     * These getters feed the connection handler, which applies a size only when it is above zero,
     * so the default of 0 keeps the connection's own setting; for site-local sessions the
     * site-local pair replaces the plain pair.
     */
    public int getInboundMessageBufferSize() {
        return options.inboundMessageBufferSize;
    }

    public int getOutboundMessageBufferSize() {
        return options.outboundMessageBufferSize;
    }

    public int getOutboundMessageBufferPriorityOverflow() {
        return options.outboundMessageBufferPriorityOverflow;
    }

    public int getSiteLocalInboundMessageBufferSize() {
        return options.siteLocalInboundMessageBufferSize;
    }

    public int getSiteLocalOutboundMessageBufferSize() {
        return options.siteLocalOutboundMessageBufferSize;
    }

    public int getMaxMessageSize() {
        return options.maxMessageSize;
    }

    /**
     * The message queue is started before the connection factory begins listening or connecting.
     */
    public synchronized void start() {
        if (!started) {

            messageQueue.start();
            connectionFactory.start();

            started = true;
        }
    }

    /**
     * Tears down in order: sessions, then the message queue, then the security provider if
     * present, and the connection factory last.
     */
    public synchronized void stop() {
        if (started) {

            sessionManager.close();
            messageQueue.close();

            // stop the security provider and close down the factory
            if (securityProvider != null) {
                securityProvider.stop();
            }
            connectionFactory.stop();

            started = false;
        }
    }

    /**
     * Every connection accepted at this location shares one handler, created without session data.
     */
    public void openLocalSession(ISessionListener listener, ILocation location)
                                                                               throws IOException {
        MessageConnectionHandler handler = new MessageConnectionHandler(listener, this);
        connectionFactory.listen(handler, location.getAddress(), location.getPort());
    }

    public Object openRemoteSession(ISessionListener listener, ILocation location)
                                                                                  throws IOException {
        return openRemoteSession(listener, location, null);
    }

    public Object openRemoteSession(ISessionListener listener, ILocation location,
                                    Map<Object, Object> sessionData) throws IOException {
        return openRemoteSession(listener, location, null, sessionData);
    }

    /**
     * A non-empty sessionData is copied by the handler into the session it creates for this
     * connection. With a bindLocation, the factory's three-argument connect is used. The caller
     * gets whatever the factory's connect returns.
     */
    public Object openRemoteSession(ISessionListener listener, ILocation location,
                                    ILocation bindLocation, Map<Object, Object> sessionData)
                                                                                            throws IOException {
        MessageConnectionHandler handler = new MessageConnectionHandler(listener, this, sessionData);
        InetSocketAddress remoteAddress =
            new InetSocketAddress(location.getAddress(), location.getPort());

        if (bindLocation != null) {
            InetSocketAddress bindAddress =
                new InetSocketAddress(bindLocation.getAddress(), bindLocation.getPort());
            return connectionFactory.connect(handler, remoteAddress, bindAddress);
        } else {
            return connectionFactory.connect(handler, remoteAddress);
        }
    }

    // package level, for connection handler
    Session newSession(IMessageSender sender, ISessionListener listener) {

        // Each session gets a fresh id and its own MessageFactory with the same four registered
        // types, and joins the session manager before it is returned. The handler calls this from
        // its init, which also runs on disconnect when no session was attached yet.
        Session s = new Session(UniqueId.generateId(), sender, listener);

        IMessageFactory factory = new MessageFactory();
        // add ClassMessage to factory
        factory.addType(-32669L, ClassMessage.class);
        // add ProtoWrapper to factory
        factory.addType(2495L, ProtoWrapper.class);
        factory.addType(31709L, RequestProtoWrapper.class);
        factory.addType(10377L, ResponseProtoWrapper.class);

        s.setMessageFactory(factory);
        s.setMessageProvider(this);
        sessionManager.addSession(s);

        return s;
    }

    MessageQueue getMessageQueue() {
        return messageQueue;
    }

    /**
     * The connection is closed only when the manager actually removed the session, so a repeated
     * close just traces. The cast relies on the sender being the MessageConnection that the
     * handler passed to newSession.
     */
    public void closeSession(Session session) {

        if (sessionManager.removeSession(session)) {
            MessageConnection c = (MessageConnection)session.getMessageSender();
            connectionFactory.close(c);
        } else {
            if (log.isTraceEnabled()) {
                log.trace("Session NOT found when closing - session=" + session);
            }
        }
    }

    /**
     * Unlike closeSession, this only drops the session and leaves the connection alone; the
     * handler calls it after sessionEnded.
     */
    public void removeSession(Session session) {
        sessionManager.removeSession(session);
    }

    public void closeLocal(ILocation location) {
        connectionFactory.cancelListen(location.getAddress(), location.getPort());
    }

    /**
     * Receive figures map to the factory's read rates and send figures to its write rates and
     * limit.
     */
    public double getReceiveRate() {
        return connectionFactory.getReadRate();
    }

    public double getAverageReceiveRate() {
        return connectionFactory.getAverageReadRate();
    }

    public double getSendRate() {
        return connectionFactory.getWriteRate();
    }

    public double getAverageSendRate() {
        return connectionFactory.getAverageWriteRate();
    }

    public void setSendRateLimit(long bytesPerSecond) {
        connectionFactory.setWriteRateLimit(bytesPerSecond);
    }

    public long getSendRateLimit() {
        return connectionFactory.getWriteRateLimit();
    }

    public Factory getFactory() {
        return connectionFactory;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("MessageProvider[ ");
        buffer.append("started=").append(started);
        buffer.append(", sessions=").append(sessionManager.size());
        buffer.append(" ]");
        return buffer.toString();
    }

}
