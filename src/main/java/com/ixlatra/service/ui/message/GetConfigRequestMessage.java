/*
 * Minimal request message with no payload of its own; its remote id is the class's serialization
 * constant.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.TinyRequestMessage;

public class GetConfigRequestMessage extends TinyRequestMessage implements IServiceMessage {
    private static final long serialVersionUID = -2569630565402832352L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
