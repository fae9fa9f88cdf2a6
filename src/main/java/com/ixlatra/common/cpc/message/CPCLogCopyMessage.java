/*
 * Carries a log file name, a log timestamp, a byte payload and an int limit. Instances are copied
 * by fromObject or converted to and from protobuf. toProtobuf always writes the timestamp and
 * limit, and writes the name and payload only when they are non-null. fromProtobuf always reads
 * the timestamp and limit, taking the protobuf default when they are absent. It replaces the name
 * and payload only when they are present.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

/**
 * Copy Client log message
 * 
 */
public class CPCLogCopyMessage extends PeerRequestMessage implements ISecureMessage, ICPCLogCopyMessage, IProtobufSerializable {

	private static final long serialVersionUID = 8400390713008225061L;

	private String filename;
	private long logTimestamp;
	/**
	 * Held by reference: the constructor, getData and fromObject share the caller's array, while
	 * protobuf conversion copies the bytes in both directions.
	 */
	private byte[] data;
	private int limit;

	public CPCLogCopyMessage() {
		super();
	}

	public CPCLogCopyMessage(String filename, long logTimestamp, byte[] data, int limit) {
		super();
		this.filename = filename;
		this.logTimestamp = logTimestamp;
		this.data = data;
		this.limit = limit;
	}

	@Override
	public void fromObject(Object o) {
		CPCLogCopyMessage m = (CPCLogCopyMessage) o;
		filename = m.filename;
		logTimestamp = m.logTimestamp;
		data = m.data;
		limit = m.limit;
	}

	public String getFilename() {
		return filename;
	}

	public long getLogTimestamp() {
		return logTimestamp;
	}

	public byte[] getData() {
		return data;
	}

	public int getLimit() {
		return limit;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof CommonMessages.CPCLogCopyMessage))
			throw new ProtoException("Could not deserialize " + getClass().getCanonicalName()
					+ " . The incoming protobuf message is invalid.");

		CommonMessages.CPCLogCopyMessage incomingMessage = (CommonMessages.CPCLogCopyMessage) message;

		// A missing filename keeps the current value, which is null on a fresh instance.
		if (incomingMessage.hasFilename())
			filename = incomingMessage.getFilename();
		
		logTimestamp = incomingMessage.getLogTimestamp();
		limit = incomingMessage.getLimit();

		// A missing payload leaves data unchanged rather than clearing it.
		if (incomingMessage.hasPayload())
			data = incomingMessage.getPayload().toByteArray();
	}

	public Message toProtobuf() {
		// Create a new protobuf object
		CommonMessages.CPCLogCopyMessage.Builder builder = CommonMessages.CPCLogCopyMessage
				.newBuilder();

		// Set the simple fields of the protobuf object
		if (filename != null)
			builder.setFilename(filename);

		builder.setLogTimestamp(logTimestamp);
		builder.setLimit(limit);

		// A null array sends no payload, so a fresh instance that reads it back also has null
		// data.
		if (data != null)
			builder.setPayload(ByteString.copyFrom(data));

		// Just to be safe
		assert (builder.isInitialized());

		return builder.build();
	}

}
