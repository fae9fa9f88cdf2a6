package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * This event occurs when a cycle of connection attempts to a peer has failed.
 */
public class ConnectAttemptCycleFailedEvent extends PeerEvent {

    private static final long serialVersionUID = -4343948611147487253L;

    public ConnectAttemptCycleFailedEvent(Peer source, RemotePeer target) {
        super(source, target);
    }

}
