/*
 * Represents the local node. It owns an event publisher, its peer group (started during
 * construction), a locator, a reflector, the registered agents and a background work queue.
 * Messages go straight to a peer the group knows and otherwise through the super peer if one is
 * set; each super-peer operation does nothing when none is set. Listeners added here receive
 * published events, as NATContinuation does for join events, and close() shuts the parts down in
 * turn.
 */
package com.renrilin.peer;

import com.renrilin.event.IListener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.log4j.Level;

public class Peer implements MessageConstants {
    private static final String DEFAULT_PEER_GROUP = "DefaultGroup";

    private static final Logger log = LoggerFactory.getLogger(Peer.class.getName());

    private final QueuePublisher publisher;

    private final PeerGroup peerGroup;

    /**
     * Optional; while null, only direct group delivery works and the super-peer calls do nothing.
     */
    private SuperPeer superPeer;

    private final PeerLocator locator;

    private final PeerAgentList agentList;

    private final Reflector reflector;

    /**
     * Overrides the reported identity when set; getIdentityLocation otherwise falls back to the
     * group location.
     */
    private PeerLocation identityLocation;

    private final BackgroundWorkQueue workQueue;

    Peer(PeerLocation defaultLocation, IMessageProvider defaultProvider) {
        this(DEFAULT_PEER_GROUP, defaultLocation, defaultProvider);
    }

    /**
     * The group is started before the agents are created, and the work queue is sized from system
     * properties, with 1 worker and at most 2 by default.
     */
    Peer(final String name, final PeerLocation defaultLocation, final IMessageProvider defaultProvider) {
        this.publisher = new QueuePublisher(name);
        this.peerGroup = new PeerGroup(name, this, defaultLocation, defaultProvider);
        this.peerGroup.start();
        this.locator = new PeerLocator(this, 2000L);
        this.reflector = new Reflector("Peer-Reflector");
        this.agentList = new PeerAgentList();

        initAgents();

        int numWorkers = SystemProperties
            .getOptionalInt(Property.IDENTIFIER_NUM_WORKERS, 1);
        int maxWorkers = SystemProperties.getOptionalInt(Property.IDENTIFIER_MAX_WORKERS, 2);
        this.workQueue = new BackgroundWorkQueue(name, numWorkers);
        this.workQueue.setMaxWorkers(maxWorkers);
        this.workQueue.setLevel(Level.DEBUG);
    }

    void enqueueWork(APeerWork work) {
        this.workQueue.enqueue(work);
    }

    /**
     * A duplicate is logged rather than thrown; agents added before it stay registered.
     */
    protected void initAgents() {
        try {
            addAgent(new IdentifierAgent(this));
            addAgent(new LocatorAgent(this));
            addAgent(new NATAgent(this));
        } catch (AgentExistsException e) {
            log.warn("Duplicate agent found in Peer constructor - impossible!");
        }
    }

    SuperPeer getSuperPeer() {
        return this.superPeer;
    }

    /**
     * Shuts down in this order: publisher, reflector, group, then the work queue.
     */
    void close() {
        this.publisher.close();
        this.reflector.stop();
        this.peerGroup.stop();
        this.workQueue.close();
    }

    PeerLocator getPeerLocator() {
        return this.locator;
    }

    PeerConnector getConnector() {
        return getPeerGroup().getConnector();
    }

    void tearDownAgents(Session session) {
        this.agentList.tearDownAgents(session);
    }

    void startUpAgents(Session session) {
        this.agentList.startUpAgents(session);
    }

    void setSuperPeer(SuperPeer p) {
        this.superPeer = p;
    }

    synchronized Reflector getReflector() {
        return this.reflector;
    }

    public long getGuid() {
        // Read from the group's current location on every call.
        return this.peerGroup.getLocation().getPeerId();
    }

    public PeerLocation getIdentityLocation() {
        return (this.identityLocation != null ? this.identityLocation : getLocation());
    }

    public void setIdentityLocation(PeerLocation identityLocation) {
        this.identityLocation = identityLocation;
    }

    public PeerLocation find(long uid) throws PeerException {
        return this.locator.find(uid);
    }

    /**
     * Returns true once the message is handed to a direct peer or to the super peer, not on
     * delivery; false only when neither route exists. Exceptions from either route reach the
     * caller.
     */
    public boolean sendMessage(long uid, IMessage message) throws PeerException {
        // try direct peer connection
        // then super peer
        // then return false
        boolean sent = false;
        RemotePeer target = getPeerGroup().getPeer(uid);
        if (target != null) {
            target.sendMessage(message);
            sent = true;
        } else if (this.superPeer != null) {
            this.superPeer.sendMessage(uid, message);
            sent = true;
        }
        return sent;
    }

    /**
     * The proxy, broadcast, authorization and cache calls below all do nothing silently when no
     * super peer is set.
     */
    public void sendProxyMessage(long uid, IMessage message) throws PeerException {
        if (this.superPeer != null) {
            this.superPeer.proxyMessage(uid, message);
        }
    }

    public void sendBroadcastMessage(IMessage message) throws PeerException {
        if (this.superPeer != null) {
            this.superPeer.broadcastMessage(message);
        }
    }

    public void sendPeerAuthorizedMessage(long guid) throws PeerException {
        if (this.superPeer != null) {
            this.superPeer.peerAuthorized(guid);
        }
    }

    public void clearSuperPeerCache() {
        if (this.superPeer != null) {
            this.superPeer.clearPeerCache();
        }
    }

    public PeerLocation getLocation() {
        return getPeerGroup().getLocation();
    }

    public void addAgent(IPeerAgent agent) throws AgentExistsException {
        this.agentList.addAgent(agent);
    }

    public void removeAgent(IPeerAgent agent) {
        this.agentList.removeAgent(agent);
    }

    public void listen() throws PeerException {
        this.peerGroup.listen();
    }

    public void listen(final PeerLocation location) throws PeerException {
        this.peerGroup.listen(location);
    }

    public boolean cancelListen() {
        return this.peerGroup.cancelListen();
    }

    /**
     * Listens on the address without changing the reflector's external location.
     */
    public void startReflector(InetSocketAddress address) {
        startReflector(address, null);
    }

    /**
     * The external location is set before listening starts, and a null address only sets it. An
     * IOException is only logged, so callers are not told that the reflector failed to start.
     */
    public void startReflector(InetSocketAddress address, Location externalLocation) {
        // normal full cone reflector - set external address and start service.
        try {
            if (externalLocation != null) {
                this.reflector.setExternalLocation(externalLocation);
                log.info(this + " Set reflector externalLocation to " + externalLocation);
            }
            if (address != null) {
                this.reflector.listen(address);
                log.info(this + " Started reflector services on " + address);
            }
        } catch (IOException e) {
            log.warn("Unable to start reflector service! " + e);
        }
    }

    /**
     * Returns the same listener so callers can keep it for removeListener, as NATContinuation.run
     * does.
     */
    public IListener addListener(IListener listener, Class<?> eventClassType) {
        this.publisher.addListener(listener, eventClassType);
        return listener;
    }

    public void removeListener(IListener listener) {
        this.publisher.removeListener(listener);
    }

    public void publish(PeerEvent event) {
        this.publisher.send(event);
    }

    public PeerGroup getPeerGroup() {
        return this.peerGroup;
    }

    public RemotePeer[] findRendezvousPeers(RemotePeer remote) {
        return this.locator.findRendezvousPeers(remote.getGuid());
    }

    /**
     * Same lookup as findRendezvousPeers, with true passed to the locator.
     */
    public RemotePeer[] findReflectorRendezvousPeers(RemotePeer remote) {
        return this.locator.findRendezvousPeers(remote.getGuid(), true);
    }

    @Override
    public String toString() {
        // Format: class short name, "@", hash code, group location, then the identity location
        // when set.
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass()));
        buffer.append("@").append(hashCode());
        buffer.append(this.peerGroup.getLocation());
        if (this.identityLocation != null) {
            buffer.append(", identityLocation").append(this.identityLocation);
        }
        return buffer.toString();
    }

    public void log() {
        log.info("Peer.location=" + this.peerGroup.getLocation());
        getPeerGroup().log();
        if (this.superPeer != null) {
            this.superPeer.log();
        }
    }

    public void logStats() {
        if (this.superPeer != null) {
            this.superPeer.logStats();
        }
    }

    public PeerGroup getSuperPeerGroup() {
        if (this.superPeer != null) {
            return this.superPeer.getPeerGroup();
        }
        return null;
    }

    /**
     * Answers this peer's own guid when the remote is connected directly and is not passive,
     * otherwise asks the super peer, and returns -1 when there is none.
     */
    public long getSuperPeerForRemotePeer(final long guid) {
        RemotePeer target = getPeerGroup().getPeer(guid);
        if (target != null && target.isConnected() && !target.isPassive()) {
            return getGuid();
        } else if (this.superPeer != null) {
            return this.superPeer.getSuperPeerGuidForClient(guid);
        } else {
            return -1L;
        }
    }

    /**
     * Base type for work passed to enqueueWork; each unit is tied to a session.
     */
    abstract static class APeerWork extends ASessionWork {
        public APeerWork(final String workName, final Session session) {
            super(workName, session);
        }
    }

    /**
     * System property keys read by the constructor to size the work queue.
     */
    interface Property {
        String IDENTIFIER_NUM_WORKERS = "c42.peer.identifier.numWorkers";

        String IDENTIFIER_MAX_WORKERS = "c42.peer.identifier.maxWorkers";
    }

}
