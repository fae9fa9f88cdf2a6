/*
 * Peer event carrying a ConnectionDiscoveryStatus from a source peer about a target remote peer;
 * toString wraps the base event text and the status in square brackets.
 */
package com.ixlatra.common.net;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.PeerEvent;

public class ConnectionDiscoveryStatusEvent extends PeerEvent {

    private static final long serialVersionUID = -3417064428603480797L;

    /**
     * Stored as given without a null check; a null status prints as "null" in toString.
     */
    private final ConnectionDiscoveryStatus status;

    public ConnectionDiscoveryStatusEvent(Peer source, RemotePeer target, ConnectionDiscoveryStatus status) {
        super(source, target);
        this.status = status;
    }

    public ConnectionDiscoveryStatus getStatus() {
        return status;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("[");
        buffer.append(super.toString());
        buffer.append(", status = ").append(status);
        buffer.append("]");
        return buffer.toString();
    }
}
