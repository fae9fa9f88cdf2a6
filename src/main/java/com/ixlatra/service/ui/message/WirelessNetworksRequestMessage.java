/*
 * Request message with no payload: its serialization id serves as its remote id, and fromObject
 * reads nothing from the given object.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class WirelessNetworksRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = -6481531169381878089L;

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object object) {

    }
}
