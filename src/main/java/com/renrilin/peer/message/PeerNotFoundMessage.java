/*
 * Carries a single peer id, held by PeerIdMessage, and converts it to and from the
 * PeerMessages.PeerNotFoundMessage proto. Its remote id is its serialVersionUID.
 */
package com.renrilin.peer.message;

import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public final class PeerNotFoundMessage extends PeerIdMessage implements ILocatorMessage, IProtobufSerializable
{
    private static final long serialVersionUID = -6274044050453578628L;

    public PeerNotFoundMessage()
    {
        // nothing
    }

    public PeerNotFoundMessage(long peerId)
    {
        super(peerId);
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

    @Override
    public Message toProtobuf()
    {
        PeerMessages.PeerNotFoundMessage.Builder b = PeerMessages.PeerNotFoundMessage.newBuilder();
        // The id is set unconditionally, so every proto built here includes it.
        b.setPeerId(this.getPeerId());
        assert b.isInitialized();
        return b.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException
    {
        // Any other message type, including null, throws ProtoException. A proto without a peer id
        // leaves the current id unchanged.
        if (message != null && message instanceof PeerMessages.PeerNotFoundMessage) {
            PeerMessages.PeerNotFoundMessage incomingMessage = (PeerMessages.PeerNotFoundMessage)message;
            if (incomingMessage.hasPeerId()) {
                this.setPeerId(incomingMessage.getPeerId());
            }
        } else
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + ". The incoming protobuf message is invalid.");
    }

}
