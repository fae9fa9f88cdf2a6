/*
 * Peer event reporting a failed connection to a target peer, carrying the exception that caused
 * it.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

public class ConnectFailedEvent extends PeerEvent {

    private static final long serialVersionUID = -1L;

    private Exception cause = null;

    public ConnectFailedEvent(Peer source, RemotePeer target, Exception e) {
        super(source, target);
        cause = e;
    }

    public Exception getCause() {
        return cause;
    }

}
