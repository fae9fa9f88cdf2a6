package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.EmptyMessage;

/**
 * Sent by a client that asks the server to fall back to 128-bit keys; it has no body.
 */
public class SecurityProviderRequest128Message extends EmptyMessage implements IPriorityMessage {
    private static final long serialVersionUID = -4102318651742590419L;

    public SecurityProviderRequest128Message() {
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
