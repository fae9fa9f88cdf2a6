/*
 * Handles the server side of connection discovery for a peer. After startUp registers the receiver
 * proxy on a session, an advertise message from a remote peer makes it open a new outbound session
 * through its own MessageProvider. That session goes to the address it sees the peer at and the
 * external port the peer advertised. When the session is ready, a Client sends back a validate
 * message naming the test, the peer and that address. A success message instead becomes a
 * ConnectionDiscoverySuccessEvent published on the owning peer. start() must run before advertise
 * messages arrive, because receiveMessage uses the provider that start() creates.
 */
package com.ixlatra.common.net;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.net.Inet4Address;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.message.PeerMessageUtil;

public class ConnectionDiscoveryServer implements IPeerAgent {

    private static final Logger log = LoggerFactory.getLogger(ConnectionDiscoveryServer.class.getName());

    private final Peer owner;

    private final MessageReceiverProxy proxy;

    /**
     * Settings for the provider created in start(); both constructors set its name to this class's
     * simple name.
     */
    private final MessageProviderOptions options;

    /**
     * Optional source of transport public keys; while it is null, getLocation returns a plain
     * Location.
     */
    private ClientInfo clientInfo;

    // non-null after start()
    private MessageProvider mp;

    /**
     * Uses the caller's options object itself and overwrites its name field, so the caller sees
     * that change.
     */
    public ConnectionDiscoveryServer(Peer owner, MessageProviderOptions options) {
        this.owner = owner;
        this.proxy = new MessageReceiverProxy(this);
        this.options = options;
        this.options.name = ConnectionDiscoveryServer.class.getSimpleName();
    }

    /**
     * Builds its own options with two workers; when security is on, it also sets
     * securityProviderDHOnly.
     */
    public ConnectionDiscoveryServer(Peer owner, boolean securityEnabled) {
        this.owner = owner;
        this.proxy = new MessageReceiverProxy(this);
        options = new MessageProviderOptions();
        options.name = ConnectionDiscoveryServer.class.getSimpleName();
        options.numWorkers = 2;
        options.securityEnabled = securityEnabled;
        if (options.securityEnabled) {
            options.securityProviderDHOnly = true;
        }
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * Each call creates and starts a fresh provider and stores it in mp, which receiveMessage
     * needs to open outbound sessions.
     */
    public void start() {
        log.info(msg("start(): " + options));
        mp = new MessageProvider(options);
        mp.start();
    }

    /**
     * Does nothing if start() has not run yet.
     */
    public void stop() {
        if (mp != null) {
            mp.stop();
        }
    }

    /**
     * Registers the proxy, which wraps this object, as the receiver for
     * ConnectionDiscoveryAdvertiseMessage; ConnectionDiscoverySuccessMessage is a subclass of it.
     * Any failure is rethrown as AgentStartUpException with the cause kept.
     */
    public void startUp(Session session) throws AgentStartUpException {
        try {
            session.setMessageReceiver(proxy, ConnectionDiscoveryAdvertiseMessage.class);
        } catch (Throwable e) {
            throw new AgentStartUpException(msg("startUp Exception! " + e), e);
        }
    }

    public void tearDown(Session s) {}

    /**
     * Messages whose remote peer cannot be resolved are ignored. Any exception, including one from
     * a null mp before start(), is logged as a warning and not rethrown.
     */
    public void receiveMessage(final ConnectionDiscoveryAdvertiseMessage message) {
        try {

            final RemotePeer remotePeer = PeerMessageUtil.getRemotePeer(message);
            if (remotePeer != null) {
                final String remoteAddress = message.getSession().getRemoteLocation().getAddress();

                if (log.isTraceEnabled()) {
                    log.trace(msg("Advertised external connection - remoteAddress=" + remoteAddress
                            + ", remotePeer=" + remotePeer));
                }
                long testId = message.getTestId();
                int externalPort = message.getExternalPort();
                ConnectionDiscoveryType type = message.getType();

                // The Client carries testId, the peer guid and type into the new session, so
                // sessionReady can echo them back in the validate message.
                Client client = new Client(testId, remotePeer.getGuid(), type);
                ILocation location = getLocation(remotePeer.getGuid(), remoteAddress, externalPort);
                mp.openRemoteSession(client, location);
            }
        } catch (Exception e) {
            log.warn(msg("Exception running validate! " + e + ", " + message + ", "
                    + message.getSession()));
        }
    }

    /**
     * Returns a SecurePeerLocation only when clientInfo is set and security is enabled. The public
     * key is attached only when clientInfo knows one for that guid. If either condition is false,
     * the plain address/port Location is returned.
     */
    private ILocation getLocation(long guid, String addr, int port) {
        Location location = new Location(addr, port);
        if (clientInfo != null && options.securityEnabled) {
            SecurePeerLocation spl = new SecurePeerLocation(guid, location);
            X509PublicKey publicKey = clientInfo.getPublicKeyForClient(guid);
            if (publicKey != null) {
                spl.setTransportPublicKey(publicKey);
            }
            return spl;
        } else {
            return location;
        }
    }

    /**
     * Publishes a success event with the external address seen on this message's session, plus the
     * port and type from the message; nothing is sent back. Failures are logged, not rethrown.
     */
    public void receiveMessage(ConnectionDiscoverySuccessMessage message) {
        try {
            final RemotePeer remotePeer = PeerMessageUtil.getRemotePeer(message);
            if (remotePeer != null) {
                if (log.isTraceEnabled()) {
                    log.trace(msg("SUCCESS! - message=" + message + ", remotePeer=" + remotePeer));
                }

                int externalPort = message.getExternalPort();
                ConnectionDiscoveryType type = message.getType();
                String remoteAddress = message.getSession().getRemoteLocation().getAddress();

                owner.publish(new ConnectionDiscoverySuccessEvent(owner, remotePeer, remoteAddress, externalPort, type));
            }
        } catch (Exception e) {
            log.warn(msg("Exception running validate! " + e + ", " + message + ", "
                    + message.getSession()));
        }
    }

    /**
     * Supplies a transport public key by peer guid; a null result means no key is set on the
     * location.
     */
    public interface ClientInfo {
        public X509PublicKey getPublicKeyForClient(long guid);
    }

    /**
     * An inner class, so it shares the server's logger and msg prefix. One instance is created per
     * advertise message and listens to the outbound session opened for it.
     */
    public class Client implements ISessionListener {

        private final long testId;

        private final long peerId;

        private final ConnectionDiscoveryType type;

        public Client(long testId, long peerId, ConnectionDiscoveryType type) {
            this.testId = testId;
            this.peerId = peerId;
            this.type = type;
        }

        @Override
        public void sessionCreated(Session s) {
            if (log.isTraceEnabled()) {
                log.trace(msg("sessionCreated. " + s));
            }
        }

        @Override
        public void sessionReady(Session s) {
            try {
                // This remote location is the one the server dialled, so the validate message
                // tells the peer which external address reached it.
                final String remoteAddress = s.getRemoteLocation().getAddress();
                // convert the remoteAddress to bytes
                byte[] addr = Inet4Address.getAddress(remoteAddress);
                ConnectionDiscoveryValidateMessage msg = new ConnectionDiscoveryValidateMessage(testId, peerId, type, addr);
                if (log.isTraceEnabled()) {
                    log.trace(msg("sessionReady. Sending msg=" + msg + ", " + s));
                }
                s.sendMessage(msg);
            } catch (MessagingClosed t) {
                log.warn(msg("MessagingClosed while sending msg to peerId=" + peerId + ", " + s));
            } catch (Exception e) {
                log.warn(msg("Exception while sending msg to peerId=" + peerId + ", " + s + ", " + e), e);
            }
        }

        @Override
        public void sessionEnded(Session s) {
            if (log.isTraceEnabled()) {
                log.trace(msg("sessionEnded. " + s));
            }
        }

    }

    /**
     * Prefixes the log lines of this class and of Client, and the start-up exception text, with
     * "CDS:: ".
     */
    private String msg(String m) {
        return "CDS:: " + m;
    }
}
