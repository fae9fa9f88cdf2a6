package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service for its alerts; answered with an AlertListMessage and an AlertCountMessage.
 */
public class AlertRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 7410316453963580147L;

    public AlertRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
