package com.renrilin.peer.message;

import com.renrilin.messaging.message.EmptyMessage;

import java.nio.ByteBuffer;

/**
 * Convenience message that carries only a short payload id instead of wrapping the data
 * into a well-formed message of its own.
 */
public class ProxyPayload extends EmptyMessage {

	private static final long serialVersionUID = 4051681850130135945L;
	private short payloadId;

	public ProxyPayload() {
	}

	public ProxyPayload(short payloadId) {
		this.payloadId = payloadId;
	}

	public short getPayloadId() {
		return payloadId;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		payloadId = buf.getShort();
	}

	@Override
	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.putShort(payloadId);
		return buf.array();
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		return "ProxyPayload [payloadId=" + payloadId + "]";
	}

}
