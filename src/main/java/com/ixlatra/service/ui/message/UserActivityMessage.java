/*
 * A string message whose text is read as a number into lastActivity when the message is decoded.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;

public class UserActivityMessage extends StringMessage implements IServiceMessage, ITrayMessage {
	private static final long serialVersionUID = -271265374909328637L;

	private long lastActivity;
	
	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	/**
	 * @return the lastActivity
	 */
	public long getLastActivity() {
		return lastActivity;
	}
	
    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        // The parent must decode first so that toLong has text to read. Until fromBytes runs,
        // lastActivity is 0.
        this.lastActivity = toLong();
	}
}
