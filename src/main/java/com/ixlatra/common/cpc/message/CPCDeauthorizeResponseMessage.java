package com.ixlatra.common.cpc.message;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * Response whose protobuf form only wraps the parent's peer response. It adds no fields of its
 * own.
 */
public class CPCDeauthorizeResponseMessage extends CPCResponseMessage implements IProtobufSerializable {

	private static final long serialVersionUID = 634111938376695036L;

    @Override
    public long getRemoteId() {
		return serialVersionUID;
	}


    // implement IProtobufSerializable

    /**
     * Converts this message into an unserialized protobuf.Message
     */
    @Override
    public Message toProtobuf() {
        // Create a new protobuf object
        CommonMessages.CPCDeauthorizeResponseMessage.Builder builder = CommonMessages.CPCDeauthorizeResponseMessage.newBuilder();

        // Wrap the peer response built by the parent class
        builder.setPeerResponse((PeerMessages.PeerResponseMessage) super.toProtobuf());

        // Just to be safe
        assert( builder.isInitialized() );

        return builder.build();
    }

    /**
     * Populates this message from the protobuf.Message
     *
     * @param message
     *            A protobuf.Message
     * @throws ProtoException
     */
    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Null, or any other protobuf type, throws ProtoException before any state changes.
        if (message == null || !(message instanceof CommonMessages.CPCDeauthorizeResponseMessage))
            throw new ProtoException("Could not deserialize " + getClass().getCanonicalName()
                    + " . The incoming protobuf message is invalid.");

        CommonMessages.CPCDeauthorizeResponseMessage incomingMessage = (CommonMessages.CPCDeauthorizeResponseMessage) message;

        // Without a peer response, the state inherited from the parent class is left as it was.
        if (incomingMessage.hasPeerResponse())
            super.fromProtobuf(incomingMessage.getPeerResponse());
    }
}
