/*
 * Peer event announcing a successful connection discovery, recording for a target remote peer the
 * external address and port it was reached at and the discovery type.
 */
package com.ixlatra.common.net;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.PeerEvent;

public class ConnectionDiscoverySuccessEvent extends PeerEvent {

    private static final long serialVersionUID = -3417064428603480797L;

    private final String remoteAddress; // external remote address

    private final int externalPort; // external port

    private final ConnectionDiscoveryType type; // discovery type

    public ConnectionDiscoverySuccessEvent(
            Peer source,
            RemotePeer target,
            String remoteAddress,
            int externalPort,
            ConnectionDiscoveryType type) {
        super(source, target);
        this.remoteAddress = remoteAddress;
        this.externalPort = externalPort;
        this.type = type;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * @return the externalPort
     */
    public int getExternalPort() {
        return externalPort;
    }

    public ConnectionDiscoveryType getType() {
        return type;
    }

    public String getFullRemoteAddress() {
        return remoteAddress + ':' + externalPort;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Starts from the base event text, appends the three fields, then a closing bracket.
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(", remoteAddress = ").append(remoteAddress);
        buffer.append(", externalPort = ").append(externalPort);
        buffer.append(", type = ").append(type);
        buffer.append("]");
        return buffer.toString();
    }
}
