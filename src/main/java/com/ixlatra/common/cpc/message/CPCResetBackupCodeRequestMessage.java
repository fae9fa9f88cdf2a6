/*
 * Request with no payload whose remote id is its serial UID.
 */
package com.ixlatra.common.cpc.message;

public class CPCResetBackupCodeRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -6615436803729214374L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Copies nothing, not even superclass state, since super.fromObject is not called.
     */
    @Override
    public void fromObject(Object o) {
    }
}
