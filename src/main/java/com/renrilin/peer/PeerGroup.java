/*
 * Tracks the remote peers known to one named group and drives their connection lifecycle with two
 * background threads. Peers enter the map through addPeer or connectPeer, both via putPeer, keyed
 * by peer id. Readers take a snapshot copy under the peers lock, so the workers iterate without
 * holding it. ConnectWorker runs doConnectRemotePeers every 15 s, or sooner on wakeup but not
 * within 2 s of the previous pass; it connects HOST and PUBLIC peers directly and queues TRAVERSE
 * peers so NAT traversals run one at a time. ConnectedWorker runs manageConnectedRemotePeers to
 * send keep-alives and drop sessionless or silent peers.
 */
package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.protos.PeerMessages;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PeerGroup
{
    private static final Logger log = Logger.getLogger(PeerGroup.class.getName());
    /**
     * Idle wait between connect passes, 15 s; a wakeup cuts it short.
     */
    private static final long CONNECT_INTERVAL = 1000 * 15;
    /**
     * Minimum gap of 2 s between the end of one connect pass and the start of the next, enforced
     * even after a wakeup.
     */
    private static final long CONNECT_MIN_INTERVAL = 1000 * 2;
    /**
     * Wait of 5 minutes between keep-alive passes, added after whatever AWorker's own delay does.
     */
    private static final long CONNECTED_INTERVAL = 1000 * 60 * 5;

    private Peer owner;
    private final PeerConnector connector;
    private PeerLocation location;

    private final ConnectWorker connectWorker;
    private final ConnectedWorker connectedWorker;
    /**
     * Keyed by peer id and guarded by its own monitor. Passive entries stay in the map but are
     * hidden by getPeer, contains and the connected and proxied lists.
     */
    private final Map<Long, RemotePeer> peers = new HashMap<Long, RemotePeer>();
    /**
     * Peer guid to peer, kept in insertion order so traversals are tried first in, first out;
     * guarded by its own monitor.
     */
    private final LinkedHashMap<Long, RemotePeer> traverseQueue = new LinkedHashMap<Long, RemotePeer>();
    /**
     * The one peer whose NAT traversal is in progress, or null; manageTraversals starts no other
     * traversal while this one still reports traversing.
     */
    private RemotePeer traversing;
    private final String name;

    private final IMessageProvider provider;

    /**
     * When false, doConnectRemotePeers only connects peers still in the NEW state.
     */
    private boolean reconnectPeers = true;

    private boolean randomRetryDelay = true;

    /**
     * Passed to RemotePeer.shouldConnect on each connect pass; it is 0 until setMaxAttempts is
     * called.
     */
    private int maxAttempts;

    PeerGroup(String name, Peer owner, PeerLocation location, IMessageProvider provider)
    {
        this.name = name;
        this.provider = provider;
        this.owner = owner;
        // The connector shares the owner and provider and performs this group's listen, direct,
        // public and NAT connects.
        this.connector = new PeerConnector(owner, provider);
        this.location = location;
        this.connectWorker = new ConnectWorker();
        this.connectedWorker = new ConnectedWorker();
    }

    boolean isRandomRetryDelay()
    {
        return randomRetryDelay;
    }

    public void setRandomRetryDelay(boolean randomRetryDelay)
    {
        this.randomRetryDelay = randomRetryDelay;
    }

    public void setMaxAttempts(int maxAttempts)
    {
        log.info(msg("maxAttempts=" + maxAttempts));
        this.maxAttempts = maxAttempts;
    }

    public int getMaxAttempts()
    {
        return maxAttempts;
    }

    /**
     * Reset connect attempts for all peers and wake up the workers.
     */
    public void resetConnectAttempts()
    {
        List<RemotePeer> peers = getPeers();
        for (RemotePeer remotePeer : peers) {
            remotePeer.resetConnectAttempts();
        }
        // wakeup() only nudges the connect worker, so the keep-alive worker is woken separately.
        wakeup();
        connectedWorker.wakeup();
    }

    /**
     * Inserts a new RemotePeer or updates an existing one under the peers lock, and returns it.
     * The lookup goes through getPeer, which hides passive peers, so a passive entry with the same
     * id is replaced by a fresh RemotePeer. With addOnly an existing peer is returned unchanged;
     * the direct flag is applied only when a peer is created.
     */
    private RemotePeer putPeer(PeerLocation location, ILocation publicLocation, boolean addOnly, boolean direct)
    {
        assert location != null: "location is null when putting a remote peer!";
        boolean added = false;
        RemotePeer remote = null;
        synchronized (peers)
        {
            remote = getPeer(location.getPeerId());
            if(remote == null)
            {
                added = true;
                remote = new RemotePeer(owner, location);
                remote.setDirect(direct);
                remote.setPublicLocation(publicLocation);
                peers.put(new Long(location.getPeerId()), remote);
            }
            else if(!addOnly)
            {
                //Look to see if the entire address now contains a new address or public address.  If so, reset connect attempts.
                boolean locationChanged = remote.isAddressDifferent(location);
                boolean pubLocationChanged = remote.isPublicAddressDifferent(publicLocation);

                //We want to set the location and publicLocation after we check if the actual address parts have changed so that we catch the case
                //where a non-data address part is changed
                remote.setLocation(location);
                remote.setPublicLocation(publicLocation);

                if(locationChanged || pubLocationChanged)
                {
                    // The attempt count starts over only when an address part differs, not on
                    // every update.
                    remote.resetConnectAttempts();
                }
            }
        }

        //Only build these strings when the log level needs them
        if(added)
        {
            log.debug(msg("RemotePeer added: " + remote));
        }
        else if(log.isTraceEnabled())
        {
            log.trace(msg("RemotePeer updated: " + remote));
        }
        return remote;
    }

    /**
     * Runs on the ConnectedWorker thread: walks a snapshot of all peers and applies keepAlive to
     * each connected one, counting how many it disconnected. A host location logs the pass at
     * INFO, others at TRACE.
     */
    private final void manageConnectedRemotePeers()
    {
        List<RemotePeer> peers = getPeers();
        Level lvl = location.isHost() ? Level.INFO : Level.TRACE;
        log.log(lvl, msg("Managing connected remote peers - total #peers=" + peers.size()));
        final long start = System.currentTimeMillis();
        int numConnected = 0;
        int numFailedConnectedCheck = 0;
        for (RemotePeer remotePeer : peers)
        {
            if(remotePeer.isConnected())
            {
                numConnected++;
                if(keepAlive(remotePeer))
                {
                    numFailedConnectedCheck++;
                }
            }
        }
        final long duration = System.currentTimeMillis() - start;
        log.log(lvl, msg("DONE Managing connected remote peers. " +
                "numConnected=" + numConnected +
                ", numFailedConnectedCheck=" + numFailedConnectedCheck +
                ", duration(ms)=" + duration));
    }

    /**
     * Returns true when this check disconnected the peer. Order matters: a missing or closed
     * session disconnects at once, then a due keep-alive is sent and a send failure disconnects,
     * and only after that is silence checked.
     */
    private final boolean keepAlive(RemotePeer remotePeer)
    {
        Session session = remotePeer.getSession();

        if(session == null || session.isClosed())
        {
            //The RemotePeer has a connected state but no usable session, so disconnect it.
            log.info(msg("RemotePeer is connected but there is no Session!!  Disconnecting. " + remotePeer + ", " + session));
            remotePeer.disconnect();
            return true;
        }

        //Only send the keep alive message when the peer says it is time for one
        boolean sendKeepAlive = remotePeer.shouldSendKeepAlive();
        if(sendKeepAlive)
        {
            if(log.isTraceEnabled()) log.trace(msg("Sending keep alive to " + remotePeer));
            try
            {
                PeerMessages.KeepAliveMessage.Builder builder = PeerMessages.KeepAliveMessage.newBuilder();
                session.sendMessage(ProtoFactory.WrapMessage(builder.build()));
                // Recorded only after the send succeeds, so a failed send never counts as a
                // keep-alive.
                remotePeer.setKeepAliveSentTime();
            }
            catch (MessageException e)
            {
                log.info(msg("Failed to send keep alive, disconnecting remote peer. " + remotePeer + ", " + session + ", " + e));
                remotePeer.disconnect();
                return true;
            }
        }
        //ok, now we've sent the keep alive or it wasn't time to send one.  Now lets verify we are OK with disconnecting if we haven't heard anything.
        if(remotePeer.shouldDisconnectSilent())
        {
            log.info(msg("Disconnecting inactive peer. " + remotePeer));
            remotePeer.disconnect();
            return true;
        }
        return false;
    }

    /**
     * One connect pass on the ConnectWorker thread over a snapshot of peers. contains re-checks
     * each peer, skipping any removed or made passive since the snapshot. A kept peer is counted
     * if connected, disconnected if stalled, connected if due, and then has its stopped NAT
     * continuations cleared. The pass ends by trying to start the next queued traversal.
     */
    private final void doConnectRemotePeers()
    {
        List<RemotePeer> peers = getPeers();
        int numPeers = peers.size();
        log.trace(msg("Managing disconnected remote peers - #peers=" + numPeers));
        int numConnected = 0;
        int numToConnect = 0;
        int numStalled = 0;
        for (RemotePeer remotePeer : peers)
        {
            if (contains(remotePeer))
            {
                if(remotePeer.isConnected())
                {
                    numConnected++;
                }

                if(remotePeer.shouldDisconnectStalled())
                {
                    log.info(msg("Disconnecting RemotePeer that is stalled connecting or traversing. " + remotePeer));
                    numStalled++;
                    remotePeer.disconnect(); //this marks the peer as disconnected
                }

                // A peer must be due by its attempt count, and either still be NEW or reconnects
                // must be enabled.
                if(remotePeer.shouldConnect(maxAttempts) && (remotePeer.getState()==RemotePeer.State.NEW || reconnectPeers)) {
                    boolean ok=true;
                    // When the provider requires public-key security, a non-direct peer's location
                    // is cast to SecurePeerLocation, and the peer is connected only if its
                    // transport public key is known or can be requested; direct peers skip this
                    // check.
                    if (provider.isPublicKeySecurityRequired() && !remotePeer.isDirect()) {
                        SecurePeerLocation peerLocation = (SecurePeerLocation)remotePeer.getLocation();
                        ok = peerLocation.getTransportPublicKey()!=null || peerLocation.isTransportPublicKeyRequestable();
                    }
                    if (ok) {
                        numToConnect++;
                        doConnectRemotePeer(remotePeer);
                    } else {
                        log.debug(msg("RemotePeer not allowed to connect, missing PbK. " + remotePeer));
                    }
                }
                //Clear out NAT continuations that have stopped
                remotePeer.getNATConnector().clearStoppedContinuations();
            }
        }

        //See if there are any remote peers that are ready to traverse
        manageTraversals();

        log.trace(msg("DONE Managing disconnected remote peers - #peers=" + numPeers + ", #connected=" + numConnected +", #toConnect=" + numToConnect + ", #stalled=" + numStalled));
    }

    /**
     * Attempts to connect the {@link RemotePeer} that is in the disconnected state.
     */
    private final void doConnectRemotePeer(RemotePeer remotePeer)
    {
        try
        {
            if(remotePeer.getState() == RemotePeer.State.NEW)
            {
                //New peers are moved to the disconnected state before connecting.
                remotePeer.setState(RemotePeer.State.DISCONNECTED);
            }
            // HOST connects to the peer's own location, PUBLIC to its public location, and
            // TRAVERSE only queues the peer; any other mode throws and is handled as a failure
            // below.
            RemotePeer.Mode mode = remotePeer.getMode();
            if(mode == RemotePeer.Mode.HOST)
            {
                //try to connect to that host
                connector.connect(remotePeer, remotePeer.getConnectTimeout());
            }
            else if(mode == RemotePeer.Mode.PUBLIC)
            {
                ILocation publicLocation = remotePeer.getPublicLocation();
                log.trace(msg("Attempting PUBLIC connect to " + publicLocation.getFullAddress() + ", " + remotePeer));
                connector.connectAtLocation(remotePeer, publicLocation, remotePeer.getConnectTimeout());
            }
            else if(mode == RemotePeer.Mode.TRAVERSE)
            {
                //We enqueue the peer so that we can do traversals serially.
                log.trace(msg("Adding to TRAVERSE queue. " + remotePeer));
                enqueueForTraverse(remotePeer);
            }
            else
            {
                throw new RuntimeException(msg("Unexpected connect mode! - " + remotePeer));
            }
            // Published for each mode, including TRAVERSE where the connect is only queued;
            // skipped if a step above threw.
            owner.publish(new ConnectingEvent(remotePeer.getConnectAttempts(), owner, remotePeer));
        }
        catch (PeerException e)
        {
            //Catch Peer specific exceptions, print less info
            log.warn(msg("PeerException attempting to connect. " + remotePeer + " e=" + e));
            // Both failure paths disconnect and then record the failed attempt, so the attempt
            // count grows even when the connect call itself throws.
            remotePeer.disconnect();
            remotePeer.connectionFailed();
        }
        catch (Exception e)
        {
            //If there is an exception, we need to disconnect the peer.
            log.warn(msg("Unexpected exception trying to connect! " + remotePeer +", " + e));
            remotePeer.disconnect();
            remotePeer.connectionFailed();
        }
    }


    /**
     * Queues a peer only while it is disconnected; a guid already queued keeps its place, so
     * repeated passes neither duplicate nor reorder it.
     */
    private void enqueueForTraverse(RemotePeer remotePeer) {
        synchronized (traverseQueue) {
            if(remotePeer.isDisconnected()) {
                Long key = remotePeer.getGuid();
                if(!traverseQueue.containsKey(key)) {
                    traverseQueue.put(key, remotePeer);
                } else {
                    log.trace(msg("Traversals: Remote peer is already in the traverse queue. " + remotePeer));
                }
            } else {
                log.debug(msg("Traversals: Skip enqueuing peer that is no longer disconnected. " + remotePeer));
            }
        }
    }

    /**
     * Fires off next traverse if the current traversing peer is done.
     * Should be completed quickly and not iterate the set of peers.
     */
    private void manageTraversals() {
        // Only one traversal runs at a time: while the current peer still reports traversing,
        // queued peers wait for a later pass.
        if(traversing != null && traversing.isTraversing()) {
            if(log.isTraceEnabled()) log.trace(msg("Traversals: Traversing peer in-progress. " + traversing));
            return;
        }
        // The previous traversal has ended, or there was none, so it is released before the next
        // is chosen.
        traversing = null;
        synchronized (traverseQueue) {
            if(!traverseQueue.isEmpty()) {
                boolean shouldAttempt = true;
                // Each round pops entries in insertion order, discarding ones no longer in
                // TRAVERSE mode or already connected, until one candidate is found. If connectNAT
                // does not start, another round takes the next entry; e.g. with queue [A, B, C],
                // where A fails to start and B starts, B becomes traversing and C stays queued.
                while (shouldAttempt) {
                    shouldAttempt = false;
                    RemotePeer remote = null;
                    Iterator<RemotePeer> iter = traverseQueue.values().iterator();
                    while (iter.hasNext()) {
                        RemotePeer tmp = iter.next();
                        iter.remove();
                        if(tmp.getMode() == RemotePeer.Mode.TRAVERSE && !tmp.isConnected()) {
                            remote = tmp;
                            break;
                        } else {
                            log.trace(msg("Traversals: Skipping peer that is no longer traverse OR is connected. " + tmp));
                        }
                    }
                    if(remote != null) {
                        // A candidate that is not disconnected has already been popped, so it
                        // leaves the queue with no further round.
                        if(remote.isDisconnected() && remote.getMode() == RemotePeer.Mode.TRAVERSE) {
                            log.trace(msg("Traversals: Attempting TRAVERSE connect. " + remote));
                            boolean started = connector.connectNAT(remote);
                            if(started) {
                                traversing = remote;
                                log.debug(msg("Traversals: Setting traversing peer. " + traversing));
                            } else {
                                //If it failed to start, we should retry the next one right away.
                                shouldAttempt = true;
                            }
                        } else {
                            log.trace(msg("RemotePeer is already traversing. " + remote));
                        }
                    }

                }
            }
        }
    }

    /**
     * Removes each peer of a snapshot by guid, which also disconnects it.
     */
    private void removeAndDisconnectAllPeers()
    {
        List<RemotePeer> peers = getPeers();
        for (RemotePeer peer : peers)
        {
            removeAndDisconnectPeer(peer.getGuid());
        }
    }

    final PeerLocation getLocation()
    {
        return location;
    }

    /**
     * Stops the whole group, including the provider
     */
    void stop()
    {
        String m = msg("Stopping RemotePeerList.  Stopping workers and removing all peers. #peers=" + size() +
                ", location=" + location);
        log.info(m);
        SystemOut.info(PeerGroup.class, "stop", m);

        // Steps run in order: stop listening and close the connector, stop both workers, remove
        // and disconnect all peers, then stop the provider. An Error from any step is printed and
        // the steps after it do not run; exceptions reach the caller.
        try {
            cancelListen();
            connector.close();
            connectWorker.stop();
            connectedWorker.stop();
            //This also marks the peers as disconnected
            removeAndDisconnectAllPeers();
            provider.stop();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the provider and the keep-alive worker only; the connect worker is started by
     * connectPeer.
     */
    void start()
    {
        provider.start();
        connectedWorker.start();
    }

    /**
     * Does nothing and returns false when there is no connector or location.
     */
    final boolean cancelListen()
    {
        log.info(msg("cancelListen() location=" + location));
        if(connector != null && location != null)
        {
            connector.cancelListen(location);
            return true;
        }
        return false;
    }

    void listen(PeerLocation location) throws PeerException
    {
        // Replaces the group's location before listening, so later host checks and log lines use
        // the new value.
        this.location = location;
        listen();
    }

    void listen() throws PeerException
    {
        log.info(msg("listen() location=" + location));
        connector.listen(location);
    }

    final PeerConnector getConnector()
    {
        return connector;
    }

    void log()
    {
        List<RemotePeer> peers = getPeers();
        for(RemotePeer rp: peers)
        {
            log.info("PG.peer="+rp);
        }
        log.info("PG.connectWorker="+connectWorker);
        log.info("PG.connectedWorker="+connectedWorker);
        log.info("PG.#traverseQueue="+ traverseQueue.size());
        log.info("PG.traversing="+ traversing);
    }

    /**
     * Wakes only the connect worker; the next pass still waits out the 2 s minimum gap.
     */
    void wakeup()
    {
        connectWorker.wakeup();
    }

    public void setReconnectPeers(boolean b)
    {
        reconnectPeers = b;
    }

    /**
     * Broadcast the message to all connected peers that are not direct
     */
    void broadcastMessage(IMessage message)
    {
        List<RemotePeer> remotePeers = getConnectedPeers();
        for(RemotePeer rp: remotePeers)
        {
            // Direct peers are skipped; a send failure to one peer is logged and does not stop
            // delivery to the rest.
            if(!rp.isDirect())
            {
                try
                {
                    rp.sendMessage(message);
                }
                catch (PeerException e)
                {
                    log.warn(msg("Unable to send message to " + rp),e);
                }
            }
        }
    }

    public RemotePeer addPeer(PeerLocation location)
    {
        return addPeer(location, false);
    }

    /**
     * @param addOnly if addOnly only accept/add new peers; if the guid already exists, it will not
     *  be replaced, and none of its properties will be changed
     */
    public RemotePeer addPeer(PeerLocation location, boolean addOnly)
    {
        // exists is read before putPeer, so only a peer created by this call is set DISCONNECTED
        // and marked not reconnectable; unlike connectPeer, no worker is woken.
        boolean exists = contains(location.getPeerId());
        RemotePeer remote = putPeer(location, null, addOnly, false);
        if(!exists)
        {
            try
            {
                // With the peer in DISCONNECTED rather than NEW, doConnectRemotePeers does not
                // connect it while reconnectPeers is false.
                remote.setState(RemotePeer.State.DISCONNECTED);
            }
            catch (InvalidConnectStateException e)
            {
                e.printStackTrace();
            }
            remote.setReconnectable(false);
        }
        return remote;
    }

    public RemotePeer connectPeer(PeerLocation location)
    {
        return connectPeer(location, null);
    }

    public RemotePeer connectPeer(PeerLocation location, ILocation publicLocation)
    {
        return connectPeer(location, publicLocation, false);
    }

    public RemotePeer connectDirectPeer(PeerLocation location)
    {
        return connectPeer(location, null, true);
    }

    private RemotePeer connectPeer(PeerLocation location, ILocation publicLocation, boolean direct)
    {
        // Adds or updates the peer, marks it reconnectable and makes sure the connect worker is
        // running and awake; the connect happens on that worker's next pass, not in this call.
        RemotePeer remote = putPeer(location, publicLocation, false, direct);
        remote.setReconnectable(true);
        //Start the reconnect worker
        connectWorker.start();
        //Send a wake up to the connect worker.
        //The reconnect worker will look at all known peers
        connectWorker.wakeup();
        return remote;
    }


    public RemotePeer getPeer(long uid)
    {
        synchronized (peers)
        {
            // Passive entries read as absent here; putPeer relies on this lookup.
            RemotePeer remote = peers.get(uid);

            //We HIDE passive peers for  GET remote peer calls
            if (remote == null || remote.isPassive()) {
                return null;
            } else {
                return remote;
            }
        }
    }

    public boolean contains(RemotePeer peer)
    {
        return contains(peer.getGuid());
    }

    public boolean contains(long uid)
    {
        synchronized (peers)
        {
            // Same passive filtering as getPeer, whereas size and getNumPeers count passive
            // entries too.
            RemotePeer remote = peers.get(uid);

            //we HIDE the passive peers
            if (remote == null || remote.isPassive()) {
                return false;
            } else {
                return remote != null;
            }
        }
    }

    public int size()
    {
        int size;
        synchronized (peers)
        {
            size = peers.size();
        }
        return size;
    }

    public RemotePeer removeAndDisconnectPeer(long uid)
    {
        // Disconnecting a RemotePeer keeps it in the list.  We remove the RemotePeer so that a later
        // connection with the same guid is treated as a new one.
        RemotePeer remote = null;
        synchronized (peers)
        {
            // Removes the entry whatever its state or passivity; disconnect runs after the lock is
            // released.
            remote = peers.remove(new Long(uid));
        }
        if(remote != null)
        {
            remote.disconnect();
            log.debug(msg("RemotePeer removed and disconnected: " + remote));
        }
        return remote;
    }

    public void removeDisconnectedPeer(long uid) {
        RemotePeer remote = null;
        // Unlike removeAndDisconnectPeer, leaves the map unchanged unless the peer is already
        // disconnected, and never calls disconnect itself.
        synchronized (peers) {
            Long key = new Long(uid);
            remote = peers.get(key);
            if(remote != null && remote.isDisconnected()) {
                peers.remove(key);
                log.debug(msg("Disconnected RemotePeer removed: " + remote));
            }
        }
    }


    public List<RemotePeer> getConnectedPeers()
    {
        ArrayList<RemotePeer> peers;
        synchronized (this.peers)
        {
            // A new list built under the lock, so callers can iterate it without locking.
            peers = new ArrayList<RemotePeer>();
            Collection<RemotePeer> values = this.peers.values();
            for(RemotePeer p: values)
            {
                if(p.isConnected() && !p.isPassive())
                {
                    peers.add(p);
                }
            }
        }
        return peers;
    }

    /**
     * @param guid peer guid for which we are looking for proxied peers
     * @return a list of peers proxied by the specified peer guid.
     */
    public List<RemotePeer> getProxiedPeers(long guid) {
        ArrayList<RemotePeer> peers;
        synchronized (this.peers)
        {
            peers = new ArrayList<RemotePeer>();
            Collection<RemotePeer> values = this.peers.values();
            for(RemotePeer p: values)
            {
                PeerLocation proxyLocation = p.getProxyLocation();
                // Peers with no proxy location never match.
                if(!p.isPassive() && proxyLocation != null && proxyLocation.getPeerId() == guid) {
                    peers.add(p);
                }
            }
        }
        return peers;
    }

    public List<RemotePeer> getPeers()
    {
        synchronized (peers)
        {
            // Snapshot copy that includes passive peers; the workers iterate these so the lock is
            // not held while messages are sent.
            return new ArrayList<RemotePeer>(peers.values());
        }
    }

    public int getNumPeers()
    {
        int size;
        synchronized (peers)
        {
            size = peers.size();
        }
        return size;
    }

    public final String getName()
    {
        return name;
    }

    private String msg(String m)
    {
        // Prefixes log text with "PG::" and the group name, e.g. group main logs "PG::main
        // listen() ...".
        return "PG::" + name + " " + m;
    }

    @Override public String toString()
    {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("PeerGroup-").append(name).append("[");
        buffer.append("maxAttempts = ").append(maxAttempts);
        synchronized (peers) {
            buffer.append(", peers = ").append(peers);
        }
        // traverseQueue is read here under its lock.
        synchronized (traverseQueue) {
            buffer.append(", traverseQueue = ").append(traverseQueue);
        }
        buffer.append("]");
        return buffer.toString();
    }


    /**
     * Dedicated thread that repeats connect passes until stopped. The notified flag lets a wakeup
     * that arrives during a pass make the next pass skip the 15 s wait, and lastRuntime enforces
     * the 2 s gap.
     */
    private class ConnectWorker implements Runnable
    {
        private boolean stopped = true;
        private Thread t;
        private boolean notified;
        private long lastRuntime;

        public synchronized void stop()
        {
            stopped = true;
            notifyAll();
        }

        public synchronized void start()
        {
            // stopped starts true, so the first call creates the thread before t is ever read;
            // later calls create a new thread only if the old one was stopped or has died.
            if(stopped || !t.isAlive())
            {
                stopped = false;
                t = new Thread(this, "RPConnWrk-" + name);
                t.start();
            }
        }

        public void wakeup()
        {
            synchronized (this)
            {
                notified = true;
                notifyAll();
            }
        }

        public void run()
        {
            while(stopped == false)
            {
                try
                {
                    //Delay connect cycles a little
                    synchronized (this)
                    {
                        // A wakeup that came during the previous pass left notified set, so the
                        // idle wait is skipped entirely.
                        if(!notified)
                        {
                            long delay = CONNECT_INTERVAL;
                            try
                            {
                                wait(delay);
                            }
                            catch (InterruptedException e)
                            {
                                Thread.interrupted();
                            }
                        }
                        //Throttle us to be sure we don't hit connect too quickly
                        long diff;
                        //There may be a small race condition where someone calls notify, which wakes
                        //this guy up after he's passed the throttle above, but before the notified=false;
                        //That is fine, because they still wanted a connect sometime in the near future.
                        while((diff = (System.currentTimeMillis() - lastRuntime)) < CONNECT_MIN_INTERVAL)
                        {
                            //do a timed wait and then re-verify
                            long delay = CONNECT_MIN_INTERVAL - diff;
                            // Example: if the last pass ended 500 ms ago, diff is 500 and the wait
                            // is 1500 ms; the loop then re-checks, since wait can return early.
                            // The clamps keep each wait between 1 ms and 2 s, the upper one
                            // covering a clock that moved backwards and made diff negative.
                            if(delay < 1) delay = 1;
                            if(delay > CONNECT_MIN_INTERVAL) delay = CONNECT_MIN_INTERVAL;
                            try
                            {
                                wait(delay);
                            }
                            catch (InterruptedException e)
                            {
                                Thread.interrupted();
                            }
                        }
                        //Reset the notified flag b/c we've delayed it.
                        notified = false;
                        // A stop() during either wait is seen here, before another pass starts.
                        if(stopped) break;
                    }

                    //Ok, try and connect/reconnect all ready peers
                    doConnectRemotePeers();
                    // Taken after the pass, so the 2 s gap is measured from its end; the pass
                    // itself runs outside the monitor, so wakeup and stop do not block on it.
                    lastRuntime = System.currentTimeMillis();
                }
                catch (Throwable e)
                {
                    // Any Throwable from a pass is logged and the loop goes on, so the worker
                    // keeps running after an error.
                    log.warn(msg("Unable to connect/reconnect peers due to " + e));
                }
            }
            log.debug(msg("ReconnectWorker stopped for peer " + owner.getGuid()));
        }

        @Override
        public String toString()
        {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
            buffer.append("stopped = ").append(stopped);
            buffer.append(", t = ").append(t);
            buffer.append(", notified = ").append(notified);
            buffer.append(", lastRuntime = ").append(lastRuntime);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Keep-alive thread built on AWorker: each cycle runs manageConnectedRemotePeers, and errors
     * are logged with a DebugException wrapper that carries the stack trace.
     */
    private final class ConnectedWorker extends AWorker
    {
        public ConnectedWorker()
        {
            super("RPCtdWrk-" + name);
        }

        @Override
        protected void doWork() throws Throwable
        {
            manageConnectedRemotePeers();
        }

        @Override
        protected void delay() throws InterruptedException
        {
            // After AWorker's own delay, waits up to 5 minutes on this worker's monitor; a notify
            // on that monitor ends the wait early.
            super.delay();
            synchronized (this)
            {
                long delay = CONNECTED_INTERVAL;
                wait(delay);
            }
        }

        @Override
        protected boolean handleException(Throwable e)
        {
            DebugException d = new DebugException(msg("Exception in ConnectedWorker " + e), e);
            log.warn(d.getMessage(), d);
            return true;
        }
    }
}
