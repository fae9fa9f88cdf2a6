/*
 * Holds the latest stats of this computer's backup to one destination and reads them with safe
 * defaults. Before any stats arrive, flags read false, counts and sizes read zero, and stats
 * objects read null. setStats goes through the base class, which stores the stats and notifies
 * observers.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodoStats;

/**
 * Stats of this computer backing up to one destination.
 */
public class BackupClientStatsModel extends BackupStatsModel {

    public BackupClientStatsModel(long guid) {
        super(guid);
    }

    @Override
    public BackupClientStats getStats() {
        // The cast holds while stats reach this model only through setStats below. A null value
        // passes through the cast unchanged.
        return (BackupClientStats) super.getStats();
    }

    public void setStats(BackupClientStats stats) {
        setBackupStats(stats);
    }

    public boolean isSelectedForBackup() {
        return getStats() != null && getStats().isSelectedForBackup();
    }

    public FileTodoStats getFileTodoStats(long backupSetId) {
        return getStats() != null ? getStats().getFileTodoStats(backupSetId) : null;
    }

    public long getRemoteManifestSize() {
        return getStats() != null ? getStats().getRemoteManifestSize() : 0;
    }

    public int getNumFilesBackedUp() {
        return getStats() != null ? getStats().getNumFilesBackedUp() : 0;
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return getStats() != null ? getStats().getCacheMaintenanceStats() : null;
    }

    /**
     * Maintenance of the local cache of the archive is running.
     */
    public boolean isMaintainingCache() {
        // Reads the cache maintenance stats, not the archive maintenance stats that the base
        // class's isMaintaining checks.
        ArchiveMaintenanceStats m = getCacheMaintenanceStats();
        return m != null && m.isRunning();
    }
}
