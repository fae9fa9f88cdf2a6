package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

/**
 * The server sends this message to the Client when the Logged In state changes.
 */
public class LoggedInMessage extends EmptyMessage implements IServiceMessage {
    /**
     * Carries no payload, so the receiver learns only that the logged-in state changed.
     */
    private static final long serialVersionUID = -6860925397022423331L;

    public LoggedInMessage() {
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
