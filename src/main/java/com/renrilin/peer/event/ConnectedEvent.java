/*
 * Peer event marking a successful connection to a target; it adds nothing beyond PeerEvent.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

public class ConnectedEvent extends PeerEvent {

    private static final long serialVersionUID = -1L;

    public ConnectedEvent(Peer source, RemotePeer target) {
        super(source, target);
    }
}
