/*
 * Wraps a BackupStats object as the payload of an ObjectMessage; getBackupStats casts the payload
 * back and throws ClassCastException if it holds any other type.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;
import com.renrilin.messaging.message.ObjectMessage;

public class SourceBackupStatsMessage extends ObjectMessage implements IServiceMessage {
    private static final long serialVersionUID = -2247927820019920283L;

    public SourceBackupStatsMessage() {
    }

    public SourceBackupStatsMessage(BackupStats backupStats) {
        super(backupStats);
    }

    public BackupStats getBackupStats() {
        return (BackupStats) super.getObject();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
