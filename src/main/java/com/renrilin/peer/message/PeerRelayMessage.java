package com.renrilin.peer.message;

import com.renrilin.io.Serializer;
import com.renrilin.messaging.IMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;

public class PeerRelayMessage extends SuperPeerMessage {

	private static final long serialVersionUID = 7299925946704862302L;
	// The classes a relay message is read with: itself and the peer messages a SuperPeer relays (NAT
	// invite, callback and swap, peer found) with their fields. Any other class is refused.
	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
			"com.renrilin.peer.message.PeerRelayMessage;com.renrilin.peer.message.SuperPeerMessage;com.renrilin.peer.message.PeerMessage;"
			+ "com.renrilin.messaging.message.Message;com.renrilin.messaging.message.EmptyMessage;com.renrilin.peer.message.NATMessage;"
			+ "com.renrilin.peer.message.NATInviteMessage;com.renrilin.peer.message.NATCallbackMessage;com.renrilin.peer.message.NATSwapMessage;"
			+ "com.renrilin.peer.message.PeerLocationMessage2;com.renrilin.peer.message.PeerFoundMessage;"
			+ "com.renrilin.peer.PeerLocation;com.renrilin.messaging.Location;java.util.Date;!*");
	private long targetId;
	private long sourceId;

	private IMessage message;

	public PeerRelayMessage() {
	}

	public PeerRelayMessage(long targetId, long sourceId, IMessage message) {
		this.targetId = targetId;
		this.sourceId = sourceId;
		this.message = message;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	public final long getTargetId() {
		return targetId;
	}

	public final long getSourceId() {
		return sourceId;
	}

	public final IMessage getMessage() {
		return message;
	}

	public final void setMessage(IMessage message) {
		this.message = message;
	}
	
	@Override
	public byte[] toBytes() {
		try {
			return Serializer.serialize(this);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
	
	@Override
	public void fromBytes(byte[] bytes) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			in.setObjectInputFilter(FILTER);
			PeerRelayMessage copy = (PeerRelayMessage)in.readObject();
			
			message = copy.message;
			targetId = copy.targetId;
			sourceId = copy.sourceId;
			
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		} catch (ClassNotFoundException ex) {
			throw new IllegalArgumentException(ex);
		}
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer("[");
		buffer.append(super.toString());
		buffer.append(", targetId=").append(this.targetId);
		buffer.append(", ").append(this.message);
		buffer.append("] ");
		return buffer.toString();
	}

}
