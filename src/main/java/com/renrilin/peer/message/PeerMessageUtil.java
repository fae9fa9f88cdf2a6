/*
 * Looks up the remote peer stored under the REMOTE_PEER session key of a message, returning null
 * when there is no session. A missing peer maps to guid -1.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.peer.RemotePeer;

public abstract class PeerMessageUtil implements MessageConstants
{

    public static RemotePeer getRemotePeer(final Message msg)
    {
        return msg.getSession() != null ? (RemotePeer)msg.getSession().get("REMOTE_PEER") : null;
    }

    public static long getRemoteGuid(final RemotePeer peer)
    {
        return peer != null ? peer.getGuid() : -1;
    }

}
