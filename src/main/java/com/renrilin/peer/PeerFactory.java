/*
 * Process-wide singleton that builds Peer and SuperPeer instances, creating a new nio
 * MessageProvider when none is supplied. It records every instance it creates so that stop can
 * close them all. Every access to the instance list happens under the factory's monitor.
 */
package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.utils.UniqueId;

import java.util.ArrayList;
import java.util.List;

public class PeerFactory {
  public static final String DEFAULT_LOCATION_HOST = "localhost";
  public static final int DEFAULT_LOCATION_PORT = 4242;

  private static final Logger log = LoggerFactory.getLogger(PeerFactory.class.getName());
  private static final PeerFactory self = new PeerFactory();

  private final List<Peer> peerInstances = new ArrayList<Peer>();

  private PeerFactory() {
  }

  public Peer create() {
    // Uses a newly generated unique id with the default location localhost:4242.
    return create(UniqueId.generateId());
  }

  public Peer create(long uid) {
    return create(new PeerLocation(uid, DEFAULT_LOCATION_HOST, DEFAULT_LOCATION_PORT));
  }

  public Peer create(PeerLocation location) {
    return create(location, null);
  }

  public Peer create(PeerLocation location, IMessageProvider provider) {

    if (provider == null) {
      provider = new MessageProvider();
    }
    Peer peer = new Peer(location, provider);
    synchronized (this) { peerInstances.add(peer); }
    log.debug("PeerFactory created " + peer);
    return peer;
  }

  public SuperPeer createSuperPeer(PeerLocation location) {
    // The super-peer id is taken from the location's own peer id.
    return createSuperPeer(location.getPeerId(), location, null);
  }

  public SuperPeer createSuperPeer(long superPeerId, PeerLocation location, IMessageProvider provider) {
    if (provider == null) {
      provider = new MessageProvider();
    }
    SuperPeer peer = new SuperPeer(superPeerId, location, provider);
    synchronized (this) { peerInstances.add(peer); }
    log.info("SuperPeer created " + peer);
    return peer;
  }

  public synchronized void stop() {
    // Iterates over a copy because closePeer removes entries from peerInstances, which would break
    // iteration over the live list.
    List<Peer> copy = new ArrayList<Peer>(peerInstances);
    for (Peer peer : copy) {
      closePeer(peer);
    }
  }

  public synchronized void closePeer(Peer peer) {
    peer.close();
    peerInstances.remove(peer);
    // Closing a peer also closes its super-peer and drops it from the list. A peer that this
    // factory did not create is still closed, and the removal simply finds nothing.
    SuperPeer sp = peer.getSuperPeer();
    if (sp != null) {
      sp.close();
      peerInstances.remove(sp);
    }
  }

  public static PeerFactory getInstance() {
    return self;
  }
}
