/*
 * A message with no payload whose type alone carries the request; getRemoteId reuses its
 * serialVersionUID as the identifier.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class StopServiceMessage extends EmptyMessage implements IServiceMessage {
	private static final long serialVersionUID = -4552472953833058897L;

    public StopServiceMessage() {
    }
	
	public long getRemoteId() {
		return serialVersionUID;
	}

}
