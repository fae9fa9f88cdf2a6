/*
 * Wraps another message together with a target id and a source id so that it can be passed on
 * between peers. toBytes turns the whole object into bytes with Java serialization through
 * Serializer. fromBytes reads those bytes back through FILTER into a separate object, then copies
 * its three fields onto this instance, so a relay message can be reused for each incoming payload.
 */
package com.renrilin.peer.message;

import com.renrilin.io.Serializer;
import com.renrilin.messaging.IMessage;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.UncheckedIOException;

public class PeerRelayMessage extends SuperPeerMessage {

	private static final long serialVersionUID = 7299925946704862302L;
	// A relay message is read with itself and the classes it carries; any other class is refused.
	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
			"com.renrilin.peer.message.PeerRelayMessage;" + CARRIED_CLASSES);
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

	/**
	 * Returns the class's serialization version constant, so every relay message reports the same
	 * remote id.
	 */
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
			// The checked IOException is rethrown unchecked because toBytes declares no
			// exceptions.
			return Serializer.serialize(this);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
	
	@Override
	public void fromBytes(byte[] bytes) {
		try {
			// unserialize builds a new object instead of filling this one. If the stream's root is
			// another class that the filter allows, such as a carried NAT message, the cast throws
			// ClassCastException.
			PeerRelayMessage copy = (PeerRelayMessage)Serializer.unserialize(bytes, FILTER);
			
			message = copy.message;
			targetId = copy.targetId;
			sourceId = copy.sourceId;
			
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		} catch (ClassNotFoundException ex) {
			// A class missing from the classpath is reported as bad input bytes rather than as an
			// I/O failure.
			throw new IllegalArgumentException(ex);
		}
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer("[");
		buffer.append(super.toString());
		buffer.append(", targetId=").append(this.targetId);
		// The source id is left out of the text, so two relays that differ only in sender print
		// the same.
		buffer.append(", ").append(this.message);
		buffer.append("] ");
		return buffer.toString();
	}

}
