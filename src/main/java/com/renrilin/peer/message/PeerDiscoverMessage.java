/*
 * Has no fields of its own. It carries only the source GUID held by GuidSuperPeerMessage and uses
 * its serialVersionUID as its remote id.
 */
package com.renrilin.peer.message;

public class PeerDiscoverMessage extends GuidSuperPeerMessage
{
    private static final long serialVersionUID = -3725917435018174543L;

    public PeerDiscoverMessage()
    {
        super();
    }

    public PeerDiscoverMessage(long sourceGuid)
    {
        super(sourceGuid);
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }
}
