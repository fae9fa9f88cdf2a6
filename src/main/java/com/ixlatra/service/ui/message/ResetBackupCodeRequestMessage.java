/*
 * A request with no fields. fromObject is empty because there is nothing to copy, and the class
 * supplies only its remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class ResetBackupCodeRequestMessage extends RequestMessage implements IServiceMessage {

	private static final long serialVersionUID = 330740089269893545L;

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromObject(Object o) {
	}
}
