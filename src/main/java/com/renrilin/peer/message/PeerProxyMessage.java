/*
 * Wraps a message together with a target id and a source id, and encodes the whole wrapper through
 * Serializer. fromBytes deserializes under FILTER, then copies the message and both ids from the
 * decoded copy into this instance. The filter is built once and shared by every instance.
 */
package com.renrilin.peer.message;

import com.renrilin.io.Serializer;
import com.renrilin.messaging.IMessage;

import java.io.IOException;
import java.io.ObjectInputFilter;

public class PeerProxyMessage
        extends SuperPeerMessage
{
    private static final long serialVersionUID = -5323264388309887597L;
    // A proxy message is read with itself and the classes it carries; any other class is refused.
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "com.renrilin.peer.message.PeerProxyMessage;" + CARRIED_CLASSES);
    /**
     * Protected, so subclasses can read and set them directly. fromBytes overwrites all three.
     */
    protected long targetId;
    protected long sourceId;
    protected IMessage message;

    public PeerProxyMessage()
    {

    }

    public PeerProxyMessage(long targetId, long sourceId, IMessage message)
    {
        this.targetId = targetId;
        this.sourceId = sourceId;
        this.message = message;
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

    public final long getTargetId()
    {
        return targetId;
    }

    public final long getSourceId()
    {
        return sourceId;
    }

    public final IMessage getMessage()
    {
        return message;
    }

    public final void setMessage(IMessage message)
    {
        this.message = message;
    }

    public byte[] toBytes()
    {
        try {
            return Serializer.serialize(this);
        } catch (IOException e) {
            // A write failure becomes an unchecked IllegalStateException.
            throw new IllegalStateException("Unable to serialize proxy message", e);
        }
    }

    public void fromBytes(byte[] bytes)
    {
        try {
            // Deserialization builds a new object, so its three fields are copied here. Any
            // IOException or ClassNotFoundException is rethrown as IllegalArgumentException.
            PeerProxyMessage copy = (PeerProxyMessage)Serializer.unserialize(bytes, FILTER);
            message = copy.message;
            targetId = copy.targetId;
            sourceId = copy.sourceId;
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Invalid proxy message bytes", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Invalid proxy message bytes", e);
        }
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer("[");
        // Prints the superclass text, then the target id and the wrapped message.
        buffer.append(super.toString());
        buffer.append(", targetId=").append(targetId);
        buffer.append(", ").append(message);
        buffer.append("] ");
        return buffer.toString();
    }
}
