/*
 * Adds no fields of its own to the response message. Its protobuf form is a CommonMessages wrapper
 * whose only content set here is the parent class's PeerResponseMessage, nested as the
 * peerResponse field.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class CPCAddFriendDestinationResponseMessage extends CPCResponseMessage implements IProtobufSerializable {

    private static final long serialVersionUID = -3695431927512615540L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message != null && message instanceof CommonMessages.CPCAddFriendDestinationResponseMessage) {
            CommonMessages.CPCAddFriendDestinationResponseMessage incoming =
                (CommonMessages.CPCAddFriendDestinationResponseMessage) message;
            if (incoming.hasPeerResponse()) {
                // The parent's state is filled only when the wrapper carries a peer response.
                // Otherwise it keeps whatever values this instance already had.
                super.fromProtobuf(incoming.getPeerResponse());
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.CPCAddFriendDestinationResponseMessage.Builder builder =
            CommonMessages.CPCAddFriendDestinationResponseMessage.newBuilder();
        // The cast throws ClassCastException if the parent's toProtobuf returns any other message
        // type.
        builder.setPeerResponse((PeerMessages.PeerResponseMessage) super.toProtobuf());
        assert (builder.isInitialized());
        return builder.build();
    }

}
