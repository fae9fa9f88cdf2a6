/*
 * Request message carrying a single int user id, converted to and from a
 * CommonMessages.CPCRemoveFriendMessage. Only userId crosses the protobuf boundary; unlike the
 * response messages, it nests no superclass state.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

public class CPCRemoveFriendMessage extends CPCTinyRequestMessage implements ISecureMessage, IProtobufSerializable {

    private static final long serialVersionUID = -2281140094574556792L;

    /**
     * Stays 0 when the no-argument constructor is used and no setter is called.
     */
    private int userId;

    public CPCRemoveFriendMessage() {
    }

    public CPCRemoveFriendMessage(int userId) {
        this.userId = userId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Prints the class name from LangUtils.getClassShortName, the hashCode and the user id only.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass()));
        buffer.append("@").append(hashCode());
        buffer.append("[ ");
        buffer.append("userId=").append(userId);
        buffer.append(" ]");

        return buffer.toString();
    }

    /**
     * userId is always written, so an unset id goes out as 0 and the receiver cannot tell it from
     * a real id of 0.
     */
    @Override
    public Message toProtobuf() {
        CommonMessages.CPCRemoveFriendMessage.Builder builder = CommonMessages.CPCRemoveFriendMessage.newBuilder();

        builder.setUserId(this.userId);

        assert builder.isInitialized();
        return builder.build();
    }

    /**
     * Throws ProtoException for null or a different message type; an absent userId leaves the
     * current value, so a fresh instance keeps 0.
     */
    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof CommonMessages.CPCRemoveFriendMessage)) {
            // Throw a deserialize error, bad message type
            throw new ProtoException("Could not deserialize " + this.getClass().getName()
                + ". The incoming protobuf message is invalid.");
        }

        CommonMessages.CPCRemoveFriendMessage incoming = (CommonMessages.CPCRemoveFriendMessage) message;

        if (incoming.hasUserId()) {
            this.userId = incoming.getUserId();
        }

        return;
    }

}
