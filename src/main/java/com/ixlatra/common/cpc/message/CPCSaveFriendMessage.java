/*
 * Carries a User as a CPC request, in either Java or protobuf form. toProtobuf nests the user's
 * own protobuf in a CommonMessages.CPCSaveFriendMessage, and fromProtobuf rebuilds a User from it.
 * fromObject copies the user reference from another instance, and toString prints the user for
 * logging.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

public class CPCSaveFriendMessage extends CPCRequestMessage implements IProtobufSerializable
{
    private static final long serialVersionUID = 5809491473380497518L;

    private User user;

    public CPCSaveFriendMessage() {
    }

    public CPCSaveFriendMessage(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    public void fromObject(Object o) {
        final CPCSaveFriendMessage msg = (CPCSaveFriendMessage) o;
        user = msg.user;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        // A null user prints as the text null.
        buffer.append(getUser());
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public Message toProtobuf()
    {
        final CommonMessages.CPCSaveFriendMessage.Builder builder = CommonMessages.CPCSaveFriendMessage.newBuilder();
        // Without a user, the field stays unset, so a receiver keeps whatever user it already had.
        if(user != null)
        {
            builder.setUser((CommonMessages.User)this.user.toProtobuf());
        }
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException
    {
        // A null message or any other protobuf type raises ProtoException, which names this class
        // by its binary name.
        if(message != null && message instanceof CommonMessages.CPCSaveFriendMessage)
        {
            final CommonMessages.CPCSaveFriendMessage incoming = (CommonMessages.CPCSaveFriendMessage) message;
            if(incoming.hasUser())
            {
                // The User is filled in a local variable first. If its fromProtobuf throws, this
                // message keeps its previous user.
                final User u = new User();
                u.fromProtobuf(incoming.getUser());
                this.user = u;
            }
        }
        else
        {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }
}
