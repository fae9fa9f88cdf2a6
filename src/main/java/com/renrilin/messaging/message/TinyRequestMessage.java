/*
 * A request message that keeps Message's TinySerializer encoding. It gets a new requestId at
 * construction and copies it into every reply.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.MessageException;
import com.renrilin.utils.UniqueId;

/**
 * Abstract class for any request-response message using {@link com.renrilin.io.TinySerializer}...
 * 
 * 
 */
public abstract class TinyRequestMessage extends Message implements IRequestMessage {

	private static final long serialVersionUID = 985581052545436231L;

	private long requestId = UniqueId.generateId();

	public void reply(IResponseMessage msg) throws MessageException {
		// Set before sending so the response can be matched back to this request.
		msg.setRequestId(requestId);
		super.reply(msg);
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

}
