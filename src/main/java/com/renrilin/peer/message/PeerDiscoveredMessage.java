/*
 * A type with no fields of its own. It passes the source GUID to GuidSuperPeerMessage and returns
 * its serialVersionUID as its remote id.
 */
package com.renrilin.peer.message;

public class PeerDiscoveredMessage extends GuidSuperPeerMessage
{
    private static final long serialVersionUID = -6679451034012849010L;

    public PeerDiscoveredMessage()
    {
        super();
    }

    public PeerDiscoveredMessage(long sourceGuid)
    {
        super(sourceGuid);
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }
}
