/*
 * Reports a completed backup, passing the source id, target id and isTarget flag unchanged to
 * BackupMessage.
 */
package com.ixlatra.service.ui.message;

public class BackupCompletedMessage extends BackupMessage {

    static final private long serialVersionUID = -5189388664046932985L;

    public BackupCompletedMessage() {
    }

    public BackupCompletedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
