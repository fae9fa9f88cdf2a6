/*
 * The response counterpart of the ping request, holding one text message. fromObject first copies
 * the shared response fields through the superclass and then copies the text.
 */
package com.ixlatra.service.ui.message;

public class PingResponseMessage  extends AbstractServiceResponseMessage {

	private static final long serialVersionUID = -746787877058149057L;

	private String message;
	
	public PingResponseMessage() {
	}
	
	public PingResponseMessage(String message) {
		this.message = message;
	}
	
	public String getMessage() {
		return this.message;
	}

	@Override
	public void fromObject(Object o) {
		super.fromObject(o);
		PingResponseMessage msg = (PingResponseMessage) o;
		this.message = msg.message;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
