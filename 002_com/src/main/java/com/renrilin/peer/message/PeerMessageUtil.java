package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.peer.RemotePeer;

public abstract class PeerMessageUtil implements MessageConstants
{

    public static RemotePeer getRemotePeer(final Message msg)
    {
        return (RemotePeer)msg.getSession().get("REMOTE_PEER");
    }

    public static long getRemoteGuid(final RemotePeer peer)
    {
        return peer != null ? peer.getGuid() : -1;
    }

}
