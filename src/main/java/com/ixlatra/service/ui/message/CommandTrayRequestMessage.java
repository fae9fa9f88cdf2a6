/*
 * Sends one command as the string value of a JSON tray message. The text is handed to
 * StringMessage unchanged.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;

public class CommandTrayRequestMessage extends StringMessage implements IJsonTrayMessage {

    private static final long serialVersionUID = -7835118880662321396L;

    public CommandTrayRequestMessage() {
        super();
    }

    public CommandTrayRequestMessage(final String cmd) {
        super(cmd);
    }

    @Override
    public long getRemoteId() {
        return -7835118880662321396L;
    }

}
