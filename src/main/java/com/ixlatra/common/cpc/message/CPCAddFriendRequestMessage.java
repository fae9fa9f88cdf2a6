/*
 * A request that holds a single friend offer code and converts to and from the
 * CommonMessages.CPCAddFriendRequestMessage protobuf. fromObject copies the code from another
 * instance of this class, and getRemoteId returns serialVersionUID as the type's identifier.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class CPCAddFriendRequestMessage extends CPCRequestMessage implements IProtobufSerializable {

    private static final long serialVersionUID = 2288324375556584581L;

    private String friendOfferCode;

    public CPCAddFriendRequestMessage() {
    }

    public CPCAddFriendRequestMessage(String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    @Override
    public void fromObject(Object o) {
        // An argument of a different type fails here with ClassCastException.
        CPCAddFriendRequestMessage msg = (CPCAddFriendRequestMessage) o;
        this.friendOfferCode = msg.friendOfferCode;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("friendOfferCode=").append(friendOfferCode);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.CPCAddFriendRequestMessage.Builder builder = CommonMessages.CPCAddFriendRequestMessage.newBuilder();
        // Protobuf setters throw NullPointerException on null, so a null code is omitted and the
        // field reads as absent on the other side.
        if (friendOfferCode != null) {
            builder.setFriendOfferCode(friendOfferCode);
        }
        // Runs only with assertions enabled. isInitialized is false only when a required field is
        // unset.
        assert (builder.isInitialized());
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Null fails the instanceof test as well, so it ends in the ProtoException branch just
        // like a message of another protobuf type.
        if (message != null && message instanceof CommonMessages.CPCAddFriendRequestMessage) {
            CommonMessages.CPCAddFriendRequestMessage incoming = (CommonMessages.CPCAddFriendRequestMessage) message;
            // An absent code leaves friendOfferCode unchanged rather than clearing it.
            if (incoming.hasFriendOfferCode()) {
                friendOfferCode = incoming.getFriendOfferCode();
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }
}
