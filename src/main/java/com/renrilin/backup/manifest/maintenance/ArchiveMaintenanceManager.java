package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Holds two queues, one for system jobs and one for user-requested jobs. A source/target pair that
 * is present in the user queue takes precedence over any system scheduling.
 */
public abstract class ArchiveMaintenanceManager {
    static final Logger log = LoggerFactory.getLogger(ArchiveMaintenanceManager.class.getName());

    /**
     * the server's backup manager
     */
    private TargetBackupManager backupManager;

    /**
     * a queue of &quot;background&quot; jobs i.e. system job
     */
    private IArchiveMaintenanceQueue systemQueue;

    /**
     * a queue of jobs enqueued by 'user' actions
     */
    private IArchiveMaintenanceQueue userQueue;

    /**
     * <p>
     * setup
     * </p>
     */
    public abstract void init(TargetBackupManager backupManager);

    /**
     * <p>
     * Stores the backup manager and the queues. Implementations call this from
     * {@link ArchiveMaintenanceManager#init(TargetBackupManager)}.
     * </p>
     */
    protected final void _init(TargetBackupManager backupManager, IArchiveMaintenanceQueue systemQueue, IArchiveMaintenanceQueue userQueue) {
        this.backupManager = backupManager;
        this.systemQueue = systemQueue;
        this.userQueue = userQueue;
    }

    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    public IArchiveMaintenanceQueue getSystemQueue() {
        return systemQueue;
    }

    public IArchiveMaintenanceQueue getUserQueue() {
        return userQueue;
    }

    /**
     * <p>
     * starts this ArchiveMaintenanceManager, if necessary
     * </p>
     */
    public void start() {
        // Passing false means an already started queue is not forced to wake its load worker.
        systemQueue.start(false);
        userQueue.start(false);
    }

    /**
     * <p>
     * stops this ArchiveMaintenanceManager
     * </p>
     */
    public void stop() {
        // Both queues are stopped. Each queue's own stop marks it not started, so running jobs see
        // that at their next control check.
        systemQueue.stop();
        userQueue.stop();
    }

    public void addUserRequestedMaintJob(long sourceGuid, long targetGuid, boolean required) {
        addMaintJob(sourceGuid, targetGuid, true, true, required, null);
    }

    public void addMaintJob(long sourceGuid, long targetGuid, boolean requested, boolean priority, boolean required, DataKeyInfo dataKeyInfo) {
        // we do NOT add job if it's in the userQueue
        if (userQueue.containsJob(sourceGuid, targetGuid)) {
            // we have user override in user queue
            return;
        }

        // A requested or required pair moves to the user queue. Any pending system copy is dropped
        // first so the pair is not queued twice. A pair already running in the system queue is
        // left there and is not queued again.
        if (requested || required) {
            // the job may be pending in the systemQueue
            // so remove it and add it to the user queue
            systemQueue.removePendingJob(sourceGuid, targetGuid);
            if (systemQueue.isRunningJob(sourceGuid, targetGuid)) {
                // already running in system queue
                return;
            }
            // add it to the user queue
            userQueue.addJob(sourceGuid, targetGuid, priority, required, dataKeyInfo);
        } else {
            systemQueue.addJob(sourceGuid, targetGuid, priority, false, dataKeyInfo);
        }
    }

    public void interruptMaintJob(long sourceGuid, long targetGuid) {
        systemQueue.interruptJob(sourceGuid, targetGuid);
        userQueue.interruptJob(sourceGuid, targetGuid);
    }

    public boolean cancelMaintJob(long sourceGuid, long targetGuid) {
        boolean didCancel = false;
        // The || short-circuits. Once the system queue reports a cancel, the user queue is not
        // asked, so at most one queue's job is cancelled.
        didCancel = didCancel || systemQueue.cancelJob(sourceGuid, targetGuid);
        didCancel = didCancel || userQueue.cancelJob(sourceGuid, targetGuid);
        return didCancel;
    }

    public boolean removePendingMaintJob(long sourceGuid, long targetGuid) {
        boolean didCancel = false;
        // The same short-circuit applies here: only the first queue that had the pair pending has
        // it removed.
        didCancel = didCancel || systemQueue.removePendingJob(sourceGuid, targetGuid);
        didCancel = didCancel || userQueue.removePendingJob(sourceGuid, targetGuid);
        return didCancel;
    }

    public void log() {
        log.info("ArchiveMaintenanceManager.systemQueue: ---- ");
        systemQueue.log();

        log.info("ArchiveMaintenanceManager.userQueue: ---- ");
        userQueue.log();

    }

}
