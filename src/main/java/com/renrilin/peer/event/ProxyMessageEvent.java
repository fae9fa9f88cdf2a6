package com.renrilin.peer.event;

import com.renrilin.messaging.IMessage;
import com.renrilin.peer.Peer;
import com.renrilin.peer.message.PeerProxyMessage;

/**
 * Mirrors BroadcastMessageEvent for proxied messages. The target and inner message are taken from
 * the proxy at construction.
 */
public class ProxyMessageEvent extends PeerEvent {

    private static final long serialVersionUID = -4539248917606999292L;
    private IMessage message;
    private PeerProxyMessage proxyMessage;

    /**
     * The proxy must not be null because it is dereferenced first.
     */
    public ProxyMessageEvent(Peer source, PeerProxyMessage proxy) {
        super(source, proxy.getRemotePeer());
        proxyMessage = proxy;
        message = proxy.getMessage();
    }

    public PeerProxyMessage getProxyMessage() {
        return proxyMessage;
    }

    public IMessage getMessage() {
        return message;
    }

}
