/*
 * Carries one block of file data with a fixed binary header. It encodes itself with toBytes and
 * decodes with fromBytes in the same field order: version, request id, transfer id, compressed
 * flag, weak checksum, then the payload. The object-copy path through fromObject is not supported.
 */
package com.ixlatra.common.filetransfer.message;

import com.renrilin.messaging.message.ResponseMessage;

import java.nio.ByteBuffer;

public class FileTransferDataMessage extends ResponseMessage implements IFileTransferMessage {

    private static final long serialVersionUID = 8960917214863792657L;

    /**
     * Header size is 1 + 8 + 8 + 1 + 4 = 22 bytes.
     */
    private static final int EMPTY_MESSAGE_SIZE = Byte.BYTES // protocolVersion
            + Long.BYTES // requestId
            + Long.BYTES // transferId
            + Byte.BYTES // compressed
            + Integer.BYTES; // weakChecksum

    private byte protocolVersion;
    private long transferId;
    private boolean compressed;
    private int weakChecksum;
    private ByteBuffer dataBuffer;

    public FileTransferDataMessage() {
    }

    public FileTransferDataMessage(final byte protocolVersion, final long requestId, final long transferId,
            final boolean compressed, final int weakChecksum, final ByteBuffer dataBuffer) {
        this.protocolVersion = protocolVersion;
        this.requestId = requestId;
        this.transferId = transferId;
        this.compressed = compressed;
        this.weakChecksum = weakChecksum;
        this.dataBuffer = dataBuffer;
    }

    @Override
    public byte getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public long getTransferId() {
        return transferId;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public int getWeakChecksum() {
        return weakChecksum;
    }

    public ByteBuffer getDataBuffer() {
        return dataBuffer;
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        // Each read must match the order and width used in toBytes.
        final ByteBuffer buf = ByteBuffer.wrap(bytes);
        this.protocolVersion = buf.get();
        this.requestId = buf.getLong();
        this.transferId = buf.getLong();
        this.compressed = com.renrilin.io.Byte.toBoolean(buf.get());
        this.weakChecksum = buf.getInt();
        // Keeps the wrapped buffer positioned just past the 22-byte header, so remaining() is the
        // payload length and the payload shares the incoming array.
        this.dataBuffer = buf;
        loadMessageContext();
    }

    @Override
    public byte[] toBytes() {
        // Sizes the array as exactly header plus payload. For example, a 1000-byte payload gives a
        // 1022-byte array.
        final ByteBuffer buf = ByteBuffer.allocate(EMPTY_MESSAGE_SIZE + dataBuffer.remaining());
        buf.put(protocolVersion);
        buf.putLong(requestId);
        buf.putLong(transferId);
        buf.put(com.renrilin.io.Byte.fromBoolean(compressed));
        buf.putInt(weakChecksum);
        // put consumes dataBuffer and moves its position to its limit, so the payload is written
        // from the buffer's current position only.
        buf.put(dataBuffer);
        return buf.array();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object o) {
        // Always throws; these messages cross only through toBytes and fromBytes.
        throw new UnsupportedOperationException();
    }

}
