/*
 * Adds nothing to CPCResponseMessage except a remote id equal to serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCSetupTwitterResponseMessage extends CPCResponseMessage
{
    private static final long serialVersionUID = -923876090957172205L;

    public long getRemoteId() {
        return serialVersionUID;
    }

}
