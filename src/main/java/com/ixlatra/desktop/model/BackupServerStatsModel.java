package com.ixlatra.desktop.model;

import com.renrilin.backup.save.BackupServerStats;

/**
 * Stats of one computer backing up to this one.
 */
public class BackupServerStatsModel extends BackupStatsModel {

    public BackupServerStatsModel(long guid) {
        super(guid);
    }

    @Override
    public BackupServerStats getStats() {
        return (BackupServerStats) super.getStats();
    }

    public void setStats(BackupServerStats stats) {
        setBackupStats(stats);
    }
}
