/*
 * Abstract base for the NAT messages, holding the NAT id and target peer id that subclasses
 * encode. The remote peer and its guid are looked up from the message session through
 * PeerMessageUtil.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.EmptyMessage;
import com.renrilin.peer.RemotePeer;

public abstract class NATMessage extends EmptyMessage implements IPeerMessage
{
    private static final long serialVersionUID = 7926429773477959667L;
    private long              natId;
    private long              targetPeerId;

    public NATMessage()
    {
        super();
    }

    public NATMessage(long natId, long targetPeerId)
    {
        super();
        this.setNatId(natId);
        this.setTargetPeerId(targetPeerId);
    }

    public long getNatId()
    {
        return natId;
    }

    public void setNatId(long natId)
    {
        this.natId = natId;
    }

    public long getTargetPeerId()
    {
        return targetPeerId;
    }

    public void setTargetPeerId(long targetPeerId)
    {
        this.targetPeerId = targetPeerId;
    }

    public RemotePeer getRemotePeer()
    {
        return PeerMessageUtil.getRemotePeer(this);
    }

    public long getRemoteGuid()
    {
        // Gives -1 when the session holds no remote peer.
        return PeerMessageUtil.getRemoteGuid(this.getRemotePeer());
    }
}
