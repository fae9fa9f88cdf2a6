/*
 * Adds nothing to its superclass except a remote id equal to serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

/**
 * response for CPCSecurityKeyTypeRequestMessage
 */
public class CPCSecurityKeyTypeResponseMessage  extends CPCResponseMessage
{
    private static final long serialVersionUID = -33998416032276325L;

    public long getRemoteId() {
        return serialVersionUID;
    }

}
