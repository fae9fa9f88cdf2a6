/*
 * Message carrying an alert's id as its string value.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;

public class AlertRemoveMessage extends StringMessage implements IServiceMessage {
    static final private long serialVersionUID = -3023259131353128900L;

    public AlertRemoveMessage() {
    }

    public AlertRemoveMessage(String id) {
        super(id);
    }

    @Override
    public long getRemoteId() {
        // The remote id reuses the serialization version constant, so changing one changes the
        // other.
        return serialVersionUID;
    }

    /**
     * Returns the string value passed to the constructor, if one was given.
     */
    public String getId() {
        return getValue();
    }

}
