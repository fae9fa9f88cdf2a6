/*
 * Wraps one BackupStats object as the message payload and casts it back on read, so getBackupStats
 * throws ClassCastException if the payload holds another type.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;
import com.renrilin.messaging.message.ObjectMessage;

public class BackupStatsMessage extends ObjectMessage implements IServiceMessage {

    private static final long serialVersionUID = -2741557697774024931L;

    public BackupStatsMessage() {
    }

    public BackupStatsMessage(final BackupStats backupStats) {
        super(backupStats);
    }

    public BackupStats getBackupStats() {
        return (BackupStats) super.getObject();
    }

    @Override
    public long getRemoteId() {
        return -2741557697774024931L;
    }

}
