/*
 * String message whose text carries an include-events flag as "true" or "false", mirrored in a
 * boolean field that fromBytes restores.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.StringMessage;

import java.io.Serializable;

public class GetComputersMessage extends StringMessage implements IServiceMessage, IPriorityMessage, ITrayMessage, Serializable {
    private static final long serialVersionUID = -8113989779647122304L;

    private boolean includeEvents = false;

    public GetComputersMessage() {
    }

    public GetComputersMessage(boolean includeEvents) {
        super(new Boolean(includeEvents).toString());
        this.includeEvents = includeEvents;
    }

    public boolean isIncludeEvents() {
        return includeEvents;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        // Boolean.valueOf yields true only for text equal to "true", ignoring case, so empty or
        // missing text leaves the flag false.
        includeEvents = Boolean.valueOf(getValue());
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
