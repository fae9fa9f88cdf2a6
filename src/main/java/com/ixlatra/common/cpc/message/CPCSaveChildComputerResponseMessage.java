/*
 * Adds nothing to CPCResponseMessage except a remote id equal to serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCSaveChildComputerResponseMessage extends CPCResponseMessage
{
    private static final long serialVersionUID = 2789065124364359995L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
