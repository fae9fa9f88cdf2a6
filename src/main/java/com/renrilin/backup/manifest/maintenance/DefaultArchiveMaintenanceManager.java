/*
 * Creates the two maintenance queues for a backup manager and hands them to the base class through
 * _init. Both queues share one resource and draw on the same throttler. They differ in their
 * boolean flag and in their Loader. The user queue's loader picks archives whose properties carry
 * a user request. The system queue's loader picks archives whose last maintenance is at least one
 * interval old.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.exception.DebugException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The maintenance manager of a backup manager: a system queue that takes on the archives whose
 * maintenance is due, and a user queue for the archives maintenance was asked for (kept in their
 * properties, so the request outlives a restart).
 */
public class DefaultArchiveMaintenanceManager extends ArchiveMaintenanceManager {

    @Override
    public void init(TargetBackupManager backupManager) {
        MaintQueueResource resource = new MaintQueueResource(backupManager);
        // Both queues are given the same MaintQueueResource instance.
        IArchiveMaintenanceQueue systemQueue = new ArchiveMaintenanceQueue("System", this, false, resource,
                backupManager.getThrottler().getInstance(), new Loader(backupManager, false));
        IArchiveMaintenanceQueue userQueue = new ArchiveMaintenanceQueue("User", this, true, resource,
                backupManager.getThrottler().getInstance(), new Loader(backupManager, true));
        _init(backupManager, systemQueue, userQueue);
    }

    private static final class Loader implements IMaintJobLoader {
        private final TargetBackupManager backupManager;
        private final boolean userQueue;

        Loader(TargetBackupManager backupManager, boolean userQueue) {
            this.backupManager = backupManager;
            this.userQueue = userQueue;
        }

        public List<MaintQueueJob> getMaintJobs() {
            List<MaintQueueJob> jobs = new ArrayList<MaintQueueJob>();
            long now = System.currentTimeMillis();
            long interval = backupManager.getConfig().maintenanceInterval.getValue();
            for (BackupServer source : backupManager.getBackupServers()) {
                try {
                    BackupServerProperties props = source.getManifestMgr().getServerProperties();
                    if (userQueue) {
                        if (props.isUserRequested()) {
                            MaintQueueJob job = new MaintQueueJob(source.getSourceId(), source.getTargetId());
                            // Required requests get REQUIRED_DATE, the epoch date the queue
                            // interface reserves for required jobs; other requests are dated with
                            // the load time.
                            job.setUserRequestedDate(props.isMaintenanceRequired() ? IArchiveMaintenanceQueue.REQUIRED_DATE : new Date(now));
                            jobs.add(job);
                        }
                    } else if (now - props.getLastMaintenanceTimestamp() >= interval) {
                        jobs.add(new MaintQueueJob(source.getSourceId(), source.getTargetId()));
                    }
                } catch (Exception e) {
                    // A failure for one archive is logged and skipped, so the remaining archives
                    // still load.
                    DebugException d = new DebugException("Exception loading maintenance job for " + source + ", " + e, e);
                    ArchiveMaintenanceManager.log.warn(d.getMessage(), d);
                }
            }
            return jobs;
        }
    }
}
