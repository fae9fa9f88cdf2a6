/*
 * Response message that can also travel as protobuf. The superclass turns the inherited response
 * state into a PeerResponseMessage. This class nests that message in a
 * CommonMessages.CPCSaveComputerResponseMessage on the way out and hands it back to the superclass
 * on the way in.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class CPCSaveComputerResponseMessage extends CPCResponseMessage implements IProtobufSerializable
{
    private static final long serialVersionUID = 3598832245478921968L;

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public Message toProtobuf()
    {
        final CommonMessages.CPCSaveComputerResponseMessage.Builder builder = CommonMessages.CPCSaveComputerResponseMessage.newBuilder();
        // The cast requires the superclass's toProtobuf to return a
        // PeerMessages.PeerResponseMessage; any other type throws ClassCastException.
        builder.setPeerResponse((PeerMessages.PeerResponseMessage) super.toProtobuf());
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException
    {
        if(message != null && message instanceof CommonMessages.CPCSaveComputerResponseMessage)
        {
            final CommonMessages.CPCSaveComputerResponseMessage incoming = (CommonMessages.CPCSaveComputerResponseMessage) message;
            // A message without a peer response leaves the inherited state as it was, with no
            // exception.
            if(incoming.hasPeerResponse())
            {
                super.fromProtobuf(incoming.getPeerResponse());
            }
        }
        else
        {
            // A null message or any other protobuf type is rejected here.
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + " . The incoming protobuf message is invalid.");
        }
    }
}
