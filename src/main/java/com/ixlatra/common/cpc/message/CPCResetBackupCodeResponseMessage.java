/*
 * Response with no payload; only its remote id, equal to its serial UID, distinguishes it.
 */
package com.ixlatra.common.cpc.message;

public class CPCResetBackupCodeResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -7047958691617266775L;

    @Override
    public long getRemoteId() {

        return serialVersionUID;
    }
}
