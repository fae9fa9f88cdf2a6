/*
 * Backup message variant that only fixes its remote id, which returns the same number as its
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class BackupStoppedMessage extends BackupMessage {

    private static final long serialVersionUID = 3717422843294518247L;

    public BackupStoppedMessage() {
    }

    public BackupStoppedMessage(final long sourceId, final long targetId, final boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    @Override
    public long getRemoteId() {
        return 3717422843294518247L;
    }
}
