/*
 * NAT message that reuses the NATInviteMessage fields (NAT id, target peer id and public peer
 * location) but maps them to its own PeerMessages.NATCallbackMessage protobuf and its own remote
 * id. toProtobuf always writes both ids, and writes the location only when it is non-null.
 * fromProtobuf sets each value only if present.
 */
package com.renrilin.peer.message;

import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class NATCallbackMessage extends NATInviteMessage {

    private static final long serialVersionUID = 9438095076034310L;

    public NATCallbackMessage() {
        super();
    }

    /**
     * Forwards all three values to NATInviteMessage, which holds them.
     */
    public NATCallbackMessage(long natId, long targetPeerId, PeerLocation ipl) {
        super(natId, targetPeerId, ipl);
    }

    @Override
    public long getRemoteId() {
        // Overrides the inherited remote id with this class's serialVersionUID.
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Validate the protobuf.
        if (message == null || !(message instanceof PeerMessages.NATCallbackMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getCanonicalName()
                + ". The incoming protobuf message is invalid.");
        }

        PeerMessages.NATCallbackMessage incomingMessage = (PeerMessages.NATCallbackMessage) message;
        if (incomingMessage.hasNatId()) {
            setNatId(incomingMessage.getNatId());
        }
        if (incomingMessage.hasTargetPeerId()) {
            setTargetPeerId(incomingMessage.getTargetPeerId());
        }
        if (incomingMessage.hasPeerLocation()) {
            // The location is decoded into a plain PeerLocation and stored as the public location.
            PeerLocation p = new PeerLocation();
            p.fromProtobuf(incomingMessage.getPeerLocation());
            setPublicLocation(p);
        }
    }

    @Override
    public Message toProtobuf() {
        PeerMessages.NATCallbackMessage.Builder builder = PeerMessages.NATCallbackMessage.newBuilder();

        builder.setNatId(getNatId());
        builder.setTargetPeerId(getTargetPeerId());

        if (getPublicLocation() != null) {
            builder.setPeerLocation((PeerMessages.PeerLocation) getPublicLocation().toProtobuf());
        }

        // With assertions enabled, checks that all required protobuf fields are set.
        assert builder.isInitialized();
        return builder.build();
    }
}
