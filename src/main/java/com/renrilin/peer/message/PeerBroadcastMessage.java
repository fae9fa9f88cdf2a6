/*
 * Wraps another message together with a source id and encodes the whole wrapper through
 * Serializer. fromBytes deserializes a full copy and takes over its message and source id, so the
 * decoded wrapper matches the encoded one.
 */
package com.renrilin.peer.message;

import com.renrilin.io.Serializer;
import com.renrilin.messaging.IMessage;

import java.io.IOException;

public class PeerBroadcastMessage extends SuperPeerMessage
{
    private static final long serialVersionUID = 1659448599881832828L;
    private long sourceId;
    private IMessage message;

    public PeerBroadcastMessage()
    {
    }

    public PeerBroadcastMessage(long sourceId, IMessage message)
    {
        this.sourceId = sourceId;
        this.message = message;
    }

    public long getRemoteId()
    {
        return serialVersionUID;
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
            // A write failure becomes an unchecked IllegalStateException, while read failures in
            // fromBytes become IllegalArgumentException.
            throw new IllegalStateException("Unable to serialize broadcast message", e);
        }
    }

    public void fromBytes(byte[] bytes)
    {
        try {
            // Deserialization yields a new object, so its fields are copied into this instance.
            // Bytes that decode to another class fail the cast with ClassCastException, which is
            // not caught here.
            PeerBroadcastMessage copy = (PeerBroadcastMessage)Serializer.unserialize(bytes);
            message = copy.message;
            sourceId = copy.sourceId;
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Unable to read broadcast message", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unable to read broadcast message", e);
        }
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer("[");
        buffer.append(super.toString());
        buffer.append(", ").append(message);
        buffer.append("] ");
        return buffer.toString();
    }

}
