package com.ixlatra.common.net;

import com.renrilin.messaging.message.Message;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.CommonMessages;

import java.nio.ByteBuffer;

/**
 * Sent from a peer to alert the server that it wants to be included in the connectivity
 * tests for the specified testId and also provides the port on which the peer is listening
 * for connection (requests) from the server. It also specifies the request type to be
 * made by the server during the discovery options.
 */
public class ConnectionDiscoveryAdvertiseMessage extends Message implements IConnectionDiscoveryMessage, IProtobufSerializable {

	private static final long serialVersionUID = 5306045035026505433L;

	/**
	 * The length is (64 + 32 + 8) / 8 = 13 bytes: testId, externalPort, then the one-byte type id.
	 */
	private static final int MSG_LEN = (Long.SIZE + Integer.SIZE + Byte.SIZE) / Byte.SIZE;

	private long testId;
	private int externalPort;
	private ConnectionDiscoveryType type;

	public ConnectionDiscoveryAdvertiseMessage() {
		super();
	}

	public ConnectionDiscoveryAdvertiseMessage(long testId, int externalPort, ConnectionDiscoveryType type) {
		super();
		this.testId = testId;
		this.externalPort = externalPort;
		this.type = type;
	}

	public long getTestId() {
		return testId;
	}

	public int getExternalPort() {
		return externalPort;
	}

	@Override
	public ConnectionDiscoveryType getType() {
		return type;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		// since this is all same length no need to have sub message
		// divisions
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		// The read order must match toBytes. Fewer than 13 bytes throws BufferUnderflowException,
		// and any trailing bytes are ignored.
		testId = buf.getLong();
		externalPort = buf.getInt();
		type = ConnectionDiscoveryType.fromId(buf.get());
	}

	@Override
	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);
		buf.putLong(testId);
		buf.putInt(externalPort);
		// A null type throws here, whereas toProtobuf simply leaves the field unset.
		buf.put(type.id());
		return buf.array();
	}

	@Override
	public long getRemoteId() {
		// The remote id is the serialVersionUID, so changing that constant changes what
		// getRemoteId reports.
		return serialVersionUID;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", testId = ").append(this.testId);
		buffer.append(", externalPort = ").append(this.externalPort);
		buffer.append(", type = ").append(this.type);
		buffer.append("]");
		return buffer.toString();
	}

	@Override
	public com.google.protobuf.Message toProtobuf() {
		CommonMessages.ConnectionDiscoveryAdvertiseMessage.Builder builder = CommonMessages.ConnectionDiscoveryAdvertiseMessage.newBuilder();

		builder.setTestId(this.testId);
		builder.setExternalPort(this.externalPort);

		if (this.type != null) {
			// Types are matched by numeric id, so ConnectionDiscoveryType ids must equal the proto
			// enum numbers. fromProtobuf converts back the same way.
			builder.setConnectionDiscoveryType(CommonMessages.ConnectionDiscoveryType.valueOf(this.type.id()));
		}

		assert builder.isInitialized();

		return builder.build();
	}

	@Override
	public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
		if ((message != null) && (message instanceof CommonMessages.ConnectionDiscoveryAdvertiseMessage)) {
			final CommonMessages.ConnectionDiscoveryAdvertiseMessage incomingMessage = (CommonMessages.ConnectionDiscoveryAdvertiseMessage) message;

			// Fields missing from the message keep their current values (0 or null on a new
			// instance).
			if (incomingMessage.hasTestId()) {
				this.testId = incomingMessage.getTestId();
			}

			if (incomingMessage.hasExternalPort()) {
				this.externalPort = incomingMessage.getExternalPort();
			}

			if (incomingMessage.hasConnectionDiscoveryType()) {
				// The proto number is narrowed to a byte, the same width toBytes writes.
				this.type = ConnectionDiscoveryType.fromId((byte) incomingMessage.getConnectionDiscoveryType().getNumber());
			}
		} else {
			throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
					+ ". The incoming protobuf message is invalid.");
		}
	}
}
