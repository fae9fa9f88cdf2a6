/*
 * Secure locator message carrying a single peer id, with a protobuf mapping: toProtobuf always
 * writes the id, and fromProtobuf copies it back only when present.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public final class FindPeerMessage extends PeerIdMessage implements ISecureMessage, ILocatorMessage,
    IProtobufSerializable {

    private static final long serialVersionUID = 2417741088589106572L;

    public FindPeerMessage() {
    }

    public FindPeerMessage(long peerId) {
        super(peerId);
    }

    @Override
    public long getRemoteId() {
        // The message type is identified remotely by this class's serialVersionUID.
        return serialVersionUID;
    }

    @Override
    public Message toProtobuf() {
        PeerMessages.FindPeerMessage.Builder builder = PeerMessages.FindPeerMessage.newBuilder();

        builder.setPeerId(getPeerId());

        // With assertions enabled, this checks that every required protobuf field is set before
        // building.
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Validate the protobuf.
        if (message == null || !(message instanceof PeerMessages.FindPeerMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getCanonicalName()
                + ". The incoming protobuf message is invalid.");
        }

        PeerMessages.FindPeerMessage incomingMessage = (PeerMessages.FindPeerMessage) message;
        // If the id is absent, the previously held peer id is left unchanged.
        if (incomingMessage.hasPeerId()) {
            setPeerId(incomingMessage.getPeerId());
        }
    }

}
