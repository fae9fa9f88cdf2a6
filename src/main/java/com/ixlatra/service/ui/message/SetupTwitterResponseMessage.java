/*
 * Response to a Twitter setup request; it adds nothing to the base response except its own remote
 * id.
 */
package com.ixlatra.service.ui.message;

public class SetupTwitterResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = -3226326861134262275L;

    public SetupTwitterResponseMessage() {
        super();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
