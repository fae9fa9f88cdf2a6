/*
 * Message with no payload, typed as a service, tray and connect-check message at once; its remote
 * id is its serialization constant.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class ExitingMessage extends EmptyMessage implements IServiceMessage, ITrayMessage, IUIConnectCheckMessage {
    private static final long serialVersionUID = 7091163962399297442L;

    public long getRemoteId() {
        return serialVersionUID;
    }

}
