package com.renrilin.peer.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;

/**
 * A peer message that carries the location of a peer; the successor of PeerLocationMessage,
 * holding a PeerLocation instead of the legacy PeerLocationM12.
 */
public abstract class PeerLocationMessage2 extends PeerMessage implements ISecureMessage {
    private static final long serialVersionUID = -6536112095603171524L;

    protected PeerLocation location;

    public PeerLocationMessage2() {
    }

    public PeerLocationMessage2(PeerLocation location) {
        this.location = location;
    }

    public PeerLocation getLocation() {
        return location;
    }

    public void setLocation(PeerLocation location) {
        this.location = location;
    }

    public String toString() {
        if (location != null) {
            return getClass().getName() + ":" + location.toString();
        } else {
            return getClass().getName() + ":" + "no location";
        }
    }
}
