package com.renrilin.messaging.nio;

import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.nio.net.Context;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Map;

/**
 * Bridges connection events to the session lifecycle. connected creates and configures a Session.
 * ready announces it, either directly or through the security provider. disconnected ends it and
 * unregisters it. Any connection that is not a MessageConnection raises a RuntimeException.
 */
class MessageConnectionHandler implements IConnectionHandler {

    private final MessageProvider provider;
    private final ISessionListener client;
    private final Map<Object, Object> sessionData;

    MessageConnectionHandler(ISessionListener client, MessageProvider provider) {
        this(client, provider, null);
    }

    /**
     * sessionData may be null. Its entries are copied into every session this handler creates.
     */
    MessageConnectionHandler(ISessionListener client, MessageProvider provider, Map<Object, Object> sessionData) {
        this.client = client;
        this.provider = provider;
        this.sessionData = sessionData;
    }

    /**
     * Configures a fresh connection and attaches a new session to it. This must run before the
     * security provider or client see the session, because both read it back through
     * mc.getSession(). provider.newSession also registers the session with the session manager,
     * and disconnected later removes it.
     */
    private final void init(MessageConnection mc) {

        // set "discard messages" flag
        mc.setDiscardMessages(provider.isDiscardMessages());
        mc.setMessageQueue(provider.getMessageQueue());

        // attach new session to the connection
        Session s = provider.newSession(mc, client);

        // copy any session data into the new session
        if (sessionData != null && sessionData.size() > 0) {
            s.putAll(sessionData);
        }

        s.setLocal(mc.getState() == 1);

        Context ctxt = mc.getContext();
        SocketChannel channel = ctxt.getChannel();
        // With no channel, neither local nor remote location is set on the session.
        if (channel != null) {

            Socket socket = channel.socket();

            Location local =
                new Location(socket.getLocalAddress().getHostAddress(), socket.getLocalPort());
            s.setLocalLocation(local);

            // Socket.getInetAddress returns null for an unconnected socket, so the remote location
            // is only set once connected.
            if (socket.getInetAddress() != null) {

                Location remote =
                    new Location(socket.getInetAddress().getHostAddress(), socket.getPort());
                s.setRemoteLocation(remote);
            }
        }
        // mc references session
        mc.setSession(s);

        // set the max inbound/outbound message queue size
        int inboundMessageBufferSize = 0;
        int outboundMessageBufferSize = 0;

        // look for site local settings
        if (s.isSiteLocal()) {
            // Site-local and general sizes are chosen as a pair, never mixed.
            inboundMessageBufferSize = provider.getSiteLocalInboundMessageBufferSize();
            outboundMessageBufferSize = provider.getSiteLocalOutboundMessageBufferSize();
        } else // not site local.  use system settings
        {
            inboundMessageBufferSize = provider.getInboundMessageBufferSize();
            outboundMessageBufferSize =
                provider.getOutboundMessageBufferSize();
        }

        // set the message queue sizes if we have something to set
        if (inboundMessageBufferSize > 0) {
            // Zero or negative means not configured, so the connection keeps its own default. The
            // options default for both sizes is 0.
            mc.setInboundMessageBufferSize(inboundMessageBufferSize);
        }
        if (outboundMessageBufferSize > 0) {
            mc.setOutboundMessageBufferSize(outboundMessageBufferSize);
        }

        // set the outbound message buffer priority overflow if configured
        int outboundMessageBufferPriorityOverflow =
            provider.getOutboundMessageBufferPriorityOverflow();

        if (outboundMessageBufferPriorityOverflow > 0) {

            mc.setOutboundMessageBufferPriorityOverflow(outboundMessageBufferPriorityOverflow);

        }

        // set the maximum allowable message payload size
        int maxMessageSize = provider.getMaxMessageSize();
        // The options default is DEFAULT_MAX_MESSAGE_SIZE. A value of 0 or less leaves the
        // connection's own limit in place.
        if (maxMessageSize > 0) {
            mc.setMaxMessageSize(maxMessageSize);
        }

    }

    /**
     * The order is init, then the security provider, then the client. The client's sessionCreated
     * therefore always sees a fully configured session.
     */
    public void connected(IConnection connection) {

        // safety first
        if (connection instanceof MessageConnection) {

            MessageConnection mc = (MessageConnection)connection;
            init(mc);

            Session s = mc.getSession();

            // check if there is a security provider on the connection
            ISecurityProvider sp = provider.getSecurityProvider();
            // if so, initiate security by notifying security provider
            if (sp != null) {
                sp.secureSessionCreated(s);
            }

            client.sessionCreated(s);

        } else {
            throw new RuntimeException("Invalid connection type "
                                       + connection.getClass().getName());
        }

    }

    public void ready(IConnection connection) {

        // safety first
        if (connection instanceof MessageConnection) {

            MessageConnection mc = (MessageConnection)connection;
            Session s = mc.getSession();

            // ensure security provider is notified
            ISecurityProvider sp = provider.getSecurityProvider();
            // When a security provider exists, sessionReady is not called here.
            if (sp != null) {
                sp.secureSessionStarted(s);
            } else // no security provider, session is ready now
            {
                client.sessionReady(s);
            }

        } else {
            throw new RuntimeException("Invalid connection type "
                                       + connection.getClass().getName());
        }
    }

    /**
     * A connection can disconnect before connected ever ran, leaving no session. init creates one
     * so the client still receives sessionEnded with the failure exception.
     */
    public void disconnected(IConnection connection) {

        // safety first
        if (connection instanceof MessageConnection) {

            MessageConnection mc = (MessageConnection)connection;
            Session s = mc.getSession();
            if (s == null) {
                init(mc);
                s = mc.getSession();
            }

            // set listener start/connection exception condition
            Exception startException = connection.getContext().getFailureException();
            // Hands the context's failure exception, if there was one, to the client through the
            // session.
            s.setStartException(startException);

            // The client is told before the session is removed from the session manager.
            client.sessionEnded(s);

            // taking out the session from the SessionManager
            provider.removeSession(s);

        } else {
            throw new RuntimeException("Invalid connection type "
                                       + connection.getClass().getName());
        }
    }
}
