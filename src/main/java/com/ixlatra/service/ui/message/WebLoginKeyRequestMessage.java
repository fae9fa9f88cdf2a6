/*
 * A request with no payload. fromObject is empty because there is nothing to copy, and getRemoteId
 * returns the serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class WebLoginKeyRequestMessage extends RequestMessage implements IServiceMessage {
	private static final long serialVersionUID = 2532093759509765252L;

	public WebLoginKeyRequestMessage() {
	}

	@Override
	public void fromObject(Object o) {
	}
	
	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
