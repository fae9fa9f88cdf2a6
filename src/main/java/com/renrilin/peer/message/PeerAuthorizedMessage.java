/*
 * Adds no fields of its own. It carries the source GUID through GuidSuperPeerMessage and reports
 * its serialVersionUID as its remote id.
 */
package com.renrilin.peer.message;

public class PeerAuthorizedMessage extends GuidSuperPeerMessage
{
    private static final long serialVersionUID = -1376621544508964487L;

    public PeerAuthorizedMessage()
    {
        super();
    }

    public PeerAuthorizedMessage(long sourceGuid)
    {
        super(sourceGuid);
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }
}
