/*
 * Request message with no fields: fromObject has nothing to copy, and its remote id is its
 * serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCUserComputerUsagesRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -6426840641588726325L;

    public CPCUserComputerUsagesRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
