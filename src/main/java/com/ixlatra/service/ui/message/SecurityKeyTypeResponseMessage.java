/*
 * Response to a security key type request; it adds nothing to the base response except its own
 * remote id.
 */
package com.ixlatra.service.ui.message;

public class SecurityKeyTypeResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = 5796599995224229673L;

    public SecurityKeyTypeResponseMessage() {
        super();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
