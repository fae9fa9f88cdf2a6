/*
 * Lets a maintenance queue look up archives, mark user requests, run jobs and report each job's
 * outcome back to the backup manager. The outcome is completed, skipped with the last maintenance
 * time, or rejected, which returns a long to the queue.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.TargetBackupManager;

/**
 * What a maintenance queue needs of the backup manager it serves.
 */
public interface IMaintQueueResource {

    public TargetBackupManager getBackupManager();

    public int getNumberOfJobWorkers();

    public BackupServer getBackupServer(long sourceGuid, long targetGuid);

    public boolean setUserRequested(boolean userQueue, long sourceGuid, long targetGuid, boolean userRequested, boolean priority,
            boolean required);

    public boolean runJob(ArchiveMaintenanceJob amj);

    public void completedMaintenanceJob(BackupServer entity);

    public void skippedMaintenanceJob(BackupServer entity, long lastMaintenanceTimestamp);

    public long rejectedMaintenanceJob(BackupServer entity);
}
