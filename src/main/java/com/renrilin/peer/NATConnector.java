/*
 * Tracks the NAT traversal continuations for one RemotePeer in a map keyed by natId, guarded by
 * synchronizing on that map. startActiveContinuation and startPassiveContinuation both go through
 * startContinuation, which puts the remote into TRAVERSING and starts the continuation only if
 * addContinuation admits it. finishContinuation decides the remote's final connection state once
 * no other continuation is still running. clearStoppedContinuations removes old stopped entries
 * from the map, and stopAllContinuations changes the state of the running ones.
 */
package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.InvalidConnectStateException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * RemotePeer NAT traversal processor.
 */
class NATConnector {

    private static final Logger log = LoggerFactory.getLogger(NATConnector.class.getName());
    /**
     * Limit on non-stopped continuations that share both remote guid and original role; a third
     * such continuation is refused.
     */
    private static final int MAX_NATS = 2;
    private static final long STOPPED_CONTINUATIONS_DELAY = 3 * 60 * 1000; // 3 minutes

    private final RemotePeer remote;
    /**
     * Stopped continuations stay in this map, and keep their natId reserved, until
     * clearStoppedContinuations removes them.
     */
    private final Map<Long, NATContinuation> continuations = new HashMap<Long, NATContinuation>();

    NATConnector(RemotePeer remote) {
        this.remote = remote;
    }

    NATContinuation startContinuation(long natId, byte role, RemotePeer rendezvous,
            PeerLocation remotePublicLocation) throws InvalidConnectStateException {
        // A plain connect attempt in progress is cancelled first, so the switch to TRAVERSING
        // follows a disconnect.
        if (remote.isConnecting()) {
            log.debug("RP: NAT: startContinuation() Cancel connecting. - " + this);
            remote.disconnect();
        }
        // The state is set before the admission check, so the remote stays TRAVERSING even when
        // null is returned below.
        remote.setState(RemotePeer.State.TRAVERSING);
        NATContinuation c = new NATContinuation(natId, remote.getParent(), remote, role);
        c.setRendezvousPeer(rendezvous);
        c.setRemotePublicLocation(remotePublicLocation);
        if (addContinuation(c)) {
            log.debug("RP: NAT: Starting NATContinuation " + c + ", " + this);
            // The continuation is started only once it is in the map, so incoming messages can
            // already find it by natId through getContinuation.
            c.start();
            return c;
        }
        log.warn("RP: NAT: Failed to start NATContinuation " + c + ", " + this);
        return null;
    }

    boolean haveActiveContinuations() {
        synchronized (continuations) {
            for (NATContinuation nat : continuations.values()) {
                if (!nat.isStopped()) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean addContinuation(NATContinuation nat) {
        synchronized (continuations) {
            if (!continuations.containsKey(nat.getNatId())) {
                // Check the number of continuations with this guid aleady running
                int existingNatCount = 0;
                // Only running continuations count. For example, with one stopped and one running
                // active continuation for the same guid, the count is 1, and a new active one is
                // still admitted.
                for (NATContinuation existingNat : continuations.values()) {
                    if (!existingNat.isStopped()
                            && existingNat.getRemotePeerGuid() == nat.getRemotePeerGuid()
                            && existingNat.getOriginalRole() == nat.getOriginalRole()) {
                        existingNatCount++;
                    }
                }
                // The new continuation is admitted while the count is 0 or 1.
                if (existingNatCount < MAX_NATS) {
                    continuations.put(nat.getNatId(), nat);
                    return true;
                }
                else {
                    // There are two or more running NATContinuations with this
                    // guid/role already. Skip adding this one
                    log.warn("RP:: TOO MANY Running Continuations w/ same guid/role already exists! " + "Skipping"
                            + " add for nat=" + nat + ", existingNatCount=" + existingNatCount + ", "
                            + "continutations=" + continuations);
                    return false;
                }
            }
            // A duplicate natId is refused even when the existing entry is already stopped.
            log.warn("RP:: Continuation already exists! " + "nat=" + nat);
        }
        return false;
    }

    void clearStoppedContinuations() {
        synchronized (continuations) {
            if (!continuations.isEmpty()) {
                long now = System.currentTimeMillis();
                Iterator<NATContinuation> it = continuations.values().iterator();
                while (it.hasNext()) {
                    NATContinuation nat = it.next();
                    // Entries are removed through the iterator while looping. A continuation
                    // stopped at time t is kept at t + 179999 ms and removed from t + 180000 ms
                    // on.
                    if (nat.isStopped() && ((now - nat.getStopTime()) >= STOPPED_CONTINUATIONS_DELAY)) {
                        log.debug(nat + "RP:: Removing old stopped continuation" + " for " + this);
                        it.remove();
                    }
                }
            }
        }
    }

    void stopAllContinuations() {
        boolean delay = false;
        synchronized (continuations) {
            if (continuations.isEmpty() == false) {
                for (NATContinuation nat : continuations.values()) {
                    if (!nat.isStopped()) {
                        // Every running continuation is put in state 1; stopped ones are skipped.
                        nat.setState((byte) 1);
                        delay = true;
                    }
                }
            }
        }
        if (delay) {
            // The 500 ms pause happens outside the lock, so other callers can use the map during
            // it, and only when at least one continuation was changed.
            ThreadUtils.delay(500L);
        }
    }

    NATContinuation getContinuation(long natId) {
        synchronized (continuations) {
            return continuations.get(natId);
        }
    }

    NATContinuation startActiveContinuation(RemotePeer rendezvous) throws InvalidConnectStateException {
        // The active side generates a fresh natId here, while the passive side receives its natId
        // from the INVITE.
        long natId = NATContinuation.generateNatId();
        return startContinuation(natId, (byte) 0, rendezvous, null);
    }

    NATContinuation startPassiveContinuation(long natId, RemotePeer rendezvous, PeerLocation remotePublicLocation)
            throws InvalidConnectStateException {
        // Both the natId and the remote's public location come from the INVITE that triggered this
        // passive start.
        return startContinuation(natId, (byte) 1, rendezvous, remotePublicLocation);
    }

    void finishContinuation(long natId) {
        NATContinuation c;
        synchronized (continuations) {
            // The lock is held only for the lookup, and the remote's state changes below run
            // without it.
            c = continuations.get(natId);
        }
        if (c != null) {
            if (!remote.isConnected()) {
                // haveActiveContinuations also counts c itself while c is not stopped, so this
                // final decision is reached only once every continuation, c included, is stopped.
                if (!haveActiveContinuations()) {
                    Session s = remote.getSession();
                    // If traversal produced no connection but the remote still has an open
                    // session, that session is taken as success and the remote is marked
                    // CONNECTED.
                    if (s != null && !s.isClosed()) {
                        try {
                            log.info(c + "RP:: TRAVERSAL; Not connected but session is" + " open; CONNECTED " + this);
                            remote.setState(RemotePeer.State.CONNECTED);
                        }
                        catch (InvalidConnectStateException e) {
                            String msg = c + "Invalid connect state while marking NAT as CONNECTED! " + e; 
                            log.warn(msg, new DebugException(msg, e));
                        }
                    }
                    else {
                        try {
                            log.warn(c + "RP:: TRAVERSAL FAILURE for " + this);
                            remote.setState(RemotePeer.State.DISCONNECTED);
                        } catch (InvalidConnectStateException e) {
                            String msg = c + "RP:: Invalid connect state while marking failed NAT as disconnected! " + e; 
                            log.warn(msg, new DebugException(msg, e));
                        }
                        // On failure the remote is told its connection failed and is flagged
                        // reconnectable, even if the change to DISCONNECTED threw.
                        remote.connectionFailed();
                        remote.setReconnectable(true);
                    }
                }
                else {
                    log.info(c + "RP:: NAT failed but there are other active continuations" + "...skipping disconnect for " + this);
                }
            }
            else {
                log.debug(c + "RP:: TRAVERSAL SUCCESS for " + this);
            }
        }
    }

    int size() {
        // Stopped entries are counted too, until clearStoppedContinuations removes them.
        return continuations.size();
    }
}
