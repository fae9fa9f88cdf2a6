/*
 * A response to an add-friend request that adds the friend's user id, defaulting to 0, to the
 * parent's response state. fromObject and fromProtobuf both fill the parent's part first and then
 * the id. toProtobuf nests the parent's PeerResponseMessage inside the CommonMessages wrapper and
 * sets the id beside it.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class CPCAddFriendResponseMessage extends CPCResponseMessage implements IProtobufSerializable {

    private static final long serialVersionUID = -4102628502210994407L;

    /**
     * Stays 0 until it is set, and 0 is what toProtobuf sends in that case.
     */
    private int friendUserId = 0;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public void setFriendUserId(int friendUserId) {
        this.friendUserId = friendUserId;
    }

    public int getFriendUserId() {
        return friendUserId;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CPCAddFriendResponseMessage msg = (CPCAddFriendResponseMessage) o;
        this.friendUserId = msg.friendUserId;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message != null && message instanceof CommonMessages.CPCAddFriendResponseMessage) {
            CommonMessages.CPCAddFriendResponseMessage incoming =
                (CommonMessages.CPCAddFriendResponseMessage) message;
            if (incoming.hasPeerResponse()) {
                super.fromProtobuf(incoming.getPeerResponse());
            }
            // An absent id keeps the current value, which is 0 on a new instance.
            if (incoming.hasFriendUserId()) {
                friendUserId = incoming.getFriendUserId();
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.CPCAddFriendResponseMessage.Builder builder =
            CommonMessages.CPCAddFriendResponseMessage.newBuilder();
        // Throws ClassCastException if the parent produces a message of another type.
        builder.setPeerResponse((PeerMessages.PeerResponseMessage) super.toProtobuf());
        // Written unconditionally, so the receiver sees hasFriendUserId() as true even when the id
        // is 0.
        builder.setFriendUserId(friendUserId);
        assert (builder.isInitialized());
        return builder.build();
    }

}
