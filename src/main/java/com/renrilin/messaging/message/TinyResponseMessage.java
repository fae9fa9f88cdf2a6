/*
 * A response message that keeps Message's TinySerializer encoding. It looks up its MessageContext
 * in the session by requestId on every call instead of caching it.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.MessageContext;

/**
 * Abstract class for any response message using {@link com.renrilin.io.TinySerializer}...
 * 
 * 
 */
public abstract class TinyResponseMessage extends Message implements IResponseMessage {

	private static final long serialVersionUID = 8231879635129943042L;

	private long requestId;

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	/**
	 * Final, so subclasses cannot replace the TinySerializer encoding.
	 */
	public final byte[] toBytes() {
		return super.toBytes();
	}

	public final void fromBytes(byte[] bytes) {
		super.fromBytes(bytes);
	}

	public Object getContext() {
		// A session must be set, or this throws NullPointerException. The context is not removed,
		// so repeated calls see it until it is removed elsewhere.
		MessageContext ctx = getSession().getMessageContext(requestId);
		return (ctx != null) ? ctx.getContext() : null;
	}

	public IRequestMessage getRequest() {
		MessageContext ctx = getSession().getMessageContext(requestId);
		return (ctx != null) ? ctx.getRequest() : null;
	}
	
}
