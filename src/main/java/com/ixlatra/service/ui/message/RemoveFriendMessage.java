/*
 * An integer message whose single value is the id of the user to remove. getUserId reads that id
 * back from the integer payload.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.IntegerMessage;

public class RemoveFriendMessage extends IntegerMessage implements IServiceMessage {

	private static final long serialVersionUID = 1837201796666737096L;

	public RemoveFriendMessage() {
	}

	public RemoveFriendMessage(int userId) {
		super(userId);
	}

	public int getUserId() {
		return getValue();
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

}
