/*
 * Opens and tracks outgoing peer sessions through an IMessageProvider, listens for incoming ones,
 * and turns session lifecycle callbacks into RemotePeer state changes and events published on the
 * owner. connect records each non-direct attempt in the pending map keyed by RemotePeer. The
 * TimeoutWorker thread scans a copy of that map on every cycle and cancels attempts whose timeout
 * has passed while the peer is still unconnected. PeerSessionListener receives every provider
 * callback: sessionReady attaches the session to its RemotePeer and, for sessions not flagged
 * local, sends an identifier message; sessionEnded clears the pending entry and moves the peer to
 * DISCONNECTED. Every change to the pending map synchronizes on the map itself; close clears it
 * and stops the worker.
 */
package com.renrilin.peer;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.direct.DirectMessageProvider;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.nio.net.IConnection;
import com.renrilin.peer.event.ConnectFailedEvent;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.protos.MessagingMessages;
import com.renrilin.protos.PeerMessages;
import com.renrilin.utils.AWorker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles details of opening, closing, and responding to connection requests.
 */
class PeerConnector {
  private static final Logger log = LoggerFactory.getLogger(PeerConnector.class.getName());

  private final IMessageProvider provider;
  private final Peer owner;
  private final ISessionListener peerListener;
  /**
   * Holds at most one attempt per RemotePeer, because connect cancels any existing entry before
   * adding a new one. Only non-direct connects are recorded, so direct peers are never timed out
   * or cancelled through this map.
   */
  private final Map<RemotePeer, PendingConnection> pending = new HashMap<RemotePeer, PendingConnection>();

  private final TimeoutWorker timeoutWorker;
  /**
   * Set only by close; once it is true, connect returns without doing anything.
   */
  private boolean closed = false;

  PeerConnector(Peer owner, IMessageProvider provider) {
    this.owner = owner;
    this.provider = provider;
    peerListener = new PeerSessionListener();
    // The worker starts in the constructor, so timeouts are enforced from the first connect call
    // onward.
    timeoutWorker = new TimeoutWorker("PeerTimeoutWrk");
    timeoutWorker.start();
  }

  /**
   * Drops the bookkeeping for all pending attempts, then stops the timeout thread; it does not
   * call cancelConnect for those attempts.
   */
  void close() {
    closed = true;
    synchronized (pending) {
      pending.clear();
    }
    timeoutWorker.stop();
    SystemOut.info(getClass(), "close", "PeerConnector closed.");
  }

  /**
   * Unlike cancelConnect, this only forgets the attempt and leaves the provider's connection
   * untouched. The trace line is written only when an entry actually existed.
   */
  final void removePending(RemotePeer pending) {
    synchronized (this.pending) {
      Object o = this.pending.remove(pending);
      if (o != null && log.isTraceEnabled()) {
        log.trace("PC:: Removed pending connection " + o);
      }
    }
  }

  /**
   * Convenience forms of the four-argument connect: this one connects to the peer's own location
   * and passes no bind location.
   */
  void connect(RemotePeer target, long timeout) throws PeerException {
    connect(target, null, null, timeout);
  }

  void connect(RemotePeer target, ILocation bindLocation, long timeout) throws PeerException {
    connect(target, null, bindLocation, timeout);
  }

  /**
   * Connects to an explicit remote address, which may differ from the location the peer
   * advertises.
   */
  void connectAtLocation(RemotePeer target, ILocation remoteLocation, long timeout) throws PeerException {
    connect(target, remoteLocation, null, timeout);
  }

  /**
   * Returns without effect when the connector is closed or the target is already connected. An
   * InvalidConnectStateException thrown while setting CONNECTING is logged and swallowed, so a
   * peer whose state forbids connecting is simply skipped. timeout is in milliseconds; zero or a
   * negative value means the attempt is never timed out.
   */
  void connect(RemotePeer target, ILocation remoteLocation, ILocation bindLocation, long timeout)
      throws PeerException {
    if (closed) {
      log.info("PC:: PeerConnector is closed...skipping connect call. " + target);
      return;
    }
    if (target.isConnected()) {
      log.debug("PC:: RemotePeer is already connected. " + target);
      return;
    }

    try {
      // establishing connecting state
      PeerLocation peerLocation = target.getLocation();

      // determine what connection parameters we are passing to the messaging layer
      HashMap<Object, Object> map = new HashMap<Object, Object>();
      // The target travels under REMOTE_PEER; PeerSessionListener reads the same key back from the
      // Session to learn which peer a callback concerns.
      map.put("REMOTE_PEER", target);
      if (provider.isSecurityEnabled()) {
        // True when the transport key is already known or the remote can be asked for it; either
        // is enough for the check below.
        boolean hasPKInfo = false;

        if (peerLocation instanceof SecurePeerLocation) {
          SecurePeerLocation securePL = (SecurePeerLocation) peerLocation;
          X509PublicKey tPubKey = securePL.getTransportPublicKey();
          // we already have a public key for the remote - send it to the messaging layer
          if (tPubKey != null) {
            map.put("SESSION_PUBLIC_KEY", tPubKey.getPublicKey());
            hasPKInfo = true;
          }
          else if (securePL.isTransportPublicKeyRequestable()) {
            // if we don't have a public key and the protocol supports it - get the messaging layer to request it
            map.put("SESSION_PUBLIC_KEY_REQUEST_ALLOWED", Boolean.TRUE);
            hasPKInfo = true;
          }
        }

        // if we have a public key - we are ok, if no public key then you have to be a direct connect
        if (provider.isPublicKeySecurityRequired() && !target.isDirect() && hasPKInfo == false) {
          // Example: with public-key security required, a non-direct target whose location is a
          // plain PeerLocation rather than a SecurePeerLocation never sets hasPKInfo and fails
          // here before any state change.
          throw new PeerException("PC:: RemotePeer is missing required publicKey. Skipping connect. " + target);
        }
      }

      // if we are on a traversal connect then layer will switch state as we actually have a session to connect on.
      if (target.getMode() != RemotePeer.Mode.TRAVERSE)
        target.setState(RemotePeer.State.CONNECTING);

      // bindLocation is an explicit choice where to bind on this side of the connection

      // remoteLocation is the place that we are actually going to connect - this may not be the same as the remote
      // peers public location
      if (remoteLocation == null)
        remoteLocation = peerLocation;

      // if there is a pending active for this peer, cancel it.
      synchronized (this.pending) {
        // Cancelling the leftover attempt first keeps the one-entry-per-peer rule. cancelConnect
        // takes the same monitor again, which Java's reentrant locks allow.
        if (this.pending.containsKey(target)) {
          log.trace("PC:: connect() Cancelling stale connection for " + target + " connect state "
              + target.getState() + ", " + this);
          cancelConnect(target);
        }

        try {
          PendingConnection pending = null;

          if (log.isTraceEnabled())
            log.trace("PC:: Opening remote session - remoteLocation=" + remoteLocation + ", bindLocation="
                + bindLocation + ", timeout=" + timeout + ", target=" + target);

          if (target.isDirect() == false) {
            // The provider's return value is opaque here; it is stored as sessionData, and
            // cancelConnect later casts it to IConnection.
            Object c = provider.openRemoteSession(peerListener, remoteLocation, bindLocation, map);

            // The start time is taken after openRemoteSession returns, so the timeout counts from
            // that point.
            pending = new PendingConnection(target, c, System.currentTimeMillis(), timeout);
            this.pending.put(target, pending);
          }
          else {
            // A direct peer gets a fresh in-process DirectMessageProvider with both ends wired to
            // peerListener. The local end forwards only sessionCreated, while the remote end tags
            // its session with the target before forwarding, so sessionReady and sessionEnded
            // reach peerListener only for the tagged session.
            DirectMessageProvider directMessageProvider = new DirectMessageProvider();
            directMessageProvider.openLocalSession(new DirectLocalPeerSessionListener(peerListener));
            directMessageProvider
                .openRemoteSession(new DirectRemotePeerSessionListener(peerListener, target));
          }
        }
        catch (IOException e) {
          // The peer's state may already have been set to CONNECTING above; it is not reset on
          // this path.
          throw new PeerException("IOExcepton opening remote session. guid=" + target.getGuid() + ", remoteLocation="
              + remoteLocation + ", bindLocation=" + bindLocation + ", timeout=" + timeout + ", " + e, e);
        }
      }
    }
    catch (InvalidConnectStateException e) {
      log.info("PC:: Invalid connect state, skipping connect " + e);
    }
  }

  /**
   * Starts NAT traversal through the first rendezvous peer the owner finds. Returns true only when
   * the continuation starts. In every other case (peer not disconnected, mode not TRAVERSE, no
   * rendezvous peer, or an invalid state) it calls remote.connectionFailed() and returns false.
   * Holding the remote's monitor keeps the state check and the start together for callers that
   * lock the same object.
   */
  boolean connectNAT(RemotePeer remote) {
    boolean started = false;
    synchronized (remote) {
      if (remote.isDisconnected() && remote.getMode() == RemotePeer.Mode.TRAVERSE) {
        log.debug("PC:: Acquiring rendezvous for " + remote.getGuid());
        // locate rendezvous
        RemotePeer[] rendezvousPeers = owner.findReflectorRendezvousPeers(remote);
        // Only the first candidate is tried; an empty array leaves rendezvousPeer null and takes
        // the failure path.
        RemotePeer rendezvousPeer = rendezvousPeers.length > 0 ? rendezvousPeers[0] : null;
        if (rendezvousPeer != null) {
          try {
            // start off continue and see if it is successful.
            log.debug("PC:: Rendezvous peer found for " + remote.getGuid() + ", rendezvousPeer=" + rendezvousPeer);
            remote.getNATConnector().startActiveContinuation(rendezvousPeer);
            // waiting for rendezvous to finish
            started = true;
          }
          catch (InvalidConnectStateException e) {
            String msg = "PC:: Invalid connect state, skipping nat start " + e;
            log.warn(msg, new DebugException(msg, e));
          }
        }
        else {
          log.debug("PC:: No rendezvous peers found for " + remote.getGuid());
        }
      }
      else
        log.debug("PC:: Already connected/traversing to " + remote.getGuid());

      if (!started) {
        remote.connectionFailed();
      }
    }

    return started;
  }

  /**
   * <pre>
   * Preconditions:
   * 1. ILocation, argument, has correct port information...
   * 
   * Postconditions
   * 1. Local location is listening
   * 
   * </pre>
   * 
   * @throws PeerException
   */
  void listen(ILocation location) throws PeerException {
    // initialize listening
    try {
      // Registers peerListener for incoming sessions, so accepted connections go through the same
      // sessionCreated and sessionReady handling as outgoing ones. An IOException is logged with
      // the location and owner, then rethrown as PeerException.
      provider.openLocalSession(peerListener, location);
    }
    catch (IOException e) {
      DebugException ee = new DebugException(e.getMessage(), e, new Object[] { "location=" + location,
          "owner=" + owner });
      log.warn(ee.getMessage(), ee);
      throw new PeerException("Unable to listen on location " + location, e);
    }
  }

  /**
   * Closes the underlying pending connection for the given peer.
   */
  void cancelConnect(RemotePeer peer) {
    // Does nothing when the peer has no pending entry or the entry has no provider handle. Any
    // exception, including a failed cast, is logged and not thrown.
    synchronized (this.pending) {
      PendingConnection pc = null;
      try {
        pc = pending.remove(peer);

        if (pc != null && pc.getSessionData() != null) {

          if (log.isTraceEnabled())
            log.trace("PC:: cancelConnect() closing connection for remote peer=" + peer);

          ((MessageProvider) provider).getFactory().cancelConnect((IConnection) pc.getSessionData());
          // The 100 ms pause happens while the pending monitor is held, so connect, removePending
          // and the timeout scan all wait for it as well.
          Thread.sleep(100);
        }
      }
      catch (Exception e) {
        log.warn("PC:: Unhandled Exception " + peer, e);
      }
    }
  }

  void cancelListen(ILocation bindLocation) {
    provider.closeLocal(bindLocation);
    // An interrupt ends the wait early, and the exception is discarded.
    try {
      // give the listener time to unbind
      Thread.sleep(200);
    }
    catch (InterruptedException e) {
    }
  }

  /**
   * reflects to get public location information.
   * 
   * @param cont
   * @throws PeerException
   */
  void reflect(NATContinuation cont, long retryDuration) throws PeerException {
    // Asks the rendezvous peer's reflector for this side's public address. Reflector.reflect
    // returns a pair: index 0 is the public address the reflector saw, which is added to the
    // continuation's public locations, and index 1 is the local address that was bound, which
    // becomes the continuation's new bind location. Any failure is wrapped in PeerException for
    // the continuation to handle.
    RemotePeer rendezvous = cont.getRendezvousPeer();
    // get reflector code to expose a public location
    ILocation reflector = rendezvous.getReflectorLocation();
    if (reflector != null) {
      InetSocketAddress server = new InetSocketAddress(reflector.getAddress(), reflector.getPort());
      // Stays null when the continuation has no bind location yet; results[1] then reports the
      // local address that was actually used.
      InetSocketAddress bind = null;
      ILocation bindLocation = cont.getBindLocation();
      if (bindLocation != null)
        bind = new InetSocketAddress(bindLocation.getAddress(), bindLocation.getPort());

      try {
        if (log.isTraceEnabled())
          log.trace("PC:: Reflecting from " + server + ", binding to " + bind + ", retryDuration=" + retryDuration
              + ", " + cont);
        InetSocketAddress[] results = Reflector.reflect(server, bind, retryDuration);
        cont.addPublicLocation(new Location(results[0]));
        if (log.isTraceEnabled())
          log.trace("PC:: Received public address " + results[0] + ", bind address" + results[1] + ", " + cont);
        cont.setBindLocation(new Location(results[1]));
      }
      catch (Exception e) {
        // throw exception and let cont handle.
        throw new PeerException(e);
      }
    }
    else {
      // A rendezvous peer without a reflector location cannot serve this step, so the call fails
      // instead of guessing.
      throw new PeerException("PC:: No reflector information provided by rendezvous " + rendezvous);
    }
  }

  /**
   * A single instance serves every session this connector opens or accepts, including the wrapped
   * direct ones.
   */
  class PeerSessionListener implements ISessionListener, MessageConstants {
    @Override
    public void sessionCreated(Session s) {
      // Need for originator...send the information about the channels...
      owner.startUpAgents(s);
    }

    @Override
    public void sessionReady(Session session) {
      // A session can start without REMOTE_PEER (the log calls this awaiting remote information);
      // it then gets no setSession call and no identity request.
      RemotePeer remote = (RemotePeer) session.get("REMOTE_PEER");
      if (remote != null) {
        if (log.isTraceEnabled())
          log.trace("PC:: Session started for remote=" + remote);

        // False means the RemotePeer already holds a session, so the new one is logged and not
        // identified.
        boolean accepted = remote.setSession(session);

        if (accepted) {
          // identify yourself
          // Needed when when connection was initiated from remote.
          if (!session.isLocal())
            requestPeerIdentity(session, remote);
        }
        else {
          log.warn("PC::initSession(): Session " + session.getSessionId() + " not accepted, one already exists for "
              + remote);
        }
      }
      else {
        if (log.isTraceEnabled())
          log.trace("PC::initSession(): Session " + session.getSessionId()
              + " started, awaiting remote information,.");
      }
      owner.publish(new ConnectedEvent(owner, remote));
    }

    @Override
    public void sessionEnded(Session session) {
      // Agents are torn down for every ending session, before any check on the peer.
      owner.tearDownAgents(session);
      long sessionId = session.getSessionId();
      RemotePeer remote = (RemotePeer) session.get("REMOTE_PEER");
      if (remote != null) {
        // Clears the pending entry so the timeout worker will not act on an attempt that has
        // already ended.
        cancelConnect(remote);

        // No state change is made here while the peer is traversing.
        if (!remote.isTraversing()) {
          // see if a connecting that is ending.
          if (session.getStartException() != null) {
            // A start exception on a peer that is not yet connected marks a failed attempt: the
            // state becomes DISCONNECTED, connectionFailed is called and ConnectFailedEvent is
            // published.
            if (!remote.isConnected()) {
              try {
                session.close();
                remote.setState(RemotePeer.State.DISCONNECTED);
                log.trace("PC:: ConnectFailed caused by " + session.getStartException() + ", remote=" + remote);
                remote.connectionFailed();
                owner.publish(new ConnectFailedEvent(owner, remote, session.getStartException()));
              }
              catch (InvalidConnectStateException e) {
                // If the peer became connected in the meantime, the state exception is expected
                // and only logged at debug level.
                if (remote.isConnected())
                  log
                      .debug("PC:: Invalid connect state...connected during session ended so ignore, remote=" + remote);
                else {
                  String msg = "PC:: Invalid connect state during sessionEnded after failed connect " + e;
                  log.warn(msg, new DebugException(msg, e));
                }
              }
            }
            else {
              log.debug("PC:: Ignored failed connect for connected remote peer, remote=" + remote);
            }
          }
          else {
            Session s = remote.getSession();
            // we check for the session id in case we complete where this has already been closed and we
            // are getting called for cancel connect
            if (s != null && s.getSessionId() == sessionId) {
              log.trace("PC:: Session ended, sessionId=" + sessionId + ", s=" + s + ", remote=" + remote);
              s.close();
              try {
                remote.setState(RemotePeer.State.DISCONNECTED);
                owner.publish(new DisconnectedEvent(owner, remote, s));
              }
              catch (InvalidConnectStateException e) {
                log.warn("PC:: Invalid connect state during sessionEnded after being connected" + e);
              }
            }
          }
        }
      }
    }

    /**
     * Sends one of two wire forms, chosen by session.isUsingProtoMoverHeaders: a protobuf
     * IdentifierMessage2 wrapped by ProtoFactory, or the com.renrilin.peer.message
     * IdentifierMessage2. Both carry this peer's identity location, the target's location and,
     * when a reflector exists, its external location. Send failures are logged and not rethrown.
     */
    private void requestPeerIdentity(Session session, RemotePeer remote) {
      Location reflectorLocation = null;
      IMessage msg = null;
      if (owner.getReflector() != null)
        reflectorLocation = owner.getReflector().getExternalLocation();
      try {
        PeerLocation pl = owner.getIdentityLocation();

        if (session.isUsingProtoMoverHeaders()) {
          PeerMessages.IdentifierMessage2.Builder builder = PeerMessages.IdentifierMessage2.newBuilder();
          // Each optional field is set only when it is non-null, because protobuf builder setters
          // reject null.
          if (pl != null)
            builder.setLocation((PeerMessages.PeerLocation) pl.toProtobuf());
          if (remote.getLocation() != null)
            builder.setTargetLocation((PeerMessages.PeerLocation) remote.getLocation().toProtobuf());
          if (reflectorLocation != null)
            builder.setReflectorAddress((MessagingMessages.Location) reflectorLocation.toProtobuf());
          msg = ProtoFactory.WrapMessage(builder.build());
        }
        else {
          msg = new IdentifierMessage2(pl, reflectorLocation, remote.getLocation());
        }
        session.sendMessage(msg);
      }
      catch (MessagingClosed e) {
        log.warn("PC:: MessagingClosed while sending IdentifierMessage2 to " + remote);
      }
      catch (Exception e) {
        log.warn("PC:: Unable to send IdentifierMessage - remote=" + remote, e);
      }
    }
  }

  /**
   * Puts the target on the session in sessionCreated, before forwarding, so owner.startUpAgents
   * and all later callbacks can read REMOTE_PEER.
   */
  private static class DirectRemotePeerSessionListener implements ISessionListener, MessageConstants {
    private final ISessionListener listener;
    private final RemotePeer peer;

    public DirectRemotePeerSessionListener(ISessionListener listener, RemotePeer peer) {
      this.listener = listener;
      this.peer = peer;
    }

    @Override
    public void sessionCreated(Session s) {
      s.put("REMOTE_PEER", peer);
      listener.sessionCreated(s);
    }

    @Override
    public void sessionReady(Session session) {
      listener.sessionReady(session);
    }

    @Override
    public void sessionEnded(Session session) {
      listener.sessionEnded(session);
    }
  }

  /**
   * Forwards only sessionCreated, so agents start on the local end while peer state is driven only
   * by the remote end's callbacks.
   */
  private static class DirectLocalPeerSessionListener implements ISessionListener {
    private final ISessionListener listener;

    public DirectLocalPeerSessionListener(ISessionListener listener) {
      this.listener = listener;
    }

    @Override
    public void sessionCreated(Session s) {
      listener.sessionCreated(s);
    }

    @Override
    public void sessionReady(Session session) {
    }

    @Override
    public void sessionEnded(Session session) {
    }
  }

  /**
   * Immutable record of one outgoing attempt. sessionData is the provider's handle, and timeout is
   * in milliseconds, with a value of zero or less meaning the attempt never expires.
   */
  private class PendingConnection {
    private final RemotePeer remotePeer;
    private final Object sessionData;
    private final long startTime;
    private final long timeout;

    public PendingConnection(RemotePeer remotePeer, Object sessionData, long startTime, long timeout) {
      this.remotePeer = remotePeer;
      this.sessionData = sessionData;
      this.startTime = startTime;
      this.timeout = timeout;
    }

    /**
     * @return the remotePeer
     */
    public RemotePeer getRemotePeer() {
      return remotePeer;
    }

    /**
     * @return the sessionData
     */
    public Object getSessionData() {
      return sessionData;
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
      return startTime;
    }

    /**
     * @return the timeout
     */
    public long getTimeout() {
      return timeout;
    }

    @Override
    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("PendingConnection[");
      buffer.append("timeout(ms) = ").append(timeout);
      buffer.append(", startTime = ").append(new Date(startTime));
      buffer.append(", remotePeer = ").append(remotePeer);
      buffer.append(", sessionData = ").append(sessionData);
      buffer.append("]");
      return buffer.toString();
    }

  }

  private class TimeoutWorker extends AWorker {

    public TimeoutWorker(String threadName) {
      super(threadName);
    }

    @Override
    protected void doWork() throws Exception {
      // The map is copied under its lock and checked without it, because cancelConnect takes the
      // same lock and sleeps while holding it.
      Collection<PendingConnection> pending = null;
      synchronized (PeerConnector.this.pending) {
        pending = new ArrayList<PendingConnection>(PeerConnector.this.pending.values());
      }

      for (PendingConnection pc : pending) {
        long timeout = pc.getTimeout();
        // Example: with a timeout of 3000 ms, an attempt that started 3200 ms before the scan is
        // cancelled. Scans are at least 5 s apart, so a cancellation can come up to one cycle
        // after the deadline.
        if (timeout > 0 && System.currentTimeMillis() - pc.getStartTime() > timeout) {
          // Entries for peers that are already connected are skipped, not removed.
          if (!pc.getRemotePeer().isConnected()) {
            log.debug("PC:: Cancelling connection attempt due to timeout - pending connection=" + pc);
            cancelConnect(pc.getRemotePeer());
          }
        }
      }
    }

    @Override
    protected void delay() throws InterruptedException {
      super.delay();
      synchronized (this) {
        // Waits on the worker object itself for 5000 ms, in addition to whatever super.delay()
        // waits.
        wait(5000);
      }
    }

    @Override
    protected boolean handleException(Throwable e) {
      // Every failure in a scan is logged with its stack trace.
      log.warn("PC:: Exception in TimeoutWorker " + e, e);
      return true;
    }

    @Override
    public void finish() throws Exception {
      super.finish();
      SystemOut.info(getClass(), "finish", "PeerConnector.TimeoutWorker stopped.");
    }
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("PeerConnector[");
    buffer.append("#pending = ").append(pending.size());
    buffer.append(", closed = ").append(closed);
    buffer.append("]");
    return buffer.toString();
  }

}
