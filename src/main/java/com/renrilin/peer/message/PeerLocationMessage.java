/*
 * Deprecated abstract base that carries a legacy PeerLocationM12, either given directly or built
 * from a peer id and an ILocation. The location may be null, and toString prints "no location" in
 * that case.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.legacy.PeerLocationM12;

import java.io.Serializable;

@Deprecated
public abstract class PeerLocationMessage extends PeerMessage implements
        ISecureMessage,
        Serializable
{
    private static final long serialVersionUID = -6536112095603171525L;
    protected PeerLocationM12 location;

    public PeerLocationMessage()
    {
        
    }

    public PeerLocationMessage(PeerLocationM12 location)
    {
        this.location = location;
    }

    public PeerLocationMessage(long peerId, ILocation location)
    {
        // A new PeerLocationM12 is built from the id and location for each message.
        this.location = new PeerLocationM12(peerId, location);
    }

    public PeerLocationM12 getLocation()
    {
        return location;
    }

    public void setLocation(PeerLocationM12 location)
    {
        this.location = location;
    }

    public String toString()
    {
        if (location != null) {
            return getClass().getName() + ":" + location.toString();
        } else {
            return getClass().getName() + ":" + "no location";
        }
    }
}
