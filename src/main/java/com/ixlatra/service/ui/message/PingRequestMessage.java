/*
 * A request that carries one text message. The no-argument constructor leaves the text null, and
 * fromObject copies it from another PingRequestMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class PingRequestMessage extends RequestMessage implements IServiceMessage {

	private static final long serialVersionUID = -7210137290833988695L;

	private String message;
	
	public PingRequestMessage() {
	}
	
	public PingRequestMessage(String message) {
		this.message = message;
	}
	
	public String getMessage() {
		return this.message;
	}

	@Override
	public void fromObject(Object o) {
		PingRequestMessage msg = (PingRequestMessage) o;
		this.message = msg.message;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
