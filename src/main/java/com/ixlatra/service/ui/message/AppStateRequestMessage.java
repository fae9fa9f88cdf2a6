/*
 * Empty tray message whose only content is its type, identified by its serialVersionUID as remote
 * id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class AppStateRequestMessage extends EmptyMessage implements IJsonTrayMessage {

    static final private long serialVersionUID = -1450471203479407842L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
