/*
 * Base for peer events: the Event source is the local Peer, and the target is the remote peer at
 * the other end.
 */
package com.renrilin.peer.event;

import com.renrilin.event.Event;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

public abstract class PeerEvent extends Event {

    private static final long serialVersionUID = 7249859711562506962L;

    private final RemotePeer target;

    public PeerEvent(Peer source, RemotePeer target) {
        super(source);
        this.target = target;
    }

    /**
     * The cast holds because the only constructor takes a Peer as the source.
     */
    public Peer getSourcePeer() {
        return (Peer) getSource();
    }

    public RemotePeer getTargetPeer() {
        return target;
    }

    /**
     * Formats as the event name, the source, then "<->" and the target.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getName() + " ");
        buffer.append(super.getSource());
        buffer.append("<->").append(target);
        return buffer.toString();
    }
}
