/*
 * A response message with no fields; its remote id is its serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCConfigChangedMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -4339813453382048998L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
