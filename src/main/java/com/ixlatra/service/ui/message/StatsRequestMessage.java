package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

/**
 * Message from tray to request that the Service send a StatsMessage.
 */
public class StatsRequestMessage extends EmptyMessage implements IJsonTrayMessage {
    private static final long serialVersionUID = 6031662065251772394L;

    /**
     * Remote id is the serialVersionUID; changing that constant changes the id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
