/*
 * Runs archive maintenance jobs for one queue, either the user queue or the system queue, using a
 * single load worker and a pool of job workers that share one pending queue. After a startup
 * delay, the load worker asks the loader for more jobs on each cycle, but only once the pending
 * queue has drained, and passes every job to the manager's addMaintJob, which decides which queue
 * it lands in. Job workers handle jobs from the pending queue: they ask the run rules whether to
 * run, run the job through the resource under a cancellable, throttled control, and record
 * finished jobs in a completed list stamped with a unique time. Jobs cannot run until start is
 * called, and stop closes the pending queue and flags every job worker.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.UniqueTimestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * A generic queue of items and a set of queue workers.
 * </p>
 */
public class ArchiveMaintenanceQueue implements IArchiveMaintenanceQueue {
    static final Logger log = LoggerFactory.getLogger(ArchiveMaintenanceQueue.class.getName());

    /**
     * the name of this queue
     */
    private final String name;

    /**
     * is this a user queue?
     */
    private final boolean userQueue;

    /**
     * the resource
     */
    private final IMaintQueueResource resource;

    /**
     * the load worker
     */
    private final MaintLoadWorker loadWorker;

    /**
     * list of job workers
     */
    private final List<MaintJobWorker> jobWorkers = new ArrayList<MaintJobWorker>(5);

    /**
     * list of pending
     */
    private Queue<MaintQueueJob> pending = new Queue<MaintQueueJob>();

    /**
     * list of completed jobs
     */
    private List<MaintQueueJob> completedJobs = new ArrayList<MaintQueueJob>();

    /**
     * the throttle
     */
    private final ThrottlerManager.ThrottlerInstance throttlerInstance;

    /**
     * is it started?
     */
    private volatile boolean started;

    /**
     * timestamp generator
     */
    private static final UniqueTimestamp ut = new UniqueTimestamp();

    /**
     * <p>
     * Creates a new instance.
     * </p>
     * 
     * @param name
     * @param mgr
     * @param userQueue
     * @param resource
     * @param throttlerInstance
     * @param loader
     */
    public ArchiveMaintenanceQueue(String name, ArchiveMaintenanceManager mgr, boolean userQueue, IMaintQueueResource resource,
            ThrottlerManager.ThrottlerInstance throttlerInstance, IMaintJobLoader loader) {
        this.name = name;
        this.userQueue = userQueue;
        // Both delays are read from the config once, here, and kept in final fields, so later
        // config changes do not reach an existing load worker.
        BackupConfig config = resource.getBackupManager().getConfig();
        long workerDelay = config.maintenanceLoadWorkerDelay.getValue().longValue();
        long workerStartupDelay = config.maintenanceLoadWorkerStartupDelay.getValue().longValue();
        // userQueue must already be assigned at this point, because the load worker's constructor
        // reads it to build the thread name; the worker is only created here, and start launches
        // it.
        loadWorker = new MaintLoadWorker(name, mgr, loader, workerDelay, workerStartupDelay);
        this.resource = resource;
        this.throttlerInstance = throttlerInstance;
    }

    /**
     * <p>
     * Tells whether user queue.
     * </p>
     * 
     * @return
     */
    public boolean isUserQueue() {
        return userQueue;
    }

    /**
     * <p>
     * pause if necessary
     * </p>
     */
    private final void throttle() {
        // Called from MaintControl.check, so a running job can be paused by the throttler each
        // time it checks its control.
        throttlerInstance.throttle();
    }

    /**
     * <p>
     * Returns the throttle rate
     * </p>
     * 
     * @return
     */
    public int getRate() {
        // The cast applies to the run duration before the division, so the result is integer
        // division by ten: 250 gives 25, and 9 gives 0.
        return (int) throttlerInstance.getRunDuration() / 10;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#start()
     */
    public synchronized void start(boolean force) {
        // The started flag makes repeated calls cheap: workers and a fresh pending queue are
        // created only on the first call after construction or after stop.
        if (!started) {
            started = true;
            if (!loadWorker.isRunning()) {
                loadWorker.start();
            }

            // The new pending queue replaces the one stop closed, and it must exist before
            // startJobWorkers runs, because each job worker is bound to the queue object it is
            // given at construction.
            pending = new Queue<MaintQueueJob>();
            startJobWorkers();
        }
        // force wakes the load worker for an immediate load even when the queue was already
        // started.
        if (force) {
            loadWorker.wakeup();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#stop()
     */
    public synchronized void stop() {
        // Clearing started first makes every running job's control check throw
        // ArchiveMaintStopped, and makes workers drop any job they take afterwards.
        started = false;
        loadWorker.stop();
        pending.close();
        synchronized (jobWorkers) {
            for (MaintJobWorker j : jobWorkers) {
                // stopJob only sets a flag that the worker's control reads, so this returns
                // without waiting for running jobs to end; the list is then emptied so that
                // isRunningJob, cancelJob and getCurrentJobs no longer see these workers.
                j.stopJob();
            }
            jobWorkers.clear();
        }
    }

    /**
     * <p>
     * start the job workers
     * </p>
     */
    private void startJobWorkers() {
        // The worker count is read from the resource on every start, so it can differ from one
        // restart to the next.
        int numJobWorkers = resource.getNumberOfJobWorkers();
        log.info(msg(name + " Starting job workers. numJobWorkers" + numJobWorkers));
        synchronized (jobWorkers) {
            jobWorkers.clear();
            for (int i = 0; i < numJobWorkers; i++) {
                // Each worker shares the current pending queue, and its thread name joins the
                // queue name, the index and User or System.
                MaintJobWorker j = new MaintJobWorker(name, i, pending);
                jobWorkers.add(j);
            }
        }
        // start the jobs
        List<MaintJobWorker> workers = getJobWorkers();
        // The workers are started from a snapshot, outside the lock on the list.
        for (MaintJobWorker j : workers) {
            j.start();
        }
    }

    /**
     * <p>
     * Returns a snapshot of the job workers
     * </p>
     * 
     * @return
     */
    private List<MaintJobWorker> getJobWorkers() {
        synchronized (jobWorkers) {
            // The copy is taken under the list's lock, so callers can iterate over it while stop
            // or startJobWorkers change the list.
            return new ArrayList<MaintJobWorker>(jobWorkers);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#isStarted()
     */
    public boolean isStarted() {
        return started;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#addJob(long, long, boolean, boolean, com.renrilin.backup.DataKeyInfo)
     */
    public void addJob(long sourceGuid, long targetGuid, boolean priority, boolean required, DataKeyInfo dataKeyInfo) {
        // The resource's user-requested flag is set before the duplicate check, so adding a pair
        // that is already pending or running still updates the flag with the new priority and
        // required values.
        addUserRequested(sourceGuid, targetGuid, priority, required);

        // LOCK
        synchronized (pending) {

            // containsJob counts both running and pending jobs, so a pair already in either state
            // is not queued a second time.
            if (containsJob(sourceGuid, targetGuid)) {
                return; // already job in queue
            }
            MaintQueueJob job = new MaintQueueJob(sourceGuid, targetGuid);
            // A null dataKeyInfo leaves the job's own default in place.
            if (dataKeyInfo != null) {
                job.setDataKeyInfo(dataKeyInfo);
            }
            // Required jobs are added with the same priority flag as priority jobs.
            pending.add(job, priority || required);
        }
    }

    /**
     * <p>
     * Update the user requested date
     * </p>
     * 
     * @param sourceGuid
     * @param targetGuid
     */
    private final void addUserRequested(long sourceGuid, long targetGuid, boolean priority, boolean required) {
        // make sure the user requested is set.
        resource.setUserRequested(userQueue, sourceGuid, targetGuid, true, priority, required);
    }

    /**
     * <p>
     * Cancel the user requested date
     * </p>
     * 
     * @param sourceGuid
     * @param targetGuid
     */
    private final void cancelUserRequested(long sourceGuid, long targetGuid) {
        // Clears the request, passing priority and required as false as well.
        resource.setUserRequested(userQueue, sourceGuid, targetGuid, false, false, false);
    }

    public boolean containsJob(long sourceGuid, long targetGuid) {
        synchronized (pending) {
            // Running jobs are checked first, through the current item each worker reports.
            if (isRunningJob(sourceGuid, targetGuid)) {
                return true;
            }
            // A new job holding only the two GUIDs serves as the probe, so whether it matches
            // depends on how MaintQueueJob compares jobs.
            return pending.contains(new MaintQueueJob(sourceGuid, targetGuid));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#getPendingJobs()
     */
    public List<MaintQueueJob> getPendingJobs() {
        return pending.getCopy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#removePendingJob(long, long)
     */
    public boolean removePendingJob(long sourceGuid, long targetGuid) {
        // Only a job that is still waiting is removed, and a running one is left untouched; the
        // user request is cleared only when something was actually removed.
        boolean removed = pending.remove(new MaintQueueJob(sourceGuid, targetGuid));
        if (removed) {
            cancelUserRequested(sourceGuid, targetGuid);
        }
        return removed;
    }

    /**
     * <p>
     * Returns the current jobs
     * </p>
     * 
     * @return
     */
    public List<MaintQueueJob> getCurrentJobs() {
        List<MaintQueueJob> currentJobs = new ArrayList<MaintQueueJob>();
        List<MaintJobWorker> workers = getJobWorkers();
        for (MaintJobWorker j : workers) {
            MaintQueueJob job = j.getItem();
            // A worker whose item is null is skipped, so the list holds only jobs in hand.
            if (job != null) {
                currentJobs.add(job);
            }
        }
        return currentJobs;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#isRunningJob(long, long)
     */
    public boolean isRunningJob(long sourceGuid, long targetGuid) {
        List<MaintJobWorker> workers = getJobWorkers();
        for (MaintJobWorker j : workers) {
            MaintQueueJob job = j.getItem();
            // Matches on the two GUID fields directly rather than through the job's equality.
            if (job != null && job.sourceGuid == sourceGuid && job.targetGuid == targetGuid) {
                // we have a match
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#interruptJob(long, long)
     */
    public boolean interruptJob(long sourceGuid, long targetGuid) {
        // An interrupt stops the running job but leaves the resource's user-requested flag set,
        // whereas cancelJob clears it too.
        return cancelJob(sourceGuid, targetGuid, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#cancelJob(long, long)
     */
    public boolean cancelJob(long sourceGuid, long targetGuid) {
        return cancelJob(sourceGuid, targetGuid, true);
    }

    /**
     * <p>
     * Cancels the job
     * </p>
     * 
     * @param sourceGuid
     * @param targetGuid
     * @param removeRequest
     * @return
     */
    private boolean cancelJob(long sourceGuid, long targetGuid, boolean removeRequest) {
        List<MaintJobWorker> workers = getJobWorkers();
        for (MaintJobWorker j : workers) {
            MaintQueueJob job = j.getItem();
            // Only the first worker whose current item matches is cancelled, and the call can
            // block in MaintJobWorker.cancelJob for up to five minutes while that job keeps
            // running; a pending entry for the same pair is not touched.
            if (job != null && job.sourceGuid == sourceGuid && job.targetGuid == targetGuid) {
                j.cancelJob();
                if (removeRequest) {
                    cancelUserRequested(sourceGuid, targetGuid);
                }
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#removeCompletedJob(long)
     */
    public boolean removeCompletedJob(long completedTime) {
        synchronized (completedJobs) {
            for (Iterator<MaintQueueJob> iterator = completedJobs.iterator(); iterator.hasNext();) {
                MaintQueueJob job = iterator.next();
                // Matches on the exact completed time; these times come from the shared unique
                // timestamp generator, and the first match is the one removed.
                if (job.getCompletedTime() == completedTime) {
                    // remove
                    iterator.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#getCompletedJobs()
     */
    public List<MaintQueueJob> getCompletedJobs() {
        synchronized (completedJobs) {
            return new ArrayList<MaintQueueJob>(completedJobs);
        }
    }

    /**
     * MaintLoadWorker
     */
    private final class MaintLoadWorker extends AWorker {

        /**
         * the maintenance manager
         */
        private final ArchiveMaintenanceManager mgr;

        /**
         * job loader
         */
        private final IMaintJobLoader loader;

        /**
         * the delay between loads
         */
        private final long workerDelay;

        /**
         * amount to delay before running the worker
         */
        private final long workerStartupDelay;

        /**
         * <p>
         * Creates a new instance.
         * </p>
         * 
         * @param name
         * @param mgr
         * @param loader
         * @param workerDelay
         * @param workerStartupDelay
         */
        public MaintLoadWorker(String name, ArchiveMaintenanceManager mgr, IMaintJobLoader loader, long workerDelay, long workerStartupDelay) {
            super(name + "MaintLoadWorker-" + (userQueue ? "User" : "System"));
            this.mgr = mgr;
            this.loader = loader;
            this.workerDelay = workerDelay;
            this.workerStartupDelay = workerStartupDelay;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.renrilin.utils.AWorker#initialize()
         */
        @Override
        protected void initialize() throws Exception {
            // The base initialization runs before the startup wait.
            super.initialize();
            synchronized (this) {
                log.info(msg(getThreadName() + ": initialize() - workerStartupDelay=" + workerStartupDelay));
                // Waits on this worker's own monitor for the startup delay; a notify on the worker
                // ends the wait early, and under Object.wait a delay of 0 means waiting until
                // notified.
                wait(workerStartupDelay);
                log.info(msg(getThreadName() + ": starting..."));
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.renrilin.utils.AWorker#doWork()
         */
        @Override
        protected void doWork() throws Throwable {
            if (!isRunning()) {
                return;
            }
            // Jobs are loaded only when the pending queue is empty, so queued jobs are worked
            // through before the loader is asked again.
            int size = pending.size();
            if (size != 0) {
                // still maintenance that needs to be done
                return;
            }

            // load more
            List<MaintQueueJob> moreTodos = loader.getMaintJobs();
            for (MaintQueueJob maintJob : moreTodos) {
                Date userDate = maintJob.getUserRequestedDate();
                // A job counts as required only when its user-requested date equals the
                // REQUIRED_DATE marker; any other date, or none at all, gives false.
                boolean required = (userDate != null && IArchiveMaintenanceQueue.REQUIRED_DATE.equals(userDate));
                // The manager routes each job: when this is the user queue, requested is true and
                // the job goes to the user queue, a required job from the system loader goes there
                // as well, and everything else lands in the system queue. Pairs already in the
                // user queue are skipped, and for jobs bound for the user queue a pending system
                // copy is removed first, while a pair already running in the system queue is
                // skipped.
                mgr.addMaintJob(maintJob.sourceGuid, maintJob.targetGuid, userQueue, required, required, null);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.renrilin.utils.AWorker#delay()
         */
        @Override
        protected void delay() throws InterruptedException {
            // After the base delay, the worker waits workerDelay more on its own monitor unless it
            // is stopping; as in initialize, a value of 0 waits until notified.
            super.delay();
            if (isRunning()) {
                synchronized (this) {
                    wait(workerDelay);
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.renrilin.utils.AWorker#handleException(java.lang.Throwable)
         */
        @Override
        protected boolean handleException(Throwable e) {
            // Wraps the failure with the MAINT prefix, logs it as a warning, and returns true to
            // AWorker.
            DebugException d = new DebugException(msg("Exception in MaintWorker! " + e), e);
            log.warn(d.getMessage(), d);
            return true;
        }

    }

    /**
     * MaintJobWorker
     */
    private final class MaintJobWorker extends QueueWorker<MaintQueueJob> {

        /**
         * if job manifest maintenance should stop
         */
        private volatile boolean stopped;

        /**
         * control for the job
         */
        private MaintControl maintControl;

        /**
         * <p>
         * Creates a new instance.
         * </p>
         * 
         * @param name
         * @param num
         * @param queue2
         */
        public MaintJobWorker(String name, int num, Queue<MaintQueueJob> queue2) {
            // With name Main, index 2 and a user queue, for example, the thread name is
            // MainMaintJobWorker2-User.
            super(name + "MaintJobWorker" + num + "-" + (userQueue ? "User" : "System"), queue2);
        }

        /**
         * <p>
         * Handles the item
         * </p>
         * 
         * @param job
         */
        @Override
        protected void handle(MaintQueueJob job) {
            try {
                // A new control is created for every job, before any early return, so cancelJob
                // always acts on the control of the job this worker took most recently.
                maintControl = new MaintControl();
                // Jobs taken after stop are dropped without running.
                if (!started) {
                    return;
                }

                BackupServer source = resource.getBackupServer(job.sourceGuid, job.targetGuid);

                // A null server means the pair resolves to no backup entity, so the job is logged
                // and dropped.
                if (source == null) {
                    log.warn(msg("Backup entity not found for " + job));
                    return;
                }

                // A server that is already being maintained is skipped rather than run twice, and
                // the job is not queued again.
                if (source.isArchiveBeingMaintained()) {
                    log.info(msg("BackupEntity is already being maintained. " + source));
                    return;
                }

                try {
                    // The run rules may return a job, return null, in which case nothing runs and
                    // nothing is recorded, or throw the skipped or rejected exceptions handled
                    // below.
                    ArchiveMaintenanceJob amj = ArchiveMaintenaceRunRules.shouldRun(source, userQueue, maintControl, job.getDataKeyInfo());

                    if (amj != null) {
                        boolean completed;
                        try {
                            job.setStats(amj.getStats());
                            // running is true only while the stats are attached and runJob
                            // executes, and the finally block resets it even on failure, so
                            // cancelJob stops polling as soon as the job ends.
                            maintControl.running = true;
                            log.info(msg("Running job for " + source.getIdPair() + ", throttler=" + source.getBackupManager().getThrottler().getInfo()));
                            completed = resource.runJob(amj);
                        }
                        finally {
                            maintControl.running = false;
                        }

                        // Only a job that reports completion is stamped, added to completedJobs
                        // and reported to the resource; a job that does not complete leaves none
                        // of these behind.
                        if (completed) {
                            job.setCompletedTime(ArchiveMaintenanceQueue.getNextTimestamp());
                            synchronized (completedJobs) {
                                completedJobs.add(job);
                            }
                            resource.completedMaintenanceJob(source);
                        }
                    }
                }
                catch (ArchiveMaintenaceRunRules.ArchiveMaintenanceSkippedException e) {
                    // The skip is reported along with the last maintenance timestamp carried by
                    // the exception.
                    resource.skippedMaintenanceJob(source, e.getLastMaintenanceTimestamp());
                }
                catch (ArchiveMaintenaceRunRules.ArchiveMaintenanceRejectedException e) {
                    resource.rejectedMaintenanceJob(source);
                }
            }
            catch (Throwable e) {
                // Any other failure, including one from the server lookup, is logged here, so
                // handle itself does not throw.
                DebugException d = new DebugException(msg("Exception in JobWorker! " + e), e);
                log.warn(d.getMessage(), d);
            }
        }

        /**
         * <p>
         * Cancels the current job and waits up to five minutes for it to stop running
         * </p>
         */
        public final void cancelJob() {
            // A local copy is taken so that the control flagged and polled is the one present at
            // entry, even if handle installs a new control for a later job.
            MaintControl currentMC = maintControl;
            currentMC.cancelled = true;
            // Polls every 100 ms for at most 300000 ms, which is five minutes; if the job has not
            // ended by then, this returns while the job is still running, though it stays flagged
            // as cancelled.
            long waitTime = 5 * 60L * 1000L;
            long start = System.currentTimeMillis();
            while (currentMC.running) {
                long now = System.currentTimeMillis();
                if (now - start >= waitTime) {
                    break;
                }
                ThreadUtils.delay(100L);
            }
        }

        /**
         * <p>
         * stop the job
         * </p>
         */
        public final void stopJob() {
            // Only MaintControl.check reads this flag, and nothing shown here resets it, so after
            // this call every check made by this worker's jobs fails.
            stopped = true;
        }

        /**
         * MaintControl
         */
        private final class MaintControl implements Control {

            /**
             * TRUE if its running
             */
            private volatile boolean running;

            /**
             * TRUE is this job has been cancelled
             */
            private volatile boolean cancelled;

            /*
             * (non-Javadoc)
             * 
             * @see com.renrilin.io.Control#check()
             */
            public void check() throws ControlException {
                // Any one of three conditions aborts the job: the queue has stopped, this worker
                // has stopped, or this job was cancelled. If none holds, the call may pause in the
                // throttler before returning.
                if (!started || stopped || cancelled) {
                    throw new ArchiveMaintStopped();
                }
                throttle();
            }

        }
    }

    /**
     * ArchiveMaintStopped
     */
    public static final class ArchiveMaintStopped extends ControlException {

        private static final long serialVersionUID = 1338760156223060809L;

    }

    /**
     * Decorates log messages
     * 
     * @param s the original message
     */
    private static String msg(String s) {
        return "MAINT: " + s;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue#log()
     */
    public void log() {
        log.info("ArchiveMaintenanceManager.name=" + name);
        log.info("ArchiveMaintenanceManager.userQueue=" + userQueue);
        log.info("ArchiveMaintenanceManager.loadWorker=" + loadWorker);
        log.info("ArchiveMaintenanceManager.jobWorkers=" + getJobWorkers());
        log.info("ArchiveMaintenanceManager.started=" + started);
        // Only the pending count is logged, not the jobs themselves.
        log.info("ArchiveMaintenanceManager.#pending=" + pending.size());
        log.info("ArchiveMaintenanceManager.throttlerInstance=" + throttlerInstance);
    }

    /**
     * <p>
     * Returns the next unique timestamp
     * </p>
     * 
     * @return
     */
    private static long getNextTimestamp() {
        // Locks the static generator that every queue instance shares, so completed times are
        // drawn one at a time across all queues.
        synchronized (ut) {
            return ut.getNextTimestamp();
        }
    }

}
