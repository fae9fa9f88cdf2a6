/*
 * Backup message variant that only fixes its remote id, which returns the same number as its
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class BackupStartedMessage extends BackupMessage {

    private static final long serialVersionUID = -6301681972296750309L;

    public BackupStartedMessage() {
    }

    public BackupStartedMessage(final long sourceId, final long targetId, final boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    @Override
    public long getRemoteId() {
        return -6301681972296750309L;
    }
}
