/*
 * Wraps a RestoreStats object as the payload of an ObjectMessage. getRestoreStats casts the stored
 * object back, so a payload of any other type throws ClassCastException there.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.messaging.message.ObjectMessage;

public class RestoreStatsMessage extends ObjectMessage implements IServiceMessage {

	private static final long serialVersionUID = -4114037447115641241L;

	public RestoreStatsMessage() {
	}

	public RestoreStatsMessage(RestoreStats bs) {
		super(bs);
	}

	public RestoreStats getRestoreStats() {
		return (RestoreStats) super.getObject();
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

}
