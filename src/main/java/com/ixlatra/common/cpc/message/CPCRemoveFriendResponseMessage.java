/*
 * Response with no fields of its own: its protobuf form is a CPCRemoveFriendResponseMessage whose
 * peerResponse field holds the superclass state. toProtobuf wraps the superclass message and
 * fromProtobuf unwraps it.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class CPCRemoveFriendResponseMessage extends CPCResponseMessage implements IProtobufSerializable {

    private static final long serialVersionUID = -766997343036848694L;

    public CPCRemoveFriendResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Null or wrong-type input throws ProtoException; a message lacking peerResponse is accepted
     * and leaves the superclass state unchanged.
     */
    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof CommonMessages.CPCRemoveFriendResponseMessage)) {
            // Throw a deserialize error, bad message type
            throw new ProtoException("Could not deserialize " + this.getClass().getName()
                + ". The incoming protobuf message is invalid.");
        }

        CommonMessages.CPCRemoveFriendResponseMessage incoming = (CommonMessages.CPCRemoveFriendResponseMessage) message;

        if (incoming.hasPeerResponse()) {
            super.fromProtobuf(incoming.getPeerResponse());
        }

        return;
    }

    /**
     * The cast requires the superclass toProtobuf to return a PeerResponseMessage; the assert runs
     * only when assertions are enabled.
     */
    @Override
    public Message toProtobuf() {
        CommonMessages.CPCRemoveFriendResponseMessage.Builder builder = CommonMessages.CPCRemoveFriendResponseMessage.newBuilder();

        // Superclass serialization
        builder.setPeerResponse((PeerMessages.PeerResponseMessage) super.toProtobuf());

        assert builder.isInitialized();
        return builder.build();
    }

}
