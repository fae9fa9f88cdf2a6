/*
 * Event carrying a BackupUsageStats object for a backup entity, plus a sendToAuthority flag fixed
 * at construction.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.save.BackupUsageStats;

public class BackupUsageStatsEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = -4490146116489542473L;

    private final BackupUsageStats backupUsageStats;

    /**
     * Only the three-argument constructor can set this; the two-argument form leaves it false.
     */
    private final boolean sendToAuthority;

    public BackupUsageStatsEvent(BackupEntity source, BackupUsageStats backupUsageStats) {
        super(source);
        this.backupUsageStats = backupUsageStats;
        this.sendToAuthority = false;
    }

    /**
     * Same as the two-argument form but with the flag chosen by the caller.
     */
    public BackupUsageStatsEvent(BackupEntity source, BackupUsageStats backupUsageStats, boolean sendToAuthority) {
        super(source);
        this.backupUsageStats = backupUsageStats;
        this.sendToAuthority = sendToAuthority;
    }

    public BackupUsageStats getBackupUsageStats() {
        return backupUsageStats;
    }

    public boolean isSendToAuthority() {
        return sendToAuthority;
    }

}
