/*
 * Adds nothing to CPCResponseMessage except a remote id equal to serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCSaveFriendComputersResponseMessage extends CPCResponseMessage
{
    private static final long serialVersionUID = -6311331767574562642L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
