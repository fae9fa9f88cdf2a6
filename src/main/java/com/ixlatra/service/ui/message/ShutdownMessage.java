package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.EmptyMessage;

/**
 * Sent from tray to service requesting the service to shutdown.
 */
public class ShutdownMessage extends EmptyMessage implements ITrayMessage, IServiceMessage, IPriorityMessage {
    /**
     * Carries no payload; the remote id is this serialVersionUID, so changing it changes the id.
     */
    private static final long serialVersionUID = 7188441962939627677L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
