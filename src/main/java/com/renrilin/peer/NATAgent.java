/*
 * Handles the three NAT traversal control messages (INVITE, CALLBACK, SWAP) that a Peer receives,
 * either relaying them or driving the matching NATContinuation of a RemotePeer. startUp registers
 * a MessageReceiverProxy on the session for NATMessage types, and the constructor points that
 * proxy at this agent. Every handler first compares the message's target peer id with the owner's
 * guid. On a mismatch this peer is only a rendezvous and forwards the message unchanged; otherwise
 * the handler finds the continuation by natId through the remote's NATConnector and changes its
 * role or state. Beyond the owner and the proxy, the handlers share no state of their own.
 */
package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.NATCallbackMessage;
import com.renrilin.peer.message.NATInviteMessage;
import com.renrilin.peer.message.NATMessage;
import com.renrilin.peer.message.NATSwapMessage;

/**
 * NAT Traversal agent for Peer instances.
 */
public final class NATAgent implements IPeerAgent {

    private static final Logger log = LoggerFactory.getLogger(NATAgent.class.getName());


    /**
     * The session delivers NAT messages to this proxy, which is wired to this agent in the
     * constructor so that it is ready before startUp registers it.
     */
    private final MessageReceiverProxy proxy = new MessageReceiverProxy();
    private final Peer owner;


    NATAgent(Peer owner) {
        this.owner = owner;
        proxy.setTarget(this);
    }

    /**
     * @see com.renrilin.peer.IPeerAgent#startUp(com.renrilin.messaging.Session)
     */
    public void startUp(Session session) throws AgentStartUpException {
        try {
            // Only NATMessage types are routed to the proxy, and any failure here, runtime errors
            // included, is wrapped so the Peer sees a single startup exception type.
            session.setMessageReceiver(proxy, NATMessage.class);
        }
        catch (Throwable e) {
            throw new AgentStartUpException("NATAgent unable receive Peer messages!", e);
        }
    }

    /**
     * @see com.renrilin.peer.IPeerAgent#tearDown(com.renrilin.messaging.Session)
     */
    public void tearDown(Session session) {}

    /**
     * NAT INVITE - Invitation message for an active peer to connect to a passive peer.
     */
    public void receiveMessage(NATInviteMessage message) {
        long targetId = message.getTargetPeerId();
        // A target id other than our own guid means the INVITE is only passing through this peer
        // as a rendezvous, so it is forwarded instead of processed.
        if (targetId != owner.getGuid()) {
            // Not our message, relay it
            if (log.isTraceEnabled()) {
                log.trace("NATAgent-INVITE: Relaying from " + message.getRemoteGuid() + " to " + targetId);
            }
            try {
                owner.sendMessage(targetId, message);
            }
            catch (PeerUnavailableException e) {
                // An unreachable target drops the relayed INVITE with only a trace log; nothing is
                // retried or reported back to the sender.
                if (log.isTraceEnabled()) {
                    log.trace("NATAgent-INVITE: Peer unavailable for relay" + " - targetId=" + targetId);
                }
            }
            catch (PeerException e) {
                log.warn("NATAgent-INVITE: Unhandled Exception", e);
            }
        }
        else {
            // The active peer is sending this peer a message to connect
            // This is the receiving peer (the passive peer)
            // We need to start a passive continuation here and wait for the CALLBACK message
            long natId = message.getNatId();
            PeerLocation publicLocation = message.getPublicLocation();
            if (log.isTraceEnabled()) {
                log.trace("NATAgent-INVITE: Received [" + natId + "] from " + publicLocation + ", " + message);
            }
            // The RemotePeer is resolved from the public location the message carries, so the
            // passive side works with the sender's address as seen from outside its NAT.
            RemotePeer remote = owner.getPeerGroup().addPeer(publicLocation, true);

            if (!remote.isConnected()) {
                NATConnector natConnector = remote.getNATConnector();
                // An existing continuation with the same natId means this INVITE belongs to a
                // traversal already under way, so that continuation is updated instead of a new
                // one being started.
                NATContinuation c = natConnector.getContinuation(natId);
                if (c == null) {
                    try {
                        // The message's remote peer is passed as the rendezvous for the passive
                        // continuation; a null return means NATConnector refused it, either for a
                        // duplicate natId or because two running continuations with the same
                        // remote guid and role already exist.
                        c = natConnector.startPassiveContinuation(natId, message.getRemotePeer(), publicLocation);
                        if (c == null) {
                            log.warn("NATAgent-INVITE: FAILED TO START PASSIVE NAT! Already running" + " for remote=" + remote);
                        }
                    }
                    catch (InvalidConnectStateException e) {
                        // startContinuation can fail on a state change; if the remote has
                        // meanwhile become connected, the failure is expected and is logged only
                        // at debug level.
                        if (remote.isConnected()) {
                            log.debug("NATAgent-INVITE: Invalid connect state...already connected" + ", skipping passive NAT for remote="
                                    + remote);
                        } else {
                            String msg = "NATAgent-INVITE: Invalid connect state, skipping traversal start " + e;
                            log.warn(msg, new DebugException(msg, e));
                        }
                    }
                }
                else {
                    // The location is refreshed before any state check, so even a stopped
                    // continuation keeps the newest address.
                    c.setRemotePublicLocation(publicLocation);
                    if (c.isStopped()) {
                        log.info("NATAgent-INVITE: NATContinuatiuon already STOPPED " + c + ", remote "
                                + remote);
                    }
                    else if (c.getState() == 3) {
                        // A continuation in state 3 is moved to state 4; every other state falls
                        // through to the role check or to the illegal-INVITE warning.
                        c.setState((byte) 4);
                    }
                    else if (c.getRole() == 0
                            && c.getState() == 9) {
                        // An INVITE arrived for an active continuation. Switch roles.
                        c.setRole((byte) 1);
                        // After switching to role 1, the role startPassiveContinuation uses, the
                        // continuation is put in state 6 rather than 4.
                        c.setState((byte) 6);
                    }
                    else {
                        // Any other role and state pair is left unchanged apart from its refreshed
                        // public location.
                        log.warn("NATAgent-INVITE: Illegal INVITE message" + " - c=" + c + ", remote=" + remote);
                    }
                }
            }
            else {
                log.info("NATAgent-INVITE: Already connected - remote=" + remote);
            }
        }
    }

    /**
     * NAT CALLBACK - Callback message for an passive peer telling it to connect to an active peer.
     */
    public void receiveMessage(NATCallbackMessage message) {
        long targetId = message.getTargetPeerId();
        // The same relay rule as for INVITE applies: only a CALLBACK addressed to this peer's guid
        // is processed here.
        if (targetId != owner.getGuid()) {
            // Not our message, relay it
            if (log.isTraceEnabled()) {
                log.trace("NATAgent-CALLBACK: Relaying from " + message.getRemoteGuid() + " to " + targetId);
            }
            try {
                owner.sendMessage(targetId, message);
            }
            catch (PeerUnavailableException e) {
                if (log.isTraceEnabled()) {
                    log.trace("NATAgent-CALLBACK: Peer unavailable for relay" + " - targetId=" + targetId);
                }
            }
            catch (PeerException e) {
                log.warn("NATAgent-CALLBACK: Unhandled Exception", e);
            }
        }
        else {
            long natId = message.getNatId();
            PeerLocation publicLocation = message.getPublicLocation();
            if (log.isTraceEnabled()) {
                log.trace("NATAgent-CALLBACK: Received [" + natId + "] from " + publicLocation + ", " + message);
            }
            RemotePeer remote = owner.getPeerGroup().addPeer(publicLocation, true);
            // A CALLBACK only applies to a remote already in traversal; unlike INVITE, it never
            // starts a continuation, so a missing one is just logged.
            if (remote.isTraversing()) {
                NATConnector natConnector = remote.getNATConnector();
                NATContinuation c = natConnector.getContinuation(natId);
                if (c != null) {
                    // Take the latest public location reported in the message.
                    c.setRemotePublicLocation(publicLocation);
                    if (c.isStopped()) {
                        log.info("NATAgent-CALLBACK: NATContinuatiuon already STOPPED " + c + ", remote "
                                + remote);
                    }
                    else if (c.getRole() == 1) {
                        // Only a continuation in role 1, the passive role, advances to state 8; a
                        // continuation in role 0 is logged as illegal and left as it is.
                        c.setState((byte) 8);
                    }
                    else {
                        log.info("NATAgent-CALLBACK: Illegal NATContinuatiuon " + c + ", remote " + remote);
                    }   
                }
                else {
                    log.warn("NATAgent-CALLBACK: NO Continuation! - remote=" + remote);
                }
            }
            else {
                log.info("NATAgent-CALLBACK: RemotePeer is NOT traversing! - remote=" + remote);
            }
        }
    }

    /**
     * NAT SWAP - Swap roles of a running continuation.
     */
    public void receiveMessage(NATSwapMessage message) {
        long targetId = message.getTargetPeerId();
        if (targetId != owner.getGuid()) {
            // Not our message, relay it
            if (log.isTraceEnabled()) {
                log.trace("NATAgent-SWAP: Relaying from " + message.getRemoteGuid() + " to " + targetId);
            }
            try {
                owner.sendMessage(targetId, message);
            }
            catch (PeerUnavailableException e) {
                if (log.isTraceEnabled()) {
                    log.trace("NATAgent-SWAP: Peer unavailable for relay" + " - targetId=" + targetId);
                }
            }
            catch (PeerException e) {
                log.warn("NATAgent-SWAP: Unhandled Exception", e);
            }
        }
        else {
            long natId = message.getNatId();
            long sourceId = message.getSourceId();
            if (log.isTraceEnabled()) {
                log.trace("NATAgent-SWAP: Received [" + natId + "] from " + sourceId + ", " + message);
            }
            // The remote is looked up by source id with getPeer rather than added by location, so
            // a SWAP from a peer the group does not know is ignored.
            RemotePeer remote = owner.getPeerGroup().getPeer(sourceId);
            if (remote != null) {
                if (remote.isTraversing()) {
                    NATConnector natConnector = remote.getNATConnector();
                    NATContinuation c = natConnector.getContinuation(natId);
                    if (c != null) {
                        if (c.isStopped()) {
                            log.info("NATAgent-SWAP: NATContinuation already STOPPED " + c + ", " + remote);
                        }
                        else if (c.getRole() == 1) {
                            // A passive continuation becomes active (role 0) and is set to state
                            // 2; SWAP carries no public location, so the stored one is kept.
                            c.setRole((byte) 0);
                            c.setState((byte) 2);
                        }
                        else {
                            log.info("NATAgent-SWAP: Illegal NATContinuation " + c + ", " + remote);
                            // A continuation that is not passive is set to state 1, the same state
                            // stopAllContinuations assigns, rather than being left as it was.
                            c.setState((byte) 1);
                        }
                    }
                    else {
                        log.warn("NATAgent-SWAP: NO Continuation! - remote=" + remote);
                    }
                }
                else {
                    log.info("NATAgent-SWAP: RemotePeer is NOT traversing! - remote=" + remote);
                }
            }
            else {
                log.info("NATAgent-SWAP: Illegal RemotePeer reference for " + sourceId + ", remote is "
                        + remote);
            }
        }
    }
}
