/*
 * An empty priority message marked for both the service and the tray. It has no payload and
 * contributes only its own remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.EmptyMessage;

public class ResumeSystemMessage extends EmptyMessage implements IServiceMessage, ITrayMessage, IPriorityMessage {
	
	private static final long serialVersionUID = -5415547528444069925L;

	public long getRemoteId() {
		return serialVersionUID;
	}
}
