/*
 * Runs the identification handshake on a peer session. Incoming identifier requests arrive in a
 * legacy object form or a protobuf wrapper, are decoded by two inner receiver classes and passed
 * to identify. identify checks the claimed location, decides whether the session is proxied or
 * passive, registers the remote in the owner's peer group and builds a reply carrying this peer's
 * identity and optional reflector address. When another session already holds that peer, identify
 * asks the old session to disconnect and queues DuplicateSessionWork to retry attaching the new
 * one. Incoming replies either mark the remote connected and publish a JoinEvent, or, when flagged
 * duplicate, disconnect it.
 */
package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.message.IIdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.peer.message.IdentifierResponseMessage;
import com.renrilin.peer.message.IdentifierResponseMessage2;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;
import com.renrilin.protos.PeerMessages;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

/**
 * Identification Protocol:
 * Handles the identification exchange between peers.
 * The initiator may reside behind NAT and an address is provided from the IdentifierMessage that can later be reused
 * to reach the initiator.
 */

public final class IdentifierAgent implements IPeerAgent, MessageConstants {

    private static final Logger log = LoggerFactory.getLogger(IdentifierAgent.class.getName());
    /**
     * Bounds the polling loop in setSessionWait, compared against Stopwatch.getElapsed; the check
     * runs only after each 100 ms sleep, and the work calls the loop up to twice, so the total
     * wait can exceed this value.
     */
    private static final long MAX_WAIT_FOR_DUPLICATE_PEER = 5000L;
    /**
     * Local peer whose peer group, reflector, super peer, connector and work queue every decision
     * here consults.
     */
    private final Peer owner;

    public IdentifierAgent(final Peer owner) {
        this.owner = owner;
    }

    @Override
    public void startUp(final Session session) throws AgentStartUpException {
        try {
            MessageReceiverProxy proxy = new MessageReceiverProxy(new LegacyMessageReceiver(this));
            session.setMessageReceiver(proxy, IIdentifierMessage.class);
            proxy = new MessageReceiverProxy(new ProtoMessageReceiver(this));
            session.setMessageReceiver(proxy, PeerMessages.IdentifierMessage2.class);
            session.setMessageReceiver(proxy, PeerMessages.IdentifierResponseMessage2.class);
        } catch(final Throwable e) {
            throw new AgentStartUpException("IdentifierAgent unable receive Peer messages!", e);
        }
    }

    @Override
    public void tearDown(final Session session) {
    }

    /**
     * Shared entry for identifier requests from both receivers. A null result from identify means
     * the session was closed or handed to DuplicateSessionWork, so nothing is sent. Send failures
     * are logged, not thrown.
     */
    private void handleIndentifierMessage(final Session session, PeerLocation location,
                                          Location reflectorAddress, PeerLocation targetLocation) {

        IdentifierResponseMessage2 response = identify(
                session, location, reflectorAddress, targetLocation);
        if(response != null) {
            try {

                // Replies in the session's own encoding: protobuf-wrapped when it uses proto
                // headers, otherwise the message object itself.
                if(session.isUsingProtoMoverHeaders()) {
                    session.sendMessage(ProtoFactory.WrapMessage(response.toProtobuf()));
                } else {
                    session.sendMessage(response);
                }
            } catch(final MessagingClosed e) {
                log.warn("IdentifierAgent: MessagingClosed while sending IdentifierResponseMessage to " + location);
            } catch(final Exception e) {
                log.warn("IdentifierAgent: unable to send IdentifierResponseMessage to " + location, e);
            }
        }
    }

    /**
     * Handles the reply to an identifier request this peer sent. A remote that receives a
     * duplicate flag drops its session; otherwise it becomes connected.
     */
    private void handleIdentifierResponseMessage2(
            final Session session, final RemotePeer remote,
            Location reflectorAddress, boolean isDuplicate) {

        // The flag comes either from identify on a lower-guid peer that already has a CONNECTING
        // session with us, or from sendDuplicatePeerDisconnectResponse sent over an old session
        // after the remote accepted a newer one.
        if(isDuplicate) {
            logDup(remote, session, false, "Possible duplicate session detected at remote peer. Delay retry for 5 minutes. Disconnect.");

            // close connection stuff etc.
            remote.disconnect();
            remote.setDuplicateRetry();

        } else {                          // Expected response to an IdentifierMessage

            // The reflector is stored before connected() changes state and publishes the
            // JoinEvent.
            remote.setReflectorLocation(reflectorAddress);
            connected(remote);
        }
    }

    /**
     * Deprecated path for the M12 IdentifierMessage. It converts the legacy location types, reuses
     * identify and answers with an M12 IdentifierResponseMessage. That reply is always sent as an
     * object, whatever the session's header mode.
     */
    @Deprecated
    public void receiveMessage(final IdentifierMessage message) {
        if(log.isTraceEnabled()) {
            log.trace("IdentifierAgent: received " + message);
        }
        final Session session = message.getSession();
        PeerLocationM12 locationM12 = message.getLocation();
        LocationM12 reflectorAddressM12 = message.getReflectorAddress();
        PeerLocationM12 targetLocationM12 = message.getTargetLocation();

        // convert the legacy locations
        PeerLocation location = null;
        Location reflectorAddress = null;
        PeerLocation targetLocation = null;
        // Each field is converted only when present. Nulls pass through, so identify applies its
        // own handling: a null location closes the session.
        if(locationM12 != null) {
            location = new PeerLocation(locationM12.getPeerId(), locationM12);
        }
        if(reflectorAddressM12 != null) {
            reflectorAddress = new Location(reflectorAddressM12);
        }
        if(targetLocationM12 != null) {
            targetLocation = new PeerLocation(targetLocationM12.getPeerId(), targetLocationM12);
        }

        IdentifierResponseMessage2 response = identify(
                session, location, reflectorAddress, targetLocation);
        if(response != null) {
            // answer in the legacy format
            PeerLocation identity = response.getLocation();
            PeerLocationM12 identityM12 = new PeerLocationM12(identity.getPeerId(), identity);
            Location responseReflector = response.getReflectorAddress();
            // The reflector stays null when this peer has none or acted passively.
            LocationM12 responseReflectorM12 = responseReflector != null ? new LocationM12(responseReflector) : null;
            IdentifierResponseMessage responseM12 = new IdentifierResponseMessage(identityM12, responseReflectorM12);
            // Copies the duplicate flag so legacy remotes get the same disconnect signal.
            responseM12.setDuplicate(response.isDuplicate());
            try {
                session.sendMessage(responseM12);
            } catch(final MessagingClosed e) {
                log.warn("IdentifierAgent: MessagingClosed while sending IdentifierResponseM12Message to " + location);
            } catch(final Exception e) {
                log.warn("IdentifierAgent: unable to send IdentifierResponseM12Message to " + location, e);
            }
        }
    }

    /**
     * Holds everything identify computed when the remote's setSession rejected the new session
     * because an old one still held the peer. Queued on the owner, it finishes the accept, connect
     * and reply later; identify itself returns null and sends nothing.
     */
    private class DuplicateSessionWork extends Peer.APeerWork {

        private final Session session;
        private final PeerLocation location;
        private final Location reflectorAddress;
        private final PeerLocation targetLocation;
        private final boolean proxied;
        private final boolean passive;
        private final RemotePeer remote;

        public DuplicateSessionWork(Session session, PeerLocation location, Location reflectorAddress,
                             PeerLocation targetLocation, boolean proxied, boolean passive, RemotePeer remote) {
            // The work name carries the session id, and the session is also handed to the base
            // work.
            super("DupSession-"+session.getSessionId(), session);
            this.session = session;
            this.location = location;
            this.reflectorAddress = reflectorAddress;
            this.targetLocation = targetLocation;
            this.proxied = proxied;
            this.passive = passive;
            this.remote = remote;
        }

        @Override
        public void performWork() {
            // The session may have closed while the work waited in the queue; then no reply is
            // sent and nothing is registered.
            if (session.isClosed()) {
                // this session has already been closed.
                logDup(remote, session, true, "Discarding closed session.");
                return;
            }
            boolean accepted = false;
            Location reflectorLocation = null;
            // The reflector is read when the work runs, but the passive decision made by identify
            // is kept.
            if(owner.getReflector() != null && !passive) {
                reflectorLocation = owner.getReflector().getExternalLocation();
            }

            IdentifierResponseMessage2 response = new IdentifierResponseMessage2(
                    owner.getIdentityLocation(), reflectorLocation);
            try {
                // The steps escalate in order. First wait for the old session to leave after the
                // disconnect request identify already sent. If it is still there, force-disconnect
                // the group's entry and wait again. If it is still not accepted, close the new
                // session.
                accepted = setSessionWait(remote, session);
                if (!accepted) {
                    RemotePeer remotePeer = owner.getPeerGroup().getPeer(location.getPeerId());
                    if (remotePeer != null) {
                        logDup(remote, session, true, "Old session still connected, disconnect it.");
                        remotePeer.disconnect();
                    }
                    accepted = setSessionWait(remote, session);
                }
                if (!accepted) {
                    logDup(remote, session, true, "Old session still connected, close new session.");
                    session.close();
                }
            } catch (InterruptedException e) {
                // On interrupt, accepted is still false, so the finally block does nothing and no
                // reply goes out.
                return;
            } finally {
                // setSessionWait can return true only because the peer vanished from the group. So
                // the real acceptance is setSession on the entry that addPeer now returns;
                // connecting and replying happen only if that succeeds.
                if (accepted) {
                    RemotePeer newRemote = owner.getPeerGroup().addPeer(location, true);
                    accepted = newRemote.setSession(session);
                    if (accepted) {
                        connected(newRemote, reflectorAddress, proxied, targetLocation);
                        try {
                            session.sendMessage(response);
                        } catch (final MessagingClosed e) {
                            logDup(remote, session, true,
                                    "MessagingClosed while sending IdentifierResponseMessage to " + location, e);
                        } catch (final Exception e) {
                            logDup(remote, session, true,
                                    "unable to send IdentifierResponseMessage to " + location, e);
                        }
                    } else {
                        // Even after the reset, the group entry refused the session, so it is
                        // closed without a reply.
                        Exception e = new Exception("Session not accepted following reset.");
                        logDup(newRemote, session, true, e.getMessage(), e);
                        session.close();
                    }
                }
            }
        }

        /**
         * Every 100 ms it tries to bind the session to the stale remote. It also counts the guid's
         * absence from the peer group as success, since a fresh entry can then be added. It sleeps
         * before the first try, so it always waits at least 100 ms. Example: if the old entry is
         * removed at 350 ms, the try at about 400 ms sees null and returns true.
         */
        private boolean setSessionWait(RemotePeer remote, Session session) throws InterruptedException {
            boolean accepted = false;
            Stopwatch sw = new Stopwatch();
            do {
                Thread.sleep(100);
                accepted = remote.setSession(session);
                // need to see if we're actually back in the group yet! (race condition exists)
                RemotePeer remotePeer = owner.getPeerGroup().getPeer(remote.getGuid());
                // Uses |= so that a successful setSession counts even while the peer is still in
                // the group.
                accepted |= (remotePeer == null);
            } while (!accepted && (sw.getElapsed() < MAX_WAIT_FOR_DUPLICATE_PEER));
            if (accepted) {
                logDup(remote, session, true, "Accepted new session.");
            }
            return accepted;
        }
    }

    /**
     * Checks run in this order: null location, connecting to itself, target mismatch, passive
     * role, duplicate CONNECTING peer, then registration. Returns the reply to send, or null when
     * the session was closed or deferred to DuplicateSessionWork.
     */
    public IdentifierResponseMessage2 identify(
            final Session session, PeerLocation location,
            Location reflectorAddress, PeerLocation targetLocation) {

        // first, make sure we have a good location
        if(location == null) {
            log.warn("IdentifierAgent: NULL location, closing session - " +
                    "location=" + location + ", session=" + session +
                    ", reflectorAddress=" + reflectorAddress +
                    ", targetLocation=" + targetLocation);
            session.close();
            return null;
        }
        long peerId = location.getPeerId();

        // skip "targetLocation != null" checks for streaming connections
        boolean isDirectStream = false;

        // If the session's REMOTE_PEER attribute is a direct peer, the self and target checks and
        // the registration are skipped; only the reply is built.
        RemotePeer peer = (RemotePeer)session.get("REMOTE_PEER");
        if(peer != null && peer.isDirect()) {
            isDirectStream = true;
        }

        // make sure we aren't trying to connect to ourself,
        // if we are, bail
        if((peerId == owner.getGuid()) && !isDirectStream) {
            log.info("IdentifierAgent: Cannot connect to ourself, closing session - " +
                    "remote location=" + location + ", session=" + session);
            session.close();
            return null;
        }

        // check to see if this is a proxied request
        // (the target is neither us nor our super peer)
        boolean proxied = false;
        // With a target that is not us: a client (no super peer) closes the session unless
        // c42.peer.clientMustKnowOurPeerId is false, in which case it tags the session
        // ANONYMOUS_PEER. A super peer marks the session proxied unless the target is its
        // super-peer id.
        if(targetLocation != null && (owner.getGuid() != targetLocation.getPeerId()) && !isDirectStream) {

            SuperPeer sp = owner.getSuperPeer();
            // If we are a client and the target is not us,
            // we should close the session.
            if(sp == null) {
                // don't reject clients if property set to false.
                boolean verifyPeerId = SystemProperties.getOptionalBoolean(
                        "c42.peer.clientMustKnowOurPeerId", true);
                if (verifyPeerId) {
                    log.info("IdentifierAgent: TARGET MISMATCH " + owner.getGuid() + " != " + targetLocation.getPeerId()
                            + ", closing session - remote location=" + location
                            + ", targetLocation=" + targetLocation);
                    session.close();
                    return null;
                }
                else {
                    // accept the session but mark it as anonymous
                    session.put("ANONYMOUS_PEER", Boolean.TRUE.toString());
                }
            } else if(sp.getSuperPeerId() != targetLocation.getPeerId()) {
                // If we are a super peer and the target is another peer,
                // we must flag this session as "proxied".
                proxied = true;
            }
        }

        // If we are a super peer and the target is us but not the super peer identity,
        // act passively and do not hand out our reflector address.
        boolean passive = false;
        // Example: a peer with guid 10 and super-peer id 20. Target 10 makes it passive, target 20
        // makes it neither passive nor proxied, and target 30 makes it proxied.
        if (!isDirectStream && (targetLocation != null) && (owner.getGuid() == targetLocation.getPeerId())) {
            SuperPeer sp = owner.getSuperPeer();
            if (sp != null && (sp.getSuperPeerId() != targetLocation.getPeerId())) {
                passive = true;
            }
        }

        // Let the remote peer know that we are using a reflector
        Location reflectorLocation = null;
        if(owner.getReflector() != null && !passive) {
            reflectorLocation = owner.getReflector().getExternalLocation();
        }

        IdentifierResponseMessage2 response = new IdentifierResponseMessage2(
                owner.getIdentityLocation(), reflectorLocation);

        // Guid tie-break when a CONNECTING peer already has an open session: only the side with
        // the lower guid marks the incoming session duplicate and keeps its own. The higher-guid
        // side goes on to accept.
        RemotePeer existingPeer = owner.getPeerGroup().getPeer(peerId);
        // We need to check one more thing - is the existing peer CONNECTING, in
        // which case this session is marked as a duplicate
        if(existingPeer != null && existingPeer.isConnecting()) {
            Session existingPeerSession = existingPeer.getSession();
            if ((existingPeerSession != null) &&
                    !existingPeerSession.isClosed() &&
                    (owner.getGuid() < existingPeer.getGuid())) {
                // Tell them we are using the existing peer.
                log.info("IdentifierAgent: CONNECTING existingPeer found, marking session as " +
                        "duplicate. existingPeer=" + existingPeer + ", session=" + session);
                response.setDuplicate(true);
            }
        }

        // Duplicate or direct-stream replies return before addPeer, so no registration or connect
        // happens.
        if(response.isDuplicate() || isDirectStream) {
            return response;
        }

        RemotePeer remote = owner.getPeerGroup().addPeer(location, true);
        // False means another session is still bound to this peer's group entry.
        boolean accepted = remote.setSession(session);
        if (!accepted) {
            logDup(remote, session, true, "Disconnect old session.");

            // Asks the old session to disconnect, then queues the retry. Returning null makes the
            // caller send nothing now; DuplicateSessionWork sends the reply later.
            sendDuplicatePeerDisconnectResponse(location);

            // defer setting this session to queued work
            DuplicateSessionWork work = new DuplicateSessionWork(session, location,
                    reflectorAddress, targetLocation, proxied, passive, remote);
            owner.enqueueWork(work);
            return null;
        }

        // Connected.
        connected(remote, reflectorAddress, proxied, targetLocation);

        return response;
    }

    /**
     * Sends a duplicate-flagged reply with no location over the existing session for this peer id.
     * Returns true only when that send raised no exception, and false when there is no peer, no
     * session or a failure.
     */
    private boolean sendDuplicatePeerDisconnectResponse(PeerLocation location) {
        // set isDuplicate so the remote peer knows that we're already talking!
        RemotePeer remotePeer = null;
        Session existingSession = null;
        try {
            IdentifierResponseMessage2 response = new IdentifierResponseMessage2();
            response.setDuplicate(true);
            remotePeer = owner.getPeerGroup().getPeer(location.getPeerId());
            if (remotePeer == null) {
                return false;
            }
            existingSession = remotePeer.getSession();
            if (existingSession == null) {
                return false;
            }

            logDup(remotePeer, existingSession, false, "Message sent to old peer requesting disconnect.");
            existingSession.sendMessage(response);

            return true;
        } catch (final MessagingClosed e) {
            logDup(remotePeer, existingSession, false,
                    "MessagingClosed while sending IdentifierResponseMessage to " + location, e);
        } catch (final Exception e) {
            logDup(remotePeer, existingSession, false,
                    "unable to send IdentifierResponseMessage to " + location, e);
        }
        return false;
    }

    private void logDup(RemotePeer remote, Session session, boolean newSession,
                        String append) {

        logDup(remote, session, newSession, append, null);
    }

    /**
     * With an exception it logs at warn with the exception message appended; without one it logs
     * at info, only when info is enabled.
     */
    private void logDup(RemotePeer remote, Session session, boolean newSession,
                        String append, Exception e) {

        if (e != null) {
            log.warn(logDupBuildMsg(remote, session, newSession, append) +
                " " + e.getMessage(), e);
        }
        else {
            if (log.isInfoEnabled()) {
                log.info(logDupBuildMsg(remote, session, newSession, append));
            }
        }
    }

    /**
     * Example output: "DUPID:: Duplicate identity guid=42, new=7 - Accepted new session. "
     * followed by the session's string form; NA stands in for a null remote or session.
     */
    private String logDupBuildMsg(RemotePeer remote, Session session, boolean newSession, String append) {

        StringBuilder b = new StringBuilder("DUPID:: Duplicate identity ");
        b.append("guid=").append((remote != null ? remote.getGuid() : "NA")).append(", ");
        b.append((newSession) ? "new" : "old").append("=");
        b.append((session != null ? session.getSessionId() : "NA"));
        b.append(" - ").append(append).append(" ").append(session);
        return b.toString();
    }

    /**
     * Records the reflector, and records the target as proxy location only for proxied sessions,
     * before the common connect step.
     */
    private void connected(RemotePeer remote, Location reflectorAddress,
                           boolean proxied, PeerLocation targetLocation) {
        remote.setReflectorLocation(reflectorAddress);
        if(proxied) {
            remote.setProxyLocation(targetLocation);
        }
        connected(remote);
    }

    /**
     * If setState throws InvalidConnectStateException, the pending-list removal and the JoinEvent
     * are both skipped.
     */
    private void connected(RemotePeer remote) {
        try {
            remote.setState(RemotePeer.State.CONNECTED);
            owner.getConnector().removePending(remote);

            log.info("IdentifierAgent: JOINED to " + remote);
            owner.publish(new JoinEvent(owner, remote));
        } catch(InvalidConnectStateException e) {
            log.warn("IdentifierAgent:  connected()- Invalid connect state, " +
                    "skipping connect " + e);
        }
    }


    /** LegacyMessageReceiver
     *
     * This class exists to allow for receiving a
     *  IdentifierMessage2 or IdentifierResponseMessage2
     *
     */
    public class LegacyMessageReceiver {

        /**
         * The agent all requests are delegated to; startUp passes the enclosing instance.
         */
        private IdentifierAgent agent;

        public LegacyMessageReceiver(IdentifierAgent agent) {
            this.agent = agent;
        }

        /**
         * Extracts the already typed fields and forwards them unchanged.
         */
        public void receiveMessage(final IdentifierMessage2 message) {
            if(log.isTraceEnabled()) {
                log.trace("IdentifierAgent: received " + message);
            }
            final Session session = message.getSession();
            PeerLocation location = message.getLocation();
            Location reflectorAddress = message.getReflectorAddress();
            PeerLocation targetLocation = message.getTargetLocation();
            agent.handleIndentifierMessage(session, location, reflectorAddress, targetLocation);
        }

        /**
         * The remote comes from the message itself here, unlike the protobuf path, which reads the
         * session attribute.
         */
        public void receiveMessage(final IdentifierResponseMessage2 message) {
            if(log.isTraceEnabled()) {
                log.trace("IdentifierAgent: received " + message);
            }
            final RemotePeer remote = message.getRemotePeer();
            final Session session = message.getSession();
            Location reflector = message.getReflectorAddress();
            boolean isDup = message.isDuplicate();
            agent.handleIdentifierResponseMessage2(session, remote, reflector, isDup);
        }
    }


    /** ProtoMessageReceiver
     *
     * This class exists to allow for receiving a
     *  ProtoWrapper message of types:
     *  PeerMessages.IdentifierMessage2 or PeerMessages.IdentifierResponseMessage2
     *
     */
    public class ProtoMessageReceiver {

        private IdentifierAgent agent;

        public ProtoMessageReceiver(IdentifierAgent agent) {
            this.agent = agent;
        }

        /**
         * Builds a SecurePeerLocation when either transport-key field is present. A conversion
         * error is logged, and any fields decoded before it are still passed on. A missing
         * location then makes identify close the session.
         */
        public void receiveMessage(ProtoWrapper wrapper, PeerMessages.IdentifierMessage2 message) {
            Session session = wrapper.getSession();
            PeerLocation location = null;
            Location reflectorAddress = null;
            PeerLocation targetLocation = null;
            try {
                if (message.hasLocation()) {
                    PeerMessages.PeerLocation locProto = message.getLocation();
                    PeerLocation converted;
                    if(locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()) {
                        converted = new SecurePeerLocation();
                    } else {
                        converted = new PeerLocation();
                    }
                    converted.fromProtobuf(locProto);
                    location = converted;
                }
                if (message.hasReflectorAddress()) {
                    reflectorAddress = new Location();
                    reflectorAddress.fromProtobuf(message.getReflectorAddress());
                }
                if (message.hasTargetLocation()) {
                    PeerMessages.PeerLocation locProto = message.getTargetLocation();
                    if(locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()) {
                        targetLocation = new SecurePeerLocation();
                    } else {
                        targetLocation = new PeerLocation();
                    }
                    targetLocation.fromProtobuf(locProto);
                }
            } catch (Exception e) {
                log.error("Failed to convert IdentifierMessage proto:", e);
            }
            agent.handleIndentifierMessage(session, location, reflectorAddress, targetLocation);
        }

        /**
         * The remote is read from the session's REMOTE_PEER attribute. An unset isDuplicate reads
         * as false, the protobuf default. Exceptions from conversion or handling are logged, not
         * rethrown.
         */
        public void receiveMessage(ProtoWrapper wrapper, PeerMessages.IdentifierResponseMessage2 message) {
            try {

                Session session = wrapper.getSession();
                RemotePeer remote = (RemotePeer) session.get("REMOTE_PEER");
                Location reflector = null;
                boolean isDup = message.getIsDuplicate();
                if (message.hasReflectorAddress()) {
                    reflector = new Location();
                    reflector.fromProtobuf(message.getReflectorAddress());
                }
                agent.handleIdentifierResponseMessage2(session, remote, reflector, isDup);
            } catch (Exception e) {
                log.error("Failed to convert IdentifierMessage proto:", e);
            }
        }
    }

}
