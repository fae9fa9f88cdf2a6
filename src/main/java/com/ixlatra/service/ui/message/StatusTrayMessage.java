/*
 * Sends a tray status as five tokens. The licensed and upgrading flags go as "true"/"false" text,
 * followed by the base app name, the application name from CPText and the version number from
 * CPVersion.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPVersion;
import com.ixlatra.service.CPText;
import com.renrilin.messaging.message.TokenMessage;

public class StatusTrayMessage extends TokenMessage implements ITrayMessage {
    private static final long serialVersionUID = -8985602035008727761L;

    public StatusTrayMessage() {
    }

    public StatusTrayMessage(boolean licensed, boolean upgrading, String appBaseName) {
        super(new Object[] { new Boolean(licensed).toString(), new Boolean(upgrading).toString(), appBaseName,
        CPText.getAppName(), new Long(CPVersion.getVersion()) });
    }
	
	public long getRemoteId() {
		return serialVersionUID;
	}
	
}
