/*
 * Carries a log file name, a log timestamp, an optional extract name and an optional ticket.
 * Instances are copied by fromObject or converted to and from protobuf, and null strings and a
 * null ticket are left unset on write. On read, filename and extractName are replaced only when
 * present, so a reused instance keeps their old values. logTimestamp and ticket are always
 * overwritten.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * Copy Client log message
 * 
 */
public class CPCLogCopyDoneMessage extends PeerRequestMessage implements ISecureMessage, ICPCLogCopyMessage, IProtobufSerializable {

	private static final long serialVersionUID = -299693391553431809L;

	private long logTimestamp;
	private String filename;
	private String extractName;
	/**
	 * Boxed so that null can mean no ticket.
	 */
	private Long ticket;

	public CPCLogCopyDoneMessage() {
		super();
	}

	public CPCLogCopyDoneMessage(String filename, long logTimestamp, String extractName, Long ticket) {
		super();
		this.logTimestamp = logTimestamp;
		this.filename = filename;
		this.extractName = extractName;
		this.ticket = ticket;
	}

	@Override
	public void fromObject(Object o) {
		// Copies the four fields by reference from another instance; any other argument type
		// throws ClassCastException.
		CPCLogCopyDoneMessage m = (CPCLogCopyDoneMessage) o;
		logTimestamp = m.logTimestamp;
		filename = m.filename;
		extractName = m.extractName;
		ticket = m.ticket;
	}

	public long getLogTimestamp() {
		return logTimestamp;
	}

	public String getFilename() {
		return filename;
	}

	public String getExtractName() {
		return extractName;
	}

	public Long getTicket() {
		return ticket;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
		buffer.append(", filename=").append(filename);
		buffer.append(", logTimestamp=").append(logTimestamp);
		// Null extractName and ticket are left out of the output, while a null filename prints as
		// null.
		if (extractName != null)
			buffer.append(", extractName=").append(extractName);
		if (ticket != null)
        	buffer.append(", ticket=").append(ticket);
		buffer.append(" ]");

		return buffer.toString();
	}

	public void fromProtobuf(Message message) throws ProtoException {
		// Rejects null or any other protobuf type with a ProtoException before the cast.
		if (message == null || !(message instanceof CommonMessages.CPCLogCopyDoneMessage))
			throw new ProtoException("Could not deserialize " + getClass().getCanonicalName()
					+ " . The incoming protobuf message is invalid.");

		CommonMessages.CPCLogCopyDoneMessage incomingMessage = (CommonMessages.CPCLogCopyDoneMessage) message;

		if (incomingMessage.hasFilename())
			filename = incomingMessage.getFilename();

		if (incomingMessage.hasExtractName())
			extractName = incomingMessage.getExtractName();

		// logTimestamp is always assigned; an absent field yields the protobuf default. An absent
		// ticket becomes null.
		logTimestamp = incomingMessage.getLogTimestamp();

		// For example, a ticket of 42 written by toProtobuf reads back as Long 42, while an unset
		// ticket clears any earlier value to null.
		ticket = incomingMessage.hasTicket() ? Long.valueOf(incomingMessage.getTicket()) : null;
	}

	public Message toProtobuf() {
		// Create a new protobuf object
		CommonMessages.CPCLogCopyDoneMessage.Builder builder = CommonMessages.CPCLogCopyDoneMessage
				.newBuilder();

		// Set the simple fields of the protobuf object
		if (filename != null)
			builder.setFilename(filename);

		if (extractName != null)
			builder.setExtractName(extractName);

		builder.setLogTimestamp(logTimestamp);

		// Null fields are left unset. On read, a missing ticket comes back as null.
		if (ticket != null)
			builder.setTicket(ticket);

		// Just to be safe
		assert (builder.isInitialized());

		return builder.build();
	}

}
