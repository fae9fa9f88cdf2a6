/*
 * Carries a text command as a CPC response message that can also travel as protobuf. The command
 * is set by the constructor, or copied by fromObject after the superclass copies inherited state,
 * or read from a CommonMessages.CPCServiceCommand by fromProtobuf. toProtobuf writes only the
 * command, so inherited response state is not part of the protobuf form.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class CPCServiceCommand extends CPCResponseMessage implements IMessage,IProtobufSerializable
{
    private static final long serialVersionUID = -7383340118682156470L;

    private String command;

    public CPCServiceCommand() {
    }

    public CPCServiceCommand(String command) {
        this.command = command;
    }

    /**
     * @return the command
     */
    public String getCommand() {
        return command;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final CPCServiceCommand msg = (CPCServiceCommand) o;
        this.command = msg.command;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public Message toProtobuf()
    {
        final CommonMessages.CPCServiceCommand.Builder builder = CommonMessages.CPCServiceCommand.newBuilder();
        // Generated protobuf setters reject null. An instance with no command, such as one made by
        // the no-arg constructor, therefore throws NullPointerException here.
        builder.setCommand(this.command);
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException
    {
        // A null message, or a protobuf message of another type, is rejected with ProtoException.
        if(message != null && message instanceof CommonMessages.CPCServiceCommand)
        {
            final CommonMessages.CPCServiceCommand incoming = (CommonMessages.CPCServiceCommand) message;
            // When the command field is absent, the current command is kept.
            if(incoming.hasCommand())
            {
                this.command = incoming.getCommand();
            }
        }
        else
        {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + " . The incoming protobuf message is invalid.");
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        // A null command prints as command=null.
        buffer.append("command=").append(command);
        buffer.append(" ]");
        return buffer.toString();
    }

}
