/*
 * Base for response messages. requestId is the key the Session uses to look up the MessageContext
 * of the original request. loadMessageContext copies that context's value, request, receiver and
 * proxy target into transient fields. fromBytes decodes the response, loads the context and then
 * removes it from the session. The direct queue calls loadMessageContext again before delivery.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.MessageContext;
import com.renrilin.messaging.Session;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;

/**
 * Abstract class for any request-response message...
 * 
 * 
 */
public abstract class ResponseMessage extends Message implements IResponseMessage {

	private static final long serialVersionUID = 7115002442870644361L;

	/**
	 * Serialized with the response, unlike the context fields below.
	 */
	protected long requestId;
	/**
	 * The transient fields are never serialized. They are filled only from a MessageContext and
	 * stay null when none is found.
	 */
	private transient Object context = null;
	private transient IRequestMessage request = null;
	private transient IMessageReceiver messageReceiver;
	private transient Object messageReceiverProxyTarget;

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public MessageContext loadMessageContext() {
		Session s = getSession();
		// With no session or no stored context, ctx is null and the fields keep their current
		// values.
		MessageContext ctx = (s != null) ? s.getMessageContext(requestId) : null;
		return loadMessageContext(ctx);
	}

	protected MessageContext loadMessageContext(MessageContext ctx) {
		if (ctx != null) {
			context = ctx.getContext();
			request = ctx.getRequest();
			messageReceiver = ctx.getMessageReceiver();
			messageReceiverProxyTarget = ctx.getMessageReceiverProxyTarget();
		}
		return ctx;
	}

	public Object getContext() {
		return context;
	}

	public IRequestMessage getRequest() {
		return request;
	}

	public IMessageReceiver getMessageReceiver() {
		return messageReceiver;
	}

	public Object getMessageReceiverProxyTarget() {
		return messageReceiverProxyTarget;
	}

	public byte[] toBytes() {
		try {
			return CompressUtility.compressObject(this);
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
		}
	}

	/**
	 * requestId must be set before loadMessageContext, because the lookup uses it. A non-null ctx
	 * implies a session, since loadMessageContext returns null without one, so the removal that
	 * follows cannot hit a null session.
	 */
	public void fromBytes(byte[] bytes) {
		try {
			Object o = CompressUtility.uncompressObject(bytes);
			IResponseMessage msg = (IResponseMessage) o;
			requestId = msg.getRequestId();
			fromObject(o);

			// Remove context lazily...
			MessageContext ctx = loadMessageContext();
			if (ctx != null) {
				getSession().removeMessageContext(requestId);
			}

		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
		}
	}

	public abstract void fromObject(Object object);

	/**
	 * Uses the context passed in and does not remove anything from the session. Only subclasses
	 * implementing IProtobufSerializable are accepted.
	 */
	public void fromProtobuf(com.google.protobuf.Message message, long requestId, MessageContext ctx) throws ProtoException {
		if (this instanceof IProtobufSerializable) {
			this.requestId = requestId;
			loadMessageContext(ctx);
			((IProtobufSerializable) this).fromProtobuf(message);
		} else {
			throw new DebugRuntimeException("Not able to create " + LangUtils.getClassShortName(getClass()) + ", from Protobug message.  The class does not implement IProtobufSerializable");
		}
	}

}
