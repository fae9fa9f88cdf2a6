/*
 * Request with no payload, typed as both a service and a tray message; its remote id is the
 * class's serialization constant.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class GetBackupStatsSummaryMessage extends EmptyMessage implements IServiceMessage, ITrayMessage {
    private static final long serialVersionUID = 5263116091352834021L;

    public GetBackupStatsSummaryMessage() {
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
