/*
 * Packs a source GUID, a four-byte address and a port into a fixed 16-byte big-endian record and
 * reads it back. toBytes and fromBytes must keep the same field order.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

public class CPCInviteMessage extends PeerMessage implements ICPCSourceMessage, ISecureMessage {

	private static final long serialVersionUID = 1413490283152210177L;

	/**
	 * 8 + 4 + 4 = 16 bytes: the GUID sits at offsets 0–7, the address at 8–11 and the port at
	 * 12–15.
	 */
	private static final int MSG_LEN = // 
	8 + // sourceGuid
			4 + // address
			4; // (int) port

	private long sourceGuid;
	private byte[] address;
	private int port;

	public CPCInviteMessage() {
		super();
	}

	public CPCInviteMessage(long sourceGuid, byte[] address, int port) {
		super();
		this.sourceGuid = sourceGuid;
		this.address = address;
		this.port = port;
	}

	public long getSourceGuid() {
		return sourceGuid;
	}
	
	public byte[] getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		// Input shorter than 16 bytes throws BufferUnderflowException; any extra bytes are
		// ignored.
		ByteBuffer b = ByteBuffer.wrap(bytes);
		sourceGuid = b.getLong();
		address = new byte[4];
		b.get(address);
		port = b.getInt();
	}

	@Override
	public byte[] toBytes() {
		ByteBuffer b = ByteBuffer.allocate(MSG_LEN);
		b.putLong(sourceGuid);
		// address must be exactly four bytes. A longer array overflows the buffer, and a shorter
		// one shifts the port toward the front.
		b.put(address);
		b.putInt(port);
		return b.array();
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
