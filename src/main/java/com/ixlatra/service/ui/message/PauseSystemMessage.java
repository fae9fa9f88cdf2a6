/*
 * A pause request for the whole system whose payload is a string holding the number of minutes.
 * The constructor stores the minutes both in the field and as the text of the string payload, for
 * example "30" for 30.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.StringMessage;

public class PauseSystemMessage extends StringMessage implements IServiceMessage, ITrayMessage, IPriorityMessage {

	private static final long serialVersionUID = -2283468843794242789L;

	// minutes == 0 -> STOP pause
	public static final int STOP = 0;

	private int minutes;

	public PauseSystemMessage() {
	}

	public PauseSystemMessage(int minutes) {
		super("" + minutes);
		this.minutes = minutes;
	}

	public int getMinutes() {
		return minutes;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		super.fromBytes(bytes);
		// Rebuilds minutes from the string payload after the superclass has read the bytes, so a
		// message built with 30 reports 30 again here.
		minutes = toInt();
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
