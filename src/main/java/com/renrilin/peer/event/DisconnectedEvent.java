/*
 * Peer event reporting that the link to a target peer ended, keeping the session that was in use
 * so listeners can inspect it.
 */
package com.renrilin.peer.event;

import com.renrilin.messaging.Session;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

public class DisconnectedEvent extends PeerEvent {

    private static final long serialVersionUID = -1L;

    private final Session session;

    public DisconnectedEvent(Peer source, RemotePeer target, Session session) {
        super(source, target);
        this.session = session;
    }

    public Session getSession() {
        return this.session;
    }

}
