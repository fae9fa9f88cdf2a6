/*
 * Tells the tray which popup to show, encoded as a string.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.message.StringMessage;

public class TrayPopupMessage extends StringMessage implements IMessage, ITrayMessage {
    private static final long serialVersionUID = -3519783408294551006L;

    public enum Popup {
        STILL_RUNNING
    }

	public TrayPopupMessage(Popup popup) {
		// The popup is encoded as its ordinal in decimal, so STILL_RUNNING becomes "0". Reordering
		// the constants changes the encoded value.
		super(new Integer(popup.ordinal()).toString());
	}
	
	public long getRemoteId() {
		return serialVersionUID;
	}
	
}
