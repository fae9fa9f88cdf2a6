package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.message.FindPeerMessage;
import com.renrilin.peer.message.ILocatorMessage;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerNotFoundMessage;

/**
 * LocatorAgent handles all incoming Locator related messages (FindPeerMessage,
 * PeerFoundMessage and PeerNotFoundMessage).

 * The following messaging takes place:

 * 1)  A remote peer sends a FindPeerMessage.
 * 2)  If the peer is local, send a PeerFoundMessage (or PeerNotFoundMessage if it is not connected).
 * 3)  If the peer is not local, but SuperPeer:
 *     a) ask the SuperPeer to locate the peer.
 * 4)  If the peer is not local, but Peer:
 *     a) send a PeerNotFoundMessage.
 * 5)  Received PeerFoundMessage and PeerNotFoundMessage update the PeerLocator.
 */

public final class LocatorAgent implements IPeerAgent {

    private static final Logger log = LoggerFactory.getLogger(LocatorAgent.class.getName());
    /**
     * A single proxy, targeting this agent, is registered on every session.
     */
    private final MessageReceiverProxy proxy = new MessageReceiverProxy();
    private final Peer owner;

    public LocatorAgent(final Peer owner) {
        this.owner = owner;
        proxy.setTarget(this);
    }

    @Override
    public void startUp(final Session session) throws AgentStartUpException {
        try {
            session.setMessageReceiver(proxy, ILocatorMessage.class);
        } catch(final Throwable e) {
            throw new AgentStartUpException("Locator unable receive Peer messages!", e);
        }
    }

    @Override
    public void tearDown(final Session session) {
    }

    /**
     * Known and connected peers get PeerFoundMessage. Known but unconnected peers get
     * PeerNotFoundMessage. Unknown peers are passed to the super peer if we have one, with no
     * reply sent here. Otherwise the answer is not found. Send failures are logged, not rethrown.
     */
    public void receiveMessage(final FindPeerMessage message) {
        long peerId = message.getPeerId();
        try {
            SuperPeer superPeer = owner.getSuperPeer();
            IMessage resultMessage = null;
            // if the peer is local, send back immediately
            RemotePeer p = owner.getPeerGroup().getPeer(peerId);
            if(p != null) {
                if(log.isDebugEnabled()) {
                    log.debug("LocatorAgent: RemotePeer found. peerId=" + peerId +
                              ", connected=" + p.isConnected());
                }
                if(p.isConnected()) {
                    resultMessage = new PeerFoundMessage(p.getLocation());
                } else {
                    resultMessage = new PeerNotFoundMessage(peerId);
                }
            } else {
                if(superPeer != null) {
                    if(log.isDebugEnabled()) {
                        log.debug("LocatorAgent: RemotePeer not found. Broadcast 'locate peer'. peerId=" + peerId);
                    }
                    superPeer.locatePeer(peerId, message.getRemoteGuid());
                } else {
                    if(log.isDebugEnabled()) {
                        log.debug("LocatorAgent: RemotePeer not found. Return 'not found'. peerId=" + peerId);
                    }
                    resultMessage = new PeerNotFoundMessage(peerId);
                }
            }
            if(resultMessage != null) {
                message.getSession().sendMessage(resultMessage);
            }
        } catch(Exception e) {
            log.warn("Unable to send back message. request message=" + message + ", " + e);
        }
    }

    /**
     * Without a PeerLocator the result is dropped.
     */
    public void receiveMessage(final PeerFoundMessage message) {
        PeerLocator locator = owner.getPeerLocator();
        if(locator != null) {
            locator.update(message);
        }
    }

    public void receiveMessage(final PeerNotFoundMessage message) {
        PeerLocator locator = owner.getPeerLocator();
        if(locator != null) {
            locator.update(message);
        }
    }

}
