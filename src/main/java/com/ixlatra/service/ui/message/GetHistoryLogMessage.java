/*
 * Service message with no payload; its only behavior is reporting its serialization constant as
 * the remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class GetHistoryLogMessage extends EmptyMessage implements IServiceMessage {
    private static final long serialVersionUID = -2236580086698042555L;

    public GetHistoryLogMessage() {
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
