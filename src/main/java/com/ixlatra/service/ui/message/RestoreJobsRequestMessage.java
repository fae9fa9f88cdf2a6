/*
 * An empty message asking for restore jobs. It adds nothing to EmptyMessage but its own remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class RestoreJobsRequestMessage extends EmptyMessage implements IServiceMessage {

	private static final long serialVersionUID = 8406237310281063578L;

	public long getRemoteId() {
		return serialVersionUID;
	}

}
