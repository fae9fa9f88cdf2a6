/*
 * Carries one friend offer code as a request and converts it in both directions to the generated
 * CommonMessages protobuf type of the same name. toProtobuf and fromProtobuf form the wire path.
 * fromObject copies the code from another instance, and getRemoteId returns serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class CPCAddFriendDestinationRequestMessage extends CPCRequestMessage implements IProtobufSerializable {

    private static final long serialVersionUID = -7232825055390631597L;

    private String friendOfferCode;

    public CPCAddFriendDestinationRequestMessage() {
    }

    public CPCAddFriendDestinationRequestMessage(String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    @Override
    public void fromObject(Object o) {
        CPCAddFriendDestinationRequestMessage msg = (CPCAddFriendDestinationRequestMessage) o;
        this.friendOfferCode = msg.friendOfferCode;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Output looks like CPCAddFriendDestinationRequestMessage@12345[ friendOfferCode=abc ],
        // with the hash code in decimal.
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("friendOfferCode=").append(friendOfferCode);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.CPCAddFriendDestinationRequestMessage.Builder builder = CommonMessages.CPCAddFriendDestinationRequestMessage.newBuilder();
        // A null code is left unset because generated protobuf setters reject null with
        // NullPointerException. The receiver then sees hasFriendOfferCode() as false.
        if (friendOfferCode != null) {
            builder.setFriendOfferCode(friendOfferCode);
        }
        // Evaluated only when the JVM runs with assertions enabled.
        assert (builder.isInitialized());
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message != null && message instanceof CommonMessages.CPCAddFriendDestinationRequestMessage) {
            CommonMessages.CPCAddFriendDestinationRequestMessage incoming =
                (CommonMessages.CPCAddFriendDestinationRequestMessage) message;
            // When the field is absent the current value is kept, so a fresh instance stays null
            // and a reused one keeps its old code.
            if (incoming.hasFriendOfferCode()) {
                friendOfferCode = incoming.getFriendOfferCode();
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }
}
