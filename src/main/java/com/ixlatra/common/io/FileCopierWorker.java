/*
 * Runs copy jobs from a persistent JobQueue on one worker thread by handing each job to a
 * FileCopier that is built with this worker as its watcher. Jobs enter through add, which resets
 * them and precomputes their data before queueing, or through copy, which enqueues and blocks
 * until the queue is done. Starting clears the move revert tasks of every queued job, and stopping
 * saves the queue. Block size and throttling are passed straight through to the shared copier.
 */
package com.ixlatra.common.io;

import com.renrilin.io.CopyJob;
import com.renrilin.io.FileCopier;
import com.renrilin.io.FileCopierFreeSpaceCalculator;
import com.renrilin.io.IFileCopierWatcher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.VolumeFreeSpaceCalculator;
import com.renrilin.queue.JobQueue;
import com.renrilin.queue.JobWorker;
import com.renrilin.utils.ThrottlerManager;

import java.util.List;

public class FileCopierWorker extends JobWorker<CopyJob> implements IFileCopierWatcher {

    public static final Logger log = LoggerFactory.getLogger(FileCopierWorker.class.getName());

    private final FileCopier copier;

    public FileCopierWorker(JobQueue<CopyJob> queue) {
        this(queue, new VolumeFreeSpaceCalculator());
    }

    public FileCopierWorker(JobQueue<CopyJob> queue, FileCopierFreeSpaceCalculator freeSpace) {
        super(FileCopier.class.getSimpleName(), queue);
        // The copier gets this worker as its watcher and is shared by every job this worker runs.
        copier = new FileCopier(freeSpace, this);
    }

    public void setThrottlerInstance(ThrottlerManager.ThrottlerInstance throttlerInstance) {
        copier.setThrottlerInstance(throttlerInstance);
    }

    public long getBlockSize() {
        return copier.getBlockSize();
    }

    public void setBlockSize(long blockSize) {
        copier.setBlockSize(blockSize);
    }

    @Override
    public boolean processJob(CopyJob job) throws Throwable {
        return copier.copy(job);
    }

    @Override
    public void start() {
        start(true);
    }

    @Override
    public void start(boolean daemon) {
        // clear the move revert tasks of all queued jobs
        List<CopyJob> jobs = queue.list();
        for (CopyJob job : jobs) {
            job.clearMoveRevertTasks();
        }
        // One thread, so jobs are copied strictly one after another through the single copier.
        super.start(daemon, 1);// single-threaded
    }

    @Override
    public void stop() {
        super.stop();
        // Saving after super.stop means the queue is written once the worker has been told to
        // halt.
        queue.save();
    }

    public void add(CopyJob job) {
        add(job, false);
    }

    /**
     * Returns false only when the job is canceled; in that case it is logged and never queued. If
     * the job is in error, it is queued and at once finished, so it shows in the queue without
     * being copied. StoppedException and OutOfSpaceException are ignored, and any other failure is
     * logged, but in every case the job is still queued unless it was canceled.
     */
    public boolean add(CopyJob job, boolean top) {
        boolean added = false;
        try {
            // reset the job
            job.reset();

            // initialize the job data
            if (!job.isError()) {
                copier.calculate(job, true);
            }
        } catch (FileCopier.StoppedException e) {
            // swallow
        } catch (FileCopier.OutOfSpaceException e) {
            // swallow
        } catch (Throwable t) {
            log.warn(t.toString(), t);
        } finally {
            if (!job.isCanceled()) {
                if (top) {
                    queue.addTop(job);
                    added = true;
                } else {
                    queue.add(job);
                    added = true;
                }
                if (job.isError()) {
                    queue.finish(job, true);
                }
            } else {
                log.info("CANCELED " + job);
            }
        }
        return added;
    }

    public CopyJob copy(CopyJob job) {
        // Calls the superclass two-argument start directly, so the revert-task clearing in
        // start(boolean) does not run on this path.
        start(true, 1); // daemon threads, one thread

        queue.add(job);

        try {
            // On interrupt the job is returned as it stands, possibly unfinished.
            queue.waitUntilCompleted();
        } catch (InterruptedException e) {
            log.warn("Interrupted while waiting for file copy operation. " + job.toString());
        }

        return job;
    }

    public void notify(CopyJob job) {
        // Wraps the job in a JobUpdateEvent and sends it out through the queue.
        queue.send(new JobQueue.JobUpdateEvent(job));
    }

    public void save() {
        queue.save();
    }

    @Override
    public boolean isInterrupted() {
        return super.isInterrupted();
    }
}
