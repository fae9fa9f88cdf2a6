/*
 * Response message with no fields of its own; its remote id is its serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;

public class CPCChangePasswordResponseMessage extends CPCResponseMessage implements ISecureMessage {

    private static final long serialVersionUID = -750734462973398233L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
