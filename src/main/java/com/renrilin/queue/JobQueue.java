package com.renrilin.queue;

import com.renrilin.event.Event;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.IPublisher;
import com.renrilin.event.QueuePublisher;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A job queue implementation. Jobs are added to the queue via {@link IJob}
 * object. Users of the queue can wait for jobs to be added using the
 * {@link JobQueue#getNextJob()} method.
 * 
 * It is possible to gain meaningful benefit from locking by using the reentrant
 * read-write locks. In particular- all of the following methods can be turned
 * into non-blocking reads since they don't impact the state of the queue:
 * 
 * <ul>
 * <li>{@link com.renrilin.queue.JobQueue#getJob(long)}</li>
 * <li>{@link com.renrilin.queue.JobQueue#getJobPositionInQueue(long)}</li>
 * <li>{@link com.renrilin.queue.JobQueue#isJobReady()}</li>
 * <li>{@link com.renrilin.queue.JobQueue#list()}</li>
 * <li>{@link com.renrilin.queue.JobQueue#listTodo()}</li>
 * <li>{@link com.renrilin.queue.JobQueue#size()}</li>
 * </ul>
 */
public class JobQueue<Job extends IJob> implements IPublisher, Serializable {

    private static final long serialVersionUID = -5318919336928737589L;

    private static final Logger log = LoggerFactory.getLogger(JobQueue.class.getName());

    /**
     * List order is the order getNextJob scans, so addTop gives a job priority. Guard every read
     * and write with lock. Only this list is written by save and read back by load.
     */
    private final List<Job> jobs = new ArrayList<Job>();
    private final transient QueuePublisher publisher = new QueuePublisher("JobQueuePub-");
    private final transient ReentrantLock lock = new ReentrantLock();
    private final transient Condition empty = lock.newCondition();
    private final transient Condition notEmpty = lock.newCondition();
    private final transient String filename;
    /**
     * Changed only through increment/decrementWorkerCount and read only by getJobPositionInQueue.
     */
    private transient int numWorkers = 0;

    public JobQueue() {
        filename = null;
    }

    public JobQueue(String filename) {
        this.filename = filename;
    }

    public void close() {
        publisher.close();
    }

    public String getFilename() {
        return filename;
    }

    /**
     * True if a job is ready to be started.
     */
    public boolean isJobReady() {
        // The lock is reentrant, so add, resume and finish may call this while already holding it.
        lock.lock();
        try {
            for (Job job : jobs) {
                if (!job.isDone() && !job.isCanceled() && !job.isPaused()) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return jobs.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds a new send request to the queue.
     * 
     * @param job to be queue
     */
    public void addTop(Job job) {
        lock.lock();
        try {
            jobs.add(0, job);
            // Signal only if some job is runnable; adding a paused or done job wakes nobody.
            if (isJobReady()) {
                notEmpty.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds a new send request to the queue.
     * 
     * @param job to be queue
     */
    public void add(Job job) {
        lock.lock();
        try {
            jobs.add(job);
            if (isJobReady()) {
                notEmpty.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets the current job with the jobId
     * 
     * @param id of the job to find
     * @return The sending job or null if not found
     */
    public Job getJob(long id) {
        lock.lock();
        try {
            for (Job j : jobs) {
                if (j.getId() == id) {
                    return j;
                }
            }
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * getJob and listTodo each take the lock separately, so the two views may differ if the queue
     * changes in between.
     */
    public int getJobPositionInQueue(long id) {
        // Start negative so jobs already held by workers don't count. Example: 2 workers, and the
        // job is third in listTodo, which still includes running jobs: -2 + 3 = 1.
        int position = 0 - numWorkers; // offset by the number of active workers
        Job job = getJob(id);

        if (job != null) {
            if (!job.isRunning() && !job.isDone()) {
                List<Job> toDos = listTodo();
                for (Job j : toDos) {
                    position++;
                    if (j.getId() == id) {
                        break;
                    }
                }
            }
        }

        // Running, done or unknown jobs fall through with a negative or zero position and report
        // 0.
        return position > 0 ? position : 0; // remove negative positions
    }

    /**
     * Increment the number of workers that are currently consuming jobs in the presence of {@code getJobPositionInQueue} calls
     * This method assumes that there is only a single thread calling this method
     */
    public void incrementWorkerCount() {
        ++this.numWorkers;
    }

    /**
     * Decrement the number of workers that are currently consuming jobs in the presence of {@code getJobPositionInQueue} calls
     * This method assumes that there is only a single thread calling this method
     */
    public void decrementWorkerCount() {
        --this.numWorkers;
    }

    /**
     * Enumerates over the existing jobs.
     */
    public synchronized List<Job> list() {
        List<Job> list;
        lock.lock();
        try {
            list = new ArrayList<Job>(jobs);
        } finally {
            lock.unlock();
        }
        return list;
    }

    /**
     * Enumerates over the existing todo jobs.
     */
    public synchronized List<Job> listTodo() {
        List<Job> list = new ArrayList<Job>();
        lock.lock();
        try {
            for (Job job : jobs) {
                if (!job.isDone() && !job.isCanceled() && !job.isPaused()) {
                    list.add(job);
                }
            }
        } finally {
            lock.unlock();
        }
        return list;
    }

    public boolean pause(long jobId) {
        lock.lock();
        try {
            Job job = getJob(jobId);
            if (job == null) {
                return false;
            }
            // Pausing doesn't signal; getNextJob just skips the job from now on.
            job.setPaused(true);
        } finally {
            lock.unlock();
        }
        return true;
    }

    public boolean resume(long jobId) {
        lock.lock();
        try {
            Job job = getJob(jobId);
            if (job == null) {
                return false;
            }
            job.setPaused(false);
            // A resumed job can wake a worker blocked in getNextJob.
            if (isJobReady()) {
                notEmpty.signalAll();
            }
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Saves the queue to its filename if defined. Should only be called from
     * within a locked section.
     */
    public void save() {
        // Without a filename the queue lives in memory only.
        if (!LangUtils.hasValue(filename)) {
            return;
        }
        try {
            lock.lock();
            if (!jobs.isEmpty()) {
                // Serialize into memory first, so the file is written only after serialization has
                // fully succeeded.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
                serOut.writeObject(jobs);
                // Closing flushes the buffered stream; toByteArray before this would miss bytes.
                serOut.close();
                FileUtility.writeBytes(filename, bos.toByteArray());
            } else {
                // An empty queue leaves no file, so load then finds nothing to read.
                FileUtility.deleteAll(new File(filename));
            }
        } catch (ClosedByInterruptException e) {
            // Do nothing with interrupts.
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        } finally {
            lock.unlock();
        }
    }

    public void load() {
        if (!LangUtils.hasValue(filename)) {
            return;
        }
        try {
            lock.lock();
            byte[] bytes = FileUtility.readBytes(filename);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream serIn = new ObjectInputStream(new BufferedInputStream(bis));
            List<Job> serJobs = (List<Job>) serIn.readObject();
            // Appends to the current jobs, so loading twice adds the saved jobs again.
            jobs.addAll(serJobs);
            serIn.close();
        } catch (FileNotFoundException e) {
            // do nothing. It's ok if this is gone.
        } catch (Throwable e) {
            // Any failure other than a missing file deletes the file, so the same bad data isn't
            // read twice.
            FileUtility.deleteAll(new File(filename));
            log.warn("Unable to load JobQueue, an old incompatible queue was found.");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Wait Until all jobs completed
     * 
     * @throws java.lang.InterruptedException
     */
    public void waitUntilCompleted() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (isJobReady()) {
                empty.await();
            }
        } catch (InterruptedException ie) {
            // signal wakes only one waiter, so an interrupted waiter hands it on before leaving.
            empty.signal(); // propagate to non-interrupted thread
            throw ie;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Blocks until the queue has a job to be processed.
     * 
     * @return The next job to be started
     */
    public Job getNextJob() throws InterruptedException {
        lock.lockInterruptibly();
        Job result = null;

        try {
            while (result == null) {
                // search for first ready job
                for (Job job : jobs) {
                    // Unlike isJobReady, also skip running jobs so two workers never take the same
                    // job.
                    if (!job.isDone() && !job.isCanceled() && !job.isPaused() && !job.isRunning()) {
                        result = job;
                        break;
                    }
                }
                if (result == null) {
                    // Woken by add, addTop and resume. The loop rescans because another worker may
                    // have taken the job first.
                    notEmpty.await();
                }
            }
            // Start and save while still holding the lock, so the saved file already shows the job
            // as running.
            result.start();
            save();
            // Listeners run synchronously on this thread while the lock is held.
            sendSynch(new JobStartedEvent(result));
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Finishes the job and signals any waiters that it's finished.
     * 
     * @param job The job that is finished.
     * @param done True if the job is done, otherwise it's assumed to be
     *        incomplete.
     */
    public void finish(Job job, boolean done) {
        if (job == null) {
            return;
        }

        // A canceled job was already removed and saved by cancel. Only notify; stop is not called.
        if (job.isCanceled()) {
            send(new JobStoppedEvent(job));
            return;
        }

        lock.lock();
        try {
            job.stop(done);
            if (job.isDone()) {
                // Wake all waitUntilCompleted callers once nothing runnable is left.
                if (!isJobReady()) {
                    empty.signalAll();
                }
            }

            save();
        } finally {
            lock.unlock();
        }
        // Send asynchronously after the lock is released.
        send(new JobStoppedEvent(job));
    }

    /**
     * Cancels the job with the given jobId.
     * 
     * @param id of the job to cancel
     * @return the job that was cancelled
     */
    public Job cancel(long id) {
        lock.lock();
        try {
            Job job = getJob(id);
            if (job != null) {
                // Mark canceled before removing, so a worker still holding the job sees it in
                // finish.
                job.cancel();
                jobs.remove(job);
                if (!isJobReady()) {
                    empty.signalAll();
                }
                save();
            }
            return job;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the job with the given jobId.
     * 
     * @param id of the job to remove
     */
    public Job remove(long id) {
        lock.lock();
        try {
            Job job = getJob(id);
            if (job != null) {
                jobs.remove(job);
                save();
            }
            return job;
        } finally {
            lock.unlock();
        }
    }


    public void send(IEvent event) {
        // With no listeners, events are dropped and never built into the publisher's queue.
        if (getNumListeners() > 0) {
            publisher.send(event);
        }
    }

    public void sendSynch(IEvent event) {
        if (getNumListeners() > 0) {
            publisher.sendSynch(event);
        }
    }


    /*
     * (non-Javadoc)
     * @see com.renrilin.event.IPublisher#addListener(com.renrilin.event.IListener, java.lang.Class)
     */
    public void addListener(IListener listener, Class eventClassType) {
        publisher.addListener(listener, eventClassType);
    }

    public void addListener(IListener listener, Class... eventClassType) {
        publisher.addListener(listener, eventClassType);
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.event.IPublisher#removeListener(com.renrilin.event.IListener)
     */
    public void removeListener(IListener listener) {
        publisher.removeListener(listener);
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.event.IPublisher#getNumListeners()
     */
    public int getNumListeners() {
        return publisher.getNumListeners();
    }

    public void log() {
        try {
            for (Job j : jobs) {
                log.info(getClass().getSimpleName() + "." + j.toString());
            }
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }

    public static class JobStartedEvent extends Event {
        private static final long serialVersionUID = 5279400195679268242L;

        public JobStartedEvent(IJob job) {
            super(job);
        }

        public IJob getJob() {
            return (IJob) getSource();
        }
    }

    public static class JobUpdateEvent extends Event {
        private static final long serialVersionUID = -215316469447796677L;

        public JobUpdateEvent(IJob job) {
            super(job);
        }

        public IJob getJob() {
            return (IJob) getSource();
        }
    }

    public static class JobStoppedEvent extends Event {
        private static final long serialVersionUID = 4703947029459601888L;

        public JobStoppedEvent(IJob job) {
            super(job);
        }

        public IJob getJob() {
            return (IJob) getSource();
        }
    }

    public void addListeners(IListener... listeners) {
        for (IListener l : listeners) {
            // One call registers each listener for all three job event types.
            publisher.addListener(l, JobStartedEvent.class, JobUpdateEvent.class, JobStoppedEvent.class);
        }
    }

    public interface Listener {
        void handleEvent(JobStartedEvent event);

        void handleEvent(JobUpdateEvent event);

        void handleEvent(JobStoppedEvent event);
    }
}
