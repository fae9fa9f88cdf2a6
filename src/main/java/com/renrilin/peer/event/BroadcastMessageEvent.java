/*
 * Peer event wrapping a received broadcast message. The target peer comes from the wrapper's
 * remote peer, and listeners get both the wrapper and its inner message.
 */
package com.renrilin.peer.event;

import com.renrilin.messaging.IMessage;
import com.renrilin.peer.Peer;
import com.renrilin.peer.message.PeerBroadcastMessage;

public class BroadcastMessageEvent extends PeerEvent {

    private static final long serialVersionUID = -4539248917606999292L;
    private IMessage message;
    private PeerBroadcastMessage broadcastMessage;

    public BroadcastMessageEvent(Peer source, PeerBroadcastMessage proxy) {
        super(source, proxy.getRemotePeer());
        broadcastMessage = proxy;
        // The inner message is read once, here, and getMessage returns this stored reference.
        message = proxy.getMessage();
    }

    public PeerBroadcastMessage getBroadcastMessage() {
        return broadcastMessage;
    }

    public IMessage getMessage() {
        return message;
    }

}
