/*
 * A tray message with no payload, marked IJsonTrayMessage; its class alone identifies the request.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class WebLoginKeyTrayRequestMessage extends EmptyMessage implements IJsonTrayMessage {
	private static final long serialVersionUID = 25953713307329191L;

	public WebLoginKeyTrayRequestMessage() {
	}
	
	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
