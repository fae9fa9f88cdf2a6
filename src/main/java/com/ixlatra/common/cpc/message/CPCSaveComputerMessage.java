/*
 * Carries a Computer as a CPC request, either as a Java object or as a protobuf message.
 * toProtobuf nests the computer's own protobuf form in a CommonMessages.CPCSaveComputerMessage,
 * and fromProtobuf rebuilds a Computer from it. fromObject copies the computer reference from
 * another instance.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class CPCSaveComputerMessage extends CPCRequestMessage implements IProtobufSerializable
{
    private static final long serialVersionUID = -1072792469042344586L;

    private Computer computer;

    public CPCSaveComputerMessage() {
    }

    public CPCSaveComputerMessage(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return computer;
    }

    @Override
    public void fromObject(Object o) {
        final CPCSaveComputerMessage msg = (CPCSaveComputerMessage) o;
        computer = msg.computer;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(computer);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException
    {
        // A null message, or a protobuf message of any other type, ends in ProtoException rather
        // than ClassCastException.
        if(message != null && message instanceof CommonMessages.CPCSaveComputerMessage)
        {
            final CommonMessages.CPCSaveComputerMessage msg = (CommonMessages.CPCSaveComputerMessage) message;
            // Without a computer field, the current value is kept, so a freshly built instance
            // stays null.
            if(msg.hasComputer())
            {
                // The new Computer is assigned before it is filled. If its fromProtobuf throws,
                // this message is left holding a partly filled Computer.
                this.computer = new Computer();
                this.computer.fromProtobuf(msg.getComputer());
            }
        }
        else
        {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
        }
    }

    @Override
    public Message toProtobuf()
    {
        final CommonMessages.CPCSaveComputerMessage.Builder builder = CommonMessages.CPCSaveComputerMessage.newBuilder();
        // A null computer leaves the field unset, and a fresh instance that reads this message
        // back keeps a null computer.
        if(computer != null)
        {
            builder.setComputer((CommonMessages.Computer)computer.toProtobuf());
        }
        // The assertion runs only when the JVM enables assertions; build() still rejects
        // uninitialized required fields either way.
        assert builder.isInitialized();
        return builder.build();
    }
}
