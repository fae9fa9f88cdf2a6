/*
 * Message a discovery server sends over a newly opened session to tell a peer which test and peer
 * id reached it, with which type, and at which IPv4 address. It has two encodings: a fixed 21-byte
 * binary form through toBytes/fromBytes, and a protobuf form through toProtobuf/fromProtobuf.
 */
package com.ixlatra.common.net;

import com.renrilin.messaging.message.Message;
import com.renrilin.net.Inet4Address;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;

public final class ConnectionDiscoveryValidateMessage extends Message implements IConnectionDiscoveryMessage, IProtobufSerializable {

    private static final long serialVersionUID = 4785144479057279249L;

    /**
     * 8 + 8 + 1 + 4 = 21 bytes. The binary layout is testId, peerId, one type id byte, then four
     * address bytes, in ByteBuffer's default big-endian order.
     */
    private static final int MSG_LEN = /* testId */8 + /* peerId */8 + /* type/test */1 + /* address */4;

    private long testId;

    private long peerId;

    private ConnectionDiscoveryType type;

    private byte[] address;

    public ConnectionDiscoveryValidateMessage() {}

    public ConnectionDiscoveryValidateMessage(long testId, long peerId, ConnectionDiscoveryType type, byte[] address) {
        this.testId = testId;
        this.peerId = peerId;
        this.type = type;
        this.address = address;
    }

    public long getTestId() {
        return testId;
    }

    public long getPeerId() {
        return peerId;
    }

    public ConnectionDiscoveryType getType() {
        return type;
    }

    public byte[] getAddress() {
        return address;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        final ByteBuffer buf = ByteBuffer.wrap(bytes);
        testId = buf.getLong();
        peerId = buf.getLong();
        type = ConnectionDiscoveryType.fromId(buf.get());
        address = new byte[4];
        if (buf.remaining() == 4) {
            buf.get(address);
        }
    }

    @Override
    public byte[] toBytes() {
        // The buffer holds exactly MSG_LEN bytes, so type must be non-null and address at most
        // four bytes, or this throws. A shorter address leaves trailing zero bytes.
        final ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);
        buf.putLong(testId);
        buf.putLong(peerId);
        buf.put(type.id());
        buf.put(address);
        return buf.array();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", testId = ").append(testId);
        buffer.append(", peerId = ").append(peerId);
        buffer.append(", type = ").append(type);
        buffer.append(", address = ").append(Inet4Address.getAddressString(address));
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public com.google.protobuf.Message toProtobuf() {
        final CommonMessages.ConnectionDiscoveryValidateMessage.Builder builder = CommonMessages.ConnectionDiscoveryValidateMessage.newBuilder();

        builder.setTestId(testId);
        builder.setPeerId(peerId);
        // A null type or address is left unset instead of failing, so partly filled messages still
        // encode; testId and peerId are always set.
        if (type != null) {
            // The type's byte id is widened to int and used as the protobuf enum number.
            builder.setConnectionDiscoveryType(CommonMessages.ConnectionDiscoveryType.valueOf(type.id()));
        }
        if (address != null) {
            builder.setAddress(ByteString.copyFrom(address));
        }

        assert builder.isInitialized() : builder.toString();
        return builder.build();
    }

    @Override
    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        // Only fields present in the incoming message overwrite this object's values. Absent ones
        // keep what it held, which for a new message is 0 ids and a null type and address.
        if (message == null || !(message instanceof CommonMessages.ConnectionDiscoveryValidateMessage)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
        }

        final CommonMessages.ConnectionDiscoveryValidateMessage incomingMessage = (CommonMessages.ConnectionDiscoveryValidateMessage) message;
        if (incomingMessage.hasTestId()) {
            this.testId = incomingMessage.getTestId();
        }
        if (incomingMessage.hasPeerId()) {
            this.peerId = incomingMessage.getPeerId();
        }
        if (incomingMessage.hasAddress()) {
            this.address = incomingMessage.getAddress().toByteArray();
        }
        if (incomingMessage.hasConnectionDiscoveryType()) {
            this.type = ConnectionDiscoveryType.fromId((byte) incomingMessage.getConnectionDiscoveryType().getNumber());
        }
    }
}
