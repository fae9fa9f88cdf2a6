package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Threads that take the ready jobs of a JobQueue one after another and hand each to processJob.
 */
public abstract class JobWorker<Job extends IJob> {

    private static final Logger log = LoggerFactory.getLogger(JobWorker.class.getName());

    protected final JobQueue<Job> queue;
    private final String name;
    private final List<Thread> threads = new ArrayList<Thread>();
    private volatile boolean stopped = false;

    public JobWorker(String name, JobQueue<Job> queue) {
        this.name = name;
        this.queue = queue;
    }

    /**
     * Processes one job; true when it is done, false when it is to be run again later.
     */
    public abstract boolean processJob(Job job) throws Throwable;

    public void start() {
        start(true);
    }

    public void start(boolean daemon) {
        start(daemon, 1);
    }

    public synchronized void start(boolean daemon, int numThreads) {
        stopped = false;
        for (int i = 0; i < numThreads; i++) {
            Thread t = new Thread(this::work, name + "-" + i);
            t.setDaemon(daemon);
            threads.add(t);
            t.start();
        }
    }

    /**
     * Interrupts the threads and waits for them to end.
     */
    public void stop() {
        List<Thread> copy;
        synchronized (this) {
            stopped = true;
            copy = new ArrayList<Thread>(threads);
            threads.clear();
        }
        for (Thread t : copy) {
            t.interrupt();
        }
        for (Thread t : copy) {
            try {
                t.join(10000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** true once stop is called, or when the calling thread is interrupted */
    public boolean isInterrupted() {
        return stopped || Thread.currentThread().isInterrupted();
    }

    private void work() {
        while (!stopped) {
            Job job;
            try {
                job = queue.getNextJob();
            } catch (InterruptedException e) {
                break;
            }
            boolean done = false;
            queue.incrementWorkerCount();
            try {
                done = processJob(job);
            } catch (Throwable t) {
                // a job that fails is finished rather than taken again and again
                log.warn("Exception in JobWorker! job=" + job + ", " + t, t);
                done = true;
            } finally {
                queue.decrementWorkerCount();
                queue.finish(job, done);
            }
        }
    }
}
