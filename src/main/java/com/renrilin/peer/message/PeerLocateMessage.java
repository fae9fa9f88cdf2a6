/*
 * Carries the id to find, a source id and a requesting id. The three longs are encoded as a fixed
 * 24-byte big-endian record, with toBytes and fromBytes using the same field order.
 */
package com.renrilin.peer.message;

import java.nio.ByteBuffer;

public class PeerLocateMessage extends SuperPeerMessage
{
    private static final long serialVersionUID = -8279344609069057073L;
    private long toFindId;
    private long sourceId;
    private long requestingId;

    public PeerLocateMessage()
    {
    }

    public PeerLocateMessage(long toFindId, long sourceId, long requestingId)
    {
        this.toFindId = toFindId;
        this.sourceId = sourceId;
        this.requestingId = requestingId;
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

    public long getToFindId()
    {
        return toFindId;
    }

    public long getSourceId()
    {
        return sourceId;
    }

    public long getRequestingId()
    {
        return requestingId;
    }

    public byte[] toBytes()
    {
        // 24 bytes = three 8-byte longs: toFindId, sourceId, requestingId.
        ByteBuffer buf = ByteBuffer.allocate(24);
        buf.putLong(toFindId);
        buf.putLong(sourceId);
        buf.putLong(requestingId);
        return buf.array();
    }

    public void fromBytes(byte[] bytes)
    {
        // Needs at least 24 bytes, or ByteBuffer throws BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        toFindId = buf.getLong();
        sourceId = buf.getLong();
        requestingId = buf.getLong();
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer("[");
        buffer.append(super.toString());
        buffer.append(", toFindId=").append(toFindId);
        buffer.append(", requestingId=").append(requestingId);
        buffer.append("] ");
        return buffer.toString();
    }

}
