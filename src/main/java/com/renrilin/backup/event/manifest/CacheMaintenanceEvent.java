/*
 * Event for a backup entity that carries the ArchiveMaintenanceStats gathered by a cache
 * maintenance pass.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

public class CacheMaintenanceEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 4482850452273258112L;

    /**
     * Held by reference, so later changes to that stats object show through getStats.
     */
    private final ArchiveMaintenanceStats stats;

    public CacheMaintenanceEvent(BackupEntity source, ArchiveMaintenanceStats stats) {
        super(source);
        this.stats = stats;
    }

    public ArchiveMaintenanceStats getStats() {
        return stats;
    }

}
