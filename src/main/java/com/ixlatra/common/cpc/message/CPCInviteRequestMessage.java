/*
 * Encodes a target GUID and a port as a 12-byte big-endian record, with the GUID at bytes 0–7 and
 * the port at 8–11, and decodes it in the same order.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

public class CPCInviteRequestMessage extends PeerMessage implements ICPCMessage, ISecureMessage {

	private static final long serialVersionUID = 7485006959805720588L;

	/**
	 * Must equal the bytes toBytes writes, or putInt overflows the buffer.
	 */
	private static final int MSG_LEN = // 
	8 + // targetGuid
			4; // (int) port

	private long targetGuid;
	private int port;

	public CPCInviteRequestMessage() {
		super();
	}

	public CPCInviteRequestMessage(long targetGuid, int port) {
		super();
		this.targetGuid = targetGuid;
		this.port = port;
	}

	public long getTargetGuid() {
		return targetGuid;
	}

	public int getPort() {
		return port;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		// Fewer than 12 bytes throws BufferUnderflowException; bytes past the twelfth are ignored.
		ByteBuffer b = ByteBuffer.wrap(bytes);
		targetGuid = b.getLong();
		port = b.getInt();
	}

	@Override
	public byte[] toBytes() {
		ByteBuffer b = ByteBuffer.allocate(MSG_LEN);
		b.putLong(targetGuid);
		b.putInt(port);
		return b.array();
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
