/*
 * Base for request messages that serialize themselves whole with CompressUtility. Each instance
 * takes a new requestId from UniqueId when constructed. reply copies that id into the response so
 * the response can be matched to this request.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.messaging.MessageException;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueId;

/**
 * Abstract class for any request-response message...
 * 
 * 
 */
public abstract class RequestMessage extends Message implements IRequestMessage {

	private static final long serialVersionUID = 7951828946108840925L;

	/**
	 * Generated per instance. fromBytes and fromProtobuf overwrite it with the sender's id.
	 */
	private long requestId = UniqueId.generateId();

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public void reply(IResponseMessage msg) throws MessageException {
		// Stamped before sending, so the receiving side's session lookup by requestId finds this
		// request's context.
		msg.setRequestId(requestId);
		super.reply(msg);
	}

	public final byte[] toBytes() {
		try {
			return CompressUtility.compressObject(this);
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
		}
	}

	/**
	 * Decodes a complete copy, takes its requestId, then lets the subclass copy the other fields
	 * in fromObject. Bytes of another type fail the cast. Every failure is wrapped in
	 * DebugRuntimeException.
	 */
	public final void fromBytes(byte[] bytes) {
		try {
			Object o = CompressUtility.uncompressObject(bytes);
			RequestMessage msg = (RequestMessage) o;
			requestId = msg.getRequestId();
			fromObject(o);
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
		}
	}

	public abstract void fromObject(Object object);

	/**
	 * Only subclasses implementing IProtobufSerializable are accepted. The id comes from the
	 * argument rather than the protobuf message.
	 */
	public void fromProtobuf(com.google.protobuf.Message message, long requestId) throws ProtoException {
		if (this instanceof IProtobufSerializable) {
			this.requestId = requestId;
			((IProtobufSerializable) this).fromProtobuf(message);
		} else {
			throw new DebugRuntimeException("Not able to create " + LangUtils.getClassShortName(getClass()) + ", from Protobug message.  The class does not implement IProtobufSerializable");
		}
	}

}
