/*
 * Base request message for cluster traffic that resolves its remote peer through PeerMessageUtil
 * and derives the remote guid from that peer.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.peer.RemotePeer;

/**
 * Use this when you want to communicate with a cluster
 */
public abstract class AClusterPeerRequestMessage extends RequestMessage implements IPeerMessage {

    private static final long serialVersionUID = -3903011119851150949L;

    @Override
    public RemotePeer getRemotePeer() {
        return PeerMessageUtil.getRemotePeer(this);
    }

    @Override
    public long getRemoteGuid() {
        // Goes through getRemotePeer, so a subclass overriding it changes the guid too.
        return PeerMessageUtil.getRemoteGuid(getRemotePeer());
    }
}
