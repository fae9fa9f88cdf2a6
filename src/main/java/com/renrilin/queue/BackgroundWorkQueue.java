/*
 * Runs submitted work on a pool of threads that all take from one shared priority queue. enqueue
 * stamps each item with a strictly increasing timestamp, offers it, and may start one extra
 * worker. The comparator runs higher priority first and, among equal priorities, earlier stamps
 * first. Workers keep a shared busy count under the queue object's monitor, and enqueue reads it
 * to decide on enlarging. close sets the closed flag and enqueues one StopWork per known worker so
 * that blocked workers wake up and leave their loop.
 */
package com.renrilin.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A general BackgroundWorkQueue. It provides the following abilities:
 *     - Has a queue with a user specified number of background worker threads. 
 *     - Tasks can be prioritized so that high priority tasks can be performed before low priority ones
 *     - Tasks can be checked for validity before executing. Invalid tasks will simply be dropped
 *       and not executed.
 *     - A background worker queue can be auto-enlarged. When a user specified max number of workers
 *       is set it will enlarge - and never shrink - the queue up to that limit whenever all workers
 *       are busy when new work is enqueued.
 */
public class BackgroundWorkQueue {
    private static final Logger log = Logger.getLogger(BackgroundWorkQueue.class.getName());

    private final String name;

    /**
     * The capacity of 25 is only a starting size, because PriorityBlockingQueue grows as needed,
     * so offer never blocks or rejects.
     */
    private final PriorityBlockingQueue<ABackgroundWork> queue = new PriorityBlockingQueue<ABackgroundWork>(25, new BackgroundWorkComparator());

    /**
     * Holds each worker started so far. close uses its size to decide how many StopWork items to
     * enqueue, then empties it.
     */
    private final List<BackgroundWorker> workers = Collections.synchronizedList(new ArrayList<BackgroundWorker>());

    private boolean closed;
    /**
     * Guards only lastEnqueueTimestamp, separate from the monitor on this that guards the worker
     * counts.
     */
    private Object[] enqeueTimestampMonitor = new Object[0];

    private Level level = Level.INFO;

    private final int numWorkers;
    /**
     * Zero means auto-enlarge is off. setMaxWorkers sets it and close resets it to zero.
     */
    private int maxWorkers = 0;
    /**
     * Also the suffix for the next thread's name, so threads are numbered from 0 in start order.
     */
    private int workerCount;
    /**
     * Counts workers between taking an item and finishing it, and is only changed while holding
     * the monitor on this queue.
     */
    private int busyWorkerCount;
    private long lastEnqueueTimestamp;

    /**
     * Do not enable auto-enlarge
     */
    public BackgroundWorkQueue(String name, int numWorkers) {
        // Prefix for thread names and log lines: a name of "jobs" gives "BWQ-jobs::" and a first
        // thread named "BWQ-jobs::-0".
        this.name = "BWQ-" + name + "::";
        this.numWorkers = numWorkers;
        for (int i = 0; i < numWorkers; ++i) {
            addWorker();
        }
        log("Initialized - numWorkers=" + numWorkers);
    }

    private void addWorker() {
        BackgroundWorker worker = new BackgroundWorker(this.queue);
        this.workers.add(worker);
        new Thread(worker, this.name + "-" + this.workerCount).start();
        ++this.workerCount;
    }

    public void setMaxWorkers(int maxWorkers) {

        // The limit may not be below the initial pool: numWorkers 3 with maxWorkers 2 throws.
        if (maxWorkers < this.numWorkers) {
            throw new RuntimeException("Invalid max workers! maxWorkers=" + maxWorkers + ", numWorkers="
                    + this.numWorkers);
        }
        this.maxWorkers = maxWorkers;
        log("maxWorkers=" + maxWorkers);
    }

    public Level getLevel() {
        return this.level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void close() {
        this.closed = true;
        // Zeroing this before the StopWork items are enqueued keeps enqueue from starting new
        // workers during shutdown.
        this.maxWorkers = 0;
        int numWorkers = this.workers.size();
        for (int i = 0; i < numWorkers; ++i) {
            // StopWork sorts ahead of pending work and wakes workers blocked in take. After
            // finishing its current item a worker sees closed and leaves its loop, so pending
            // items may stay unrun.
            enqueue(new StopWork());
        }
        this.workers.clear();
    }

    public int size() {
        return this.queue.size();
    }

    /**
     * Removes the waiting items without running them and returns them. Work a worker has already
     * taken keeps running.
     */
    public ABackgroundWork[] clear() {
        List<ABackgroundWork> drained = new ArrayList<ABackgroundWork>();
        this.queue.drainTo(drained);
        ABackgroundWork copy[] = drained.toArray(new ABackgroundWork[drained.size()]);
        return copy;
    }

    public void enqueue(ABackgroundWork work) {
        long next = getNextEnqueueTimestamp();
        work.setEnqueueTimestamp(next);
        this.queue.offer(work);
        log("after enqueue - size=" + this.queue.size() + ", #busy=" + this.busyWorkerCount + ", #=" + this.workerCount
                + ", " + tos(work));

        synchronized (this) {
            // Adds at most one worker per call, and only when every started worker is busy: with
            // numWorkers 2, max 4 and both busy, a third starts; with one idle, none does.
            if (this.maxWorkers > 0 && this.busyWorkerCount >= this.workerCount && this.workerCount < this.maxWorkers) {
                log("after enqueue, adding worker. #workers=" + this.workerCount + ", #busy=" + this.busyWorkerCount
                        + ", maxWorkers=" + this.maxWorkers);
                addWorker();
            }
        }
    }

    private long getNextEnqueueTimestamp() {
        synchronized (this.enqeueTimestampMonitor) {
            long ts = System.currentTimeMillis();
            // If the clock reads 1000 twice, the stamps become 1000 then 1001. A clock that goes
            // back also gets last plus one, so equal-priority items keep their enqueue order.
            if (ts > this.lastEnqueueTimestamp) {
                this.lastEnqueueTimestamp = ts;
                return this.lastEnqueueTimestamp;
            }
            ++this.lastEnqueueTimestamp;
            return this.lastEnqueueTimestamp;
        }
    }

    private class BackgroundWorker implements Runnable {

        private PriorityBlockingQueue<ABackgroundWork> myQueue;
        private ABackgroundWork work;

        public BackgroundWorker(PriorityBlockingQueue<ABackgroundWork> queue) {
            this.myQueue = queue;
        }

        public void run() {
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            // closed is checked only between items, so a worker blocked in take stays there until
            // something is enqueued.
            while (!closed) {
                try {
                    this.work = this.myQueue.take();
                    if (this.work != null) {
                        // Counting under the outer instance's monitor matches the lock enqueue
                        // holds while comparing busy and total counts.
                        synchronized (BackgroundWorkQueue.this) {
                            busyWorkerCount++;
                        }
                        // Invalid work is dropped without running, but still counts as busy until
                        // the finally block.
                        boolean valid = this.work.isValid();
                        if (valid) {
                            long start = System.currentTimeMillis();
                            try {
                                // The thread carries the work's id only while it runs, and the
                                // finally restores the name even if performWork throws.
                                thread.setName(threadName + "_" + this.work.getId());
                                this.work.performWork();
                            } finally {
                                thread.setName(threadName);
                            }
                            long duration = System.currentTimeMillis() - start;
                            log("Completed work - duration(ms)=" + duration + ", " + this);
                        } else {
                            log("Skipping invalid work. " + this);
                        }
                        log("after dequeue - size=" + this.myQueue.size() + ", #busy=" + busyWorkerCount + ", "
                                + this);
                    }
                } catch (Throwable e) {
                    // Catching Throwable keeps one failing item from ending the worker thread, and
                    // the loop goes on to the next take.
                    log.warn(name + " Unexpected exception in BackgroundWorkQueue " + e + ", " + this, e);
                } finally {
                    // Decrements only when an item was taken: if take was interrupted, work is
                    // null and the count is unchanged. Clearing work makes toString show no
                    // current item.
                    if (this.work != null) {
                        synchronized (BackgroundWorkQueue.this) {
                            busyWorkerCount--;
                        }
                        this.work = null;
                    }
                }
            }
            log.debug(name + " BackgroundWorker finished.." + this);
        }

        public String toString() {
            // Uses the calling thread's name, which matches this worker only when called from its
            // own thread.
            return Thread.currentThread().getName() + "; " + BackgroundWorkQueue.tos(this.work);
        }
    }

    private static String tos(ABackgroundWork work) {
        return (work != null ? "work(" + work.getPriority() + ")=" + work : null);
    }

    private static class BackgroundWorkComparator implements Comparator<ABackgroundWork> {

        /**
         * First sort by priority, if priorities are equal then sort by enqueue timestamp
         */
        public int compare(ABackgroundWork o1, ABackgroundWork o2) {
            int p1 = o1.getPriority();
            int p2 = o2.getPriority();
            // Reversed order: priorities 5 and 1 give -1, so 5 is taken first.
            int compare = (p1 > p2 ? -1 : (p1 == p2 ? 0 : 1));
            if (compare == 0) {
                long t1 = o1.getEnqueueTimestamp();
                long t2 = o2.getEnqueueTimestamp();
                // Equal priorities fall back to the enqueue stamp, earliest first.
                compare = (t1 < t2 ? -1 : (t1 == t2 ? 0 : 1));
            }
            return compare;
        }
    }

    /**
     * Do nothing work, simply used to shutdown an idle BackgroundWorker. When enqueued it will
     * have the highest priority so it is taken before other enqueued work.
     */
    private static class StopWork extends ABackgroundWork {

        public int getPriority() {
            // Sorts ahead of any other work, and two StopWork items are ordered by stamp.
            return Integer.MAX_VALUE;
        }

        public boolean isValid() {
            return true;
        }

        public void performWork() {
        }

        public String getId() {
            return "StopWork";
        }
    }

    private void log(String msg) {
        // Messages go out at the configurable level, and only when the logger is enabled for it.
        if (log.isEnabledFor(this.level)) {
            log.log(this.level, this.name + " " + msg);
        }
    }

    public void log() {
        // A snapshot of the waiting items, whose array order is not the priority order.
        Object[] objects = this.queue.toArray();
        log.info("================ " + this.name + " - #items=" + objects.length + " ================");
        log.info("numWorkers=" + this.numWorkers);
        if (this.maxWorkers > 0) {
            log.info("maxWorkers=" + this.maxWorkers);
            log.info("workerCount=" + this.workerCount);
        }
        log.info("busyWorkerCount=" + this.busyWorkerCount);
        for (Object object : objects) {
            log.info("BWQ item: " + object);
        }
    }
}
