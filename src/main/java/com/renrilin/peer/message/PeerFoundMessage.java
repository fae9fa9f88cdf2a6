package com.renrilin.peer.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * Message sent from peer to locator upon discovery of peer/locator.
 * 
 */
public final class PeerFoundMessage extends PeerLocationMessage2 implements ISecureMessage, ILocatorMessage,
        IProtobufSerializable
{
    private static final long serialVersionUID = -7081374652037568676L;

    public PeerFoundMessage()
    {
        // nothing
    }

    public PeerFoundMessage(PeerLocation location)
    {
        super(location);
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

    @Override
    public Message toProtobuf()
    {
        PeerMessages.PeerFoundMessage.Builder b = PeerMessages.PeerFoundMessage.newBuilder();
        if (this.location != null)
            b.setPeerLocation((PeerMessages.PeerLocation)this.location.toProtobuf());

        assert b.isInitialized();
        return b.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException
    {
        if (message != null && message instanceof PeerMessages.PeerFoundMessage) {
            PeerMessages.PeerFoundMessage peerFoundMessage = (PeerMessages.PeerFoundMessage)message;
            if (peerFoundMessage.hasPeerLocation()) {
                // All PeerLocation protos will go through this code path. We need to determine if a
                // SecurePeerLocation this message or a non-secure PeerLocation message and interpret it accordingly.
                // Non-secure PeerLocationMessages should not contain any transport public key pieces of information,
                // so in their absence, we know we are coming from an insecure peer. We could guess that its a
                // PeerLocationMessage at this point and be done, but there is one scenario in the NATSwap workflow
                // where the insecure peer will set the 'transportPublicKeyRequestable' flag in a protobuf message.
                // So we have to check that flag too.
                PeerMessages.PeerLocation locProto = peerFoundMessage.getPeerLocation();
                PeerLocation peerLocation = null;
                if (locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()) {
                    peerLocation = new SecurePeerLocation();
                } else {
                    peerLocation = new PeerLocation();
                }
                // PeerLocation - composite field
                peerLocation.fromProtobuf(locProto);
                this.setLocation(peerLocation);
            }
        } else
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + ". The incoming protobuf message is invalid.");
    }

}
