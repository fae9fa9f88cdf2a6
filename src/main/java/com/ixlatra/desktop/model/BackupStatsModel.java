/*
 * Keeps one computer's id and its latest backup stats. While no stats are set, reads return
 * defaults: zero for sizes and timestamps, null for maintenance stats and false for the
 * maintenance flags. Subclasses store stats through setBackupStats, which replaces them and then
 * notifies every observer.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupStats;

/**
 * The latest backup stats of one computer, in one direction (see BackupClientStatsModel and
 * BackupServerStatsModel). Setting new stats notifies the observers.
 */
public abstract class BackupStatsModel extends Model {

    private final long guid;
    private BackupStats stats;

    public BackupStatsModel(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    public BackupStats getStats() {
        return stats;
    }

    protected void setBackupStats(BackupStats stats) {
        // The stats are assigned before notifyUpdate, so observers that read back see the new
        // stats. A null argument makes the model empty again.
        this.stats = stats;
        notifyUpdate();
    }

    public boolean isEmpty() {
        return stats == null;
    }

    public long getManifestSize() {
        return stats != null ? stats.getManifestSize() : 0;
    }

    public long getLastBackupTimestamp() {
        return stats != null ? stats.getLastBackupTimestamp() : 0;
    }

    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return stats != null ? stats.getArchiveMaintenanceStats() : null;
    }

    /**
     * Archive maintenance is running now.
     */
    public boolean isMaintaining() {
        ArchiveMaintenanceStats m = getArchiveMaintenanceStats();
        return m != null && m.isRunning();
    }

    /**
     * Archive maintenance waits in the queue.
     */
    public boolean isQueueued() {
        ArchiveMaintenanceStats m = getArchiveMaintenanceStats();
        // Calling equals on the enum constant lets a null reduce state count as not queued.
        return m != null && BackupArchiveProperties.ReduceState.QUEUED.equals(m.getReduceState());
    }
}
