/*
 * Carries a NAT id, a target peer id and a source id, encoded either as a fixed 24-byte big-endian
 * record or as a PeerMessages.NATSwapMessage proto. The NAT and target ids live in NATMessage, and
 * the source id is held here behind synchronized accessors. main checks the binary round trip.
 */
package com.renrilin.peer.message;

import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.nio.ByteBuffer;

public class NATSwapMessage extends NATMessage implements IProtobufSerializable
{
    private static final long   serialVersionUID = 7294703794532240920L;
    private static final int    MSG_LEN          = 8 + 8 + 8;
    private long                sourceId;

    public NATSwapMessage()
    {
        super();
    }

    /**
     * Arguments run natId, sourceId, targetId, but the byte layout puts the target id before the
     * source id.
     */
    public NATSwapMessage(long natId, long sourceId, long targetId)
    {
        super(natId, targetId);
        this.setSourceId(sourceId);
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

    public synchronized long getSourceId()
    {
        return sourceId;
    }

    public synchronized void setSourceId(long sourceId)
    {
        this.sourceId = sourceId;
    }

    public void fromBytes(byte[] bytes)
    {
        // Reads the longs in the order toBytes writes them. Fewer than 24 bytes throws
        // BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(bytes);

        super.setNatId(buf.getLong());
        super.setTargetPeerId(buf.getLong());
        this.setSourceId(buf.getLong());
    }

    public byte[] toBytes()
    {
        ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);

        buf.putLong(super.getNatId());
        buf.putLong(super.getTargetPeerId());
        buf.putLong(this.getSourceId());
        return buf.array();
    }

    public static void main(String[] args)
    {
        // With natId 1111, sourceId 1234 and targetId 5678, the record holds 1111, 5678, 1234 in
        // that order. Each printed line is true when its field survives decoding.
        NATSwapMessage msg = new NATSwapMessage(1111, 1234, 5678);
        byte[] bytes = msg.toBytes();
        NATSwapMessage msg2 = new NATSwapMessage();
        msg2.fromBytes(bytes);
        System.out.println("" + (msg.getNatId() == msg2.getNatId()));
        System.out.println("" + (msg.getTargetPeerId() == msg2.getTargetPeerId()));
        System.out.println("" + (msg.getSourceId() == msg2.getSourceId()));
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException
    {
        // Any other message type, including null, throws ProtoException. Fields absent from the
        // proto keep their current values.
        if (message != null && message instanceof PeerMessages.NATSwapMessage) {
            PeerMessages.NATSwapMessage incomingMessage = (PeerMessages.NATSwapMessage)message;
            if (incomingMessage.hasNatId()) {
                this.setNatId(incomingMessage.getNatId());
            }
            if (incomingMessage.hasSourceId()) {
                this.setSourceId(incomingMessage.getSourceId());
            }
            if (incomingMessage.hasTargetPeerId()) {
                this.setTargetPeerId(incomingMessage.getTargetPeerId());
            }
        } else
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + ". The incoming protobuf message is invalid.");
    }

    @Override
    public Message toProtobuf()
    {
        PeerMessages.NATSwapMessage.Builder b = PeerMessages.NATSwapMessage.newBuilder();
        b.setNatId(this.getNatId());
        b.setSourceId(this.getSourceId());
        b.setTargetPeerId(this.getTargetPeerId());
        assert b.isInitialized();
        return b.build();
    }
}
