package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.peer.RemotePeer;

/**
 * Peer network implementation of {@link com.renrilin.messaging.message.Message}.
 */
public abstract class PeerMessage extends Message implements IPeerMessage, MessageConstants
{
    private static final long serialVersionUID = -5937501591314219029L;

    /**
     * Retrieves remotePeer placed into message when received. <br>
     * Null could be returned if this message has not been received over the network.
     */
    public RemotePeer getRemotePeer()
    {
        return PeerMessageUtil.getRemotePeer(this);
    }

    public long getRemoteGuid()
    {
        return PeerMessageUtil.getRemoteGuid(getRemotePeer());
    }
}
