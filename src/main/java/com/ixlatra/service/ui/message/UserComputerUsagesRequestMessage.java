/*
 * A request with no payload; fromObject is empty because there are no fields to copy.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class UserComputerUsagesRequestMessage extends RequestMessage implements IServiceMessage {
	private static final long serialVersionUID = 7028342916769966380L;

	public UserComputerUsagesRequestMessage() {
	}

	@Override
	public void fromObject(Object o) {
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
}
