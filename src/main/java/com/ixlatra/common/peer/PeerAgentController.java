package com.ixlatra.common.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.peer.message.IVersionMessage;
import com.ixlatra.common.peer.message.VersionMessage;
import com.ixlatra.common.util.CPRule;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;

import java.security.KeyPair;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

/**
 * This class manages the interaction with the Peer to Peer communications and provides the appropriate interfaces and methods for an interface.
 * 
 */
public abstract class PeerAgentController extends PeerAppController implements IPeerAgent {
    private static final Logger log = LoggerFactory.getLogger(PeerAgentController.class.getName());

    protected final IMessageProvider provider;

    protected PeerAgentController(IBackupApp app, IMessageProvider provider) {
        super(app);
        this.provider = provider;
    }

    public void start() throws PeerException {
        // Initialize Peer
        PeerLocation loc = app.getListenLocation();
        // The peer must be created first, because the listener, the agent and listen() below all
        // use it.
        initPeer(loc);

        // start configuring the PeerController to get ready for use...

        // Add ourselves as a listener
        peer.addListener(new Listener(this), PeerEvent.class);

        // Add our IPeerAgent Implementation
        try {
            // A duplicate agent becomes an unchecked exception, so start() ends here and never
            // listens.
            peer.addAgent(this);
        } catch (AgentExistsException e) {
            throw (new DebugRuntimeException("Unable to start peer controller, " + e.getMessage()));
        }
        // The peer only accepts incoming connections when the app listens for backup.
        if (app.isListenForBackup()) { // start listening if we're local
            listen();
        }
    }

    protected void initPeer(PeerLocation loc) {
        peer = PeerFactory.getInstance().create(loc, provider);
    }

    protected void listen() throws PeerException {
        peer.listen();
        log.info("Backup LISTENING on " + app.getListenLocation());
    }

    // Replaces the transport key pair and drops existing connections.
    public void updateTransportKeyPair(KeyPair keyPair) {
        // Without a security provider the key pair is not set and no connection is dropped. With
        // one, every current connection is dropped after the new key pair is set.
        ISecurityProvider securityProvider = provider.getSecurityProvider();
        if (securityProvider != null) {
            securityProvider.setKeyPair(keyPair);
            disconnect();
        }
    }

    public void stop() {
        // A second stop() returns here, because the peer is set to null below.
        if (peer == null) {
            return;
        }
        log.info("Closing peer=" + peer);
        PeerFactory.getInstance().closePeer(peer);
        // With peer set to null, the guid-based queries below return 0, NONE, false or an empty
        // list.
        peer = null;
        // brief pause after closing the peer
        try {
            // An interrupt during the pause is swallowed, and the interrupt flag is not restored.
            Thread.sleep(100);
        } catch (InterruptedException ignore) {
        }
        SystemOut.info(getClass(), "stop", "PeerController stopped.");
    }

    // //////////////////////////////////////
    // IPeerAgent Interface Implementation
    // //////////////////////////////////////

    public abstract void startUp(Session session) throws AgentStartUpException;

    public void tearDown(Session session) throws AgentTearDownException {
        // NOOP
    }

    /**
     * Send a single message to a remote peer.
     * 
     * @return True if message sent. False otherwise.
     */
    public boolean sendMessage(RemotePeer recipient, IMessage message) {
        try {
            Session session = recipient.getSession();
            // The message is recorded in the session under REQUEST before sending, so it stays
            // there even if the send fails.
            if (session != null) session.put(SessionKeys.REQUEST, message);
            recipient.sendMessage(message);
            return true;
        } catch (PeerUnavailableException e) {
            // Connection is not up yet.
            // Prolly should got log this somewhere as the send fails and thus we never hear back...
            log.debug("Peer unavailable while sending message to peer=" + recipient + ", message="
                    + message.getClass().getName());
        } catch (PeerException e) {
            // Unable to send.
            // Prolly should got log this somewhere as the send fails and thus we never hear back...
            log.warn("Unable to send message to peer=" + recipient + ", message=" + message.getClass().getName() + " : " + e, e);
        }
        return false;
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message) {
        return sendRequest(recipient, message, null, null);
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, Object context) {
        // A context that is also a receiver serves as both the receiver and the context.
        if (context instanceof IMessageReceiverProxyTarget) {
            return sendRequest(recipient, message, (IMessageReceiverProxyTarget) context, context);
        } else {
            return sendRequest(recipient, message, null, context);
        }
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, IMessageReceiverProxyTarget receiver, Object context) {
        if (recipient == null) {
            log.warn("Unable to send request to recipient, recipient doesn't exist.");
            return false;
        }
        try {
            Session session = recipient.getSession();
            if (session != null) session.put(SessionKeys.REQUEST, message);
            recipient.sendRequest(message, receiver, context);
            return true;
        } catch (PeerUnavailableException e) {
            // Connection is not up yet.
            // Prolly should got log this somewhere as the send fails and thus we never hear back...
            log.debug("Peer unavailable while sending request to peer=" + recipient + ", message="
                    + message.getClass().getName());
        } catch (PeerException e) {
            // Unable to send.
            // Prolly should got log this somewhere as the send fails and thus we never hear back...
            log.warn("Unable to send message to peer, " + e.getMessage() + " : " + message.getClass().getName() + " : " + recipient, e);
        }
        return false;
    }

    /**
     * Do we have a valid connection to the peer? Note: valid means we have exchanged Versions and they are agreeable.
     * 
     * @param uid
     * @return
     */
    public boolean isConnected(long uid) {
        // Connected here means connected and validated (VALID true in the session), not merely a
        // live socket.
        long time = getConnectedTimeInMillis(uid);
        return time > 0;
    }

    /**
     * How long have we been connected?
     * 
     * @param guid
     * @return
     */
    public long getConnectedTimeInMillis(long guid) {
        // A guid below 1 is treated as no peer.
        if (guid < 1 || peer == null) {
            return 0;
        }
        RemotePeer p = peer.getPeerGroup().getPeer(guid);
        if (p == null) {
            return 0;
        }

        Session session = p.getSession(); // messy...
        if (session == null || session.isClosed()) {
            return 0;
        }
        Boolean valid = (Boolean) session.get(SessionKeys.VALID);
        // A missing VALID entry counts as not connected.
        return (valid != null && valid && p.isConnected()) ? p.getConnectedTime() : 0;
    }

    /**
     * Has this peer been blacklisted (temporarily unable to connect)?
     * 
     * @param uid
     * @return
     */
    public boolean isBlacklisted(long uid) {
        RemotePeer remotePeer = getRemotePeer(uid);
        if (remotePeer != null) {
            Session s = remotePeer.getSession();
            if (s != null) {
                return s.isBlacklisted();
            }
        }
        return false;
    }

    /**
     * Returns the code as to why we are not connected etc...
     * 
     * @param guid
     * @return
     */
    public IComputer.DisconnectedCode getDisconnectedCode(long guid) {
        if (guid < 1 || peer == null) {
            return IComputer.DisconnectedCode.NONE;
        }
        RemotePeer lPeer = peer.getPeerGroup().getPeer(guid);
        if (lPeer == null) {
            return IComputer.DisconnectedCode.NONE;
        }

        Session session = lPeer.getSession();
        // UNREACHABLE is only reported once a connect has been attempted; before that the code is
        // NONE.
        if (!lPeer.isConnected() || session == null) {
            if (lPeer.getConnectAttempts() > 0) {
                return IComputer.DisconnectedCode.UNREACHABLE;
            } else {
                return IComputer.DisconnectedCode.NONE;
            }
        }

        Boolean valid = (Boolean) session.get(SessionKeys.VALID);
        Long theirVersion = (Long) session.get(SessionKeys.VERSION);
        if ((valid != null && valid) && lPeer.isConnected()) {
            return IComputer.DisconnectedCode.CONNECTED;
        } else if (theirVersion != null) {
            long ourVersion = CPVersion.getVersion();
            // NOT_AUTHORIZED needs a host peer, equal versions and AUTHORIZED explicitly false. A
            // missing AUTHORIZED entry falls through to the version codes.
            if (lPeer.isHost() && ourVersion == theirVersion) {
                Boolean authorized = (Boolean) session.get(SessionKeys.AUTHORIZED);
                if ((authorized != null) && (!authorized)) {
                    return IComputer.DisconnectedCode.NOT_AUTHORIZED;
                }
            }
            // Equal versions that reach this line give OLD_VERSION. For example, ours 5 and theirs
            // 5 gives OLD_VERSION; ours 5 and theirs 6 gives NEW_VERSION.
            boolean theyAreNewer = ourVersion < theirVersion;
            return theyAreNewer ? IComputer.DisconnectedCode.NEW_VERSION : IComputer.DisconnectedCode.OLD_VERSION;
        } else {
            return IComputer.DisconnectedCode.NONE;
        }
    }

    /**
     * Returns an error to be displayed if two Cps are disconnected for a version mismatch
     * 
     * @param guid
     * @return
     */
    public CPErrors.Error getDisconnectedError(long guid, String address) {
        CPErrors.Error error = null;
        IComputer.DisconnectedCode dcode = getDisconnectedCode(guid);
        // Any error code other than NEW_VERSION maps to CPC_VERSION_OLD. Codes that are not errors
        // return null.
        if (CPRule.isErrorDisconnectCode(dcode)) {

            if (dcode.equals(IComputer.DisconnectedCode.NEW_VERSION)) {
                error = new CPErrors.Error(CPErrors.Login.CPC_VERSION_NEW, address);
            } else {
                error = new CPErrors.Error(CPErrors.Login.CPC_VERSION_OLD, address);
            }
        }
        return error;
    }

    public long getNextRetryTime(long guid) {
        if (guid < 1 || peer == null) {
            return 0;
        }
        RemotePeer p = peer.getPeerGroup().getPeer(guid);
        // A retry time is only given for a disconnected peer; otherwise the result is 0.
        if (p == null || !p.isDisconnected()) {
            return 0;
        }
        return p.getNextRetryTime();
    }

    /**
     * Attempt to connect to all remote peers
     */
    public void connect() {
        if (peer == null) {
            return;
        }
        List<RemotePeer> peers = peer.getPeerGroup().getPeers();
        for (RemotePeer p : peers) {
            // Each peer is forced to connect without waiting, so this returns before any
            // connection is made.
            connect(p.getGuid());
        }
    }

    /**
     * Attempt to connect to a specific remote peer
     * 
     * @param guid
     */
    public void connect(long guid) {
        log.info("Attempt connect to guid=" + guid);
        connect(guid, 0, true);
    }

    public void reconnect(long guid) {
        disconnect(guid);
        // The 500 ms pause separates the disconnect from the new connect.
        ThreadUtils.delay(500);
        connect(guid);
    }

    /**
     * Attempt to connect to specific remote peer
     * 
     * @param guid
     * @param waitTime
     *            Amount of time to wait for the connection to complete (0 is no wait)
     * @return True if successful connection, false otherwise.
     */
    public boolean connect(long guid, long waitTime, boolean force) {
        if (guid < 1 || peer == null) {
            return false;
        }
        boolean connected = false;
        RemotePeer p = peer.getPeerGroup().getPeer(guid);
        try {
            if (p != null) {
                // With force set, the connection is forced even when the peer is already
                // connected.
                if (force || !p.isConnected()) {
                    p.connectForced();
                }
                // With a waitTime of 0 or less, connected stays false, so a true result only comes
                // when the caller waits.
                if (waitTime > 0) {
                    // 11000 ms = 11 s between forced connect retries while the peer stays
                    // disconnected.
                    long retryDelay = 11000; // should be tied to min reconnect time constant...
                    // wait for the connection to be established and validated.
                    long start = System.currentTimeMillis();
                    long waited = 0;
                    long retry = System.currentTimeMillis();
                    // Both loops measure from the same start, so the whole wait is bounded by
                    // waitTime plus at most one 100 ms delay. For example, with waitTime 5000, a
                    // connection after 4000 ms leaves about 1000 ms for validation.
                    while (!(connected = p.isConnected()) && (waited = System.currentTimeMillis() - start) < waitTime) {
                        ThreadUtils.delay(100);
                        if (System.currentTimeMillis() - retry > retryDelay && p.isDisconnected()) {
                            log.debug("... connect retrying, waited=" + waited + ", retryDelay=" + retryDelay + ", "
                                    + p);
                            p.connectForced();
                            retry = System.currentTimeMillis();
                        }
                    }
                    Boolean valid = null;
                    if (connected) {
                        // This waits until VALID is set in the session, or until the connection
                        // drops and isValid returns null.
                        while ((valid = isValid(p)) == null && (waited = System.currentTimeMillis() - start) < waitTime) {
                            ThreadUtils.delay(100);
                        }
                    }
                    // Resolve race condition between the connected check and validated check
                    log.debug("... connect end, connected=" + connected + ", waited=" + waited + ", valid=" + valid + ", "
                            + p);
                    // The result is the VALID flag, not the socket state. A timeout or a missing
                    // VALID gives false.
                    connected = (valid != null) ? valid : false;
                }
            }
        } catch (InvalidConnectStateException e) {
            log.warn("Unable to connect to remote peer " + p, e);
        }
        return connected;
    }

    private Boolean isValid(RemotePeer p) {
        // Null means not yet known (no connection or no session); false means validated and found
        // invalid.
        if (!p.isConnected() || p.getSession() == null) {
            return null;
        }
        return (Boolean) p.getSession().get(SessionKeys.VALID);
    }

    /**
     * Disconnect from all remote peers.
     */
    public void disconnect() {
        if (peer == null) {
            return;
        }
        List<RemotePeer> peers = peer.getPeerGroup().getPeers();
        for (RemotePeer p : peers) {
            if (p != null) {
                p.disconnect();
            }
        }
    }

    /**
     * Disconnect from a specific remote peer.
     * 
     * @param guid
     * @return True if we found the peer to disconnect with, false otherwise.
     */
    public boolean disconnect(long guid) {
        if (peer == null) {
            return false;
        }
        RemotePeer p = peer.getPeerGroup().getPeer(guid);
        if (p != null) {
            p.disconnect();
            return true;
        }
        return false;
    }

    /**
     * Disconnect and reconnect to all peers.
     */
    public void reconnectAll() {
        disconnect();
        ThreadUtils.delay(500);
        connect();
    }

    /**
     * Get the Remote Peer with the provided UID.
     * 
     * @param uid
     * @return
     */
    public RemotePeer getRemotePeer(long uid) {
        return (peer != null) ? peer.getPeerGroup().getPeer(uid) : null;
    }

    /**
     * Get the Remote Peer the message originated from.
     * 
     * @param message
     * @return
     */
    public RemotePeer getRemotePeer(Message message) {
        // The session key is a literal string and is not one of SessionKeys.
        return (RemotePeer) message.getSession().get("REMOTE_PEER");
    }

    /**
     * Get the list of all Remote Peers in the peer group.
     * 
     * @return
     */
    public List<RemotePeer> getRemotePeers() {
        // When there is no peer, the result is the shared immutable empty list.
        return (peer != null) ? peer.getPeerGroup().getPeers() : Collections.EMPTY_LIST;
    }

    protected abstract void onJoined(RemotePeer remotePeer);

    // //////////////////////////////////////
    // Listener Interface Implementation
    // //////////////////////////////////////

    // CONNECTED
    public void handleEvent(ConnectedEvent event) {
        log.trace("PeerController", "handleEvent", new Object[] { event });
    }

    // JOINED
    public void handleEvent(JoinEvent event) {
        log.trace("PeerController", "handleEvent", new Object[] { event });
        RemotePeer remotePeer = event.getTargetPeer();
        onJoined(remotePeer);
    }

    // DISCONNECTED
    public void handleEvent(DisconnectedEvent event) {
        log.trace("PeerController", "handleEvent", new Object[] { event });
        RemotePeer remotePeer = event.getTargetPeer();
        if (log.isTraceEnabled()) {
            log.trace("DISCONNECTED - " + remotePeer);
        }
        // Every disconnect is passed to the backup with the peer's guid and the session that
        // ended.
        app.getBackup().disconnect(remotePeer.getGuid(), event.getSession());
    }

    // Trying to connect...
    public void handleEvent(ConnectingEvent event) {
    }

    // //////////////////////////////////////
    // Message Listener Interface Implementation
    // //////////////////////////////////////

    public void receiveMessage(IMessage message) {
        // Here we can handle messages that are generic messages (or ones we don't recognize).
    }

    public abstract void receiveMessage(VersionMessage msg);

    /**
     * Check that our versions match/"overlap" and save state of the session based on the result.
     */
    public boolean checkVersions(long remoteGuid, IVersionMessage msg, Boolean... otherConditions) {
        long remoteVersion = msg.getVersion();
        long remoteMinimumVersion = msg.getMinimumVersion();
        boolean valid = checkVersions(remoteGuid, remoteMinimumVersion, remoteVersion);

        // Save our results in the session.
        Session session = msg.getSession();
        // Without a session nothing is stored, the extra conditions are ignored, and only the
        // version check is returned.
        if (session != null) {
            if ((otherConditions != null) && (otherConditions.length > 0)) {
                for (Boolean otherCondition : otherConditions) {
                    // Each extra condition is unboxed, so none may be null; any false makes the
                    // session invalid.
                    valid &= otherCondition;
                }
            }
            session.put(SessionKeys.VALID, valid);

            // store their version in the session
            session.put(SessionKeys.VERSION, remoteVersion);
        }
        return valid;
    }

    /**
     * compare the given version numbers to our local one
     * 
     * @param remoteGuid
     * @param remoteMinVersion
     * @param remoteVersion
     * @return
     */
    private static boolean checkVersions(long remoteGuid, long remoteMinVersion, long remoteVersion) {
        long localVersion = CPVersion.getVersion();
        long localMinimumVersion = CPVersion.getMinimumVersion();
        // Equal versions are always accepted, whatever the minimum versions are.
        if (localVersion != remoteVersion) {
            if (localVersion < remoteVersion) {
                log.info("WE have an old version, localVersion={}, remoteVersion={}, remoteGuid={}", CPVersion.asString(localVersion),
                        CPVersion.asString(remoteVersion), "" + remoteGuid);
            } else {
                log.info("THEY have an old version, localVersion={}, remoteVersion={}, remoteGuid={}",
                        CPVersion.asString(localVersion), CPVersion.asString(remoteVersion), "" + remoteGuid);
            }

            // Each side's version must be at least the other's minimum. For example, local 5 with
            // minimum 3 and remote 7 with minimum 6 fails, because 5 < 6.
            if ((remoteVersion < localMinimumVersion) || (localVersion < remoteMinVersion)) {

                String msg = MessageFormat
                        .format("DIFFERENT MINIMUM VERSIONS!, localMinVersion={0}, remoteMinVersion={1}, remoteGuid={2}",
                                CPVersion.asString(localMinimumVersion), CPVersion.asString(remoteMinVersion),
                                "" + remoteGuid);
                log.info(msg);

                return false;
            }
        } else {
            if (log.isTraceEnabled()) {
                log.trace("Versions Match, version=" + CPVersion.asString(localVersion));
            }
        }
        return true;
    }

    public void log() {
        if (peer != null) {
            peer.log();
        }
    }
}
