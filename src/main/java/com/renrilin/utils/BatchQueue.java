package com.renrilin.utils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A queue that dequeue's lists of objects. Objects can be
 * added individually or as a collection. Dequeue can be
 * called with a timeout, and will return after the timeout
 * has been reached if objects were enqueued after the timeout
 * was started. 
 * <p>
 * Use dequeue when a queue's batch size is cared about.
 * 
 * These queues have no priority. you might want to look at BlockingQueue.
 */
public class BatchQueue<T> {
    protected final static Logger log = Logger.getLogger(BatchQueue.class.getName());

    private final String name;
    private final int batchSize;
    private final int maxSize;
    /**
     * A private lock object that outside code cannot synchronize on.
     */
    private final Object[] queueMonitor = new Object[0];
    private LinkedList<T> queue = new LinkedList<T>();
    /**
     * At most one notify per batch. After the first full-batch signal, further enqueues stay
     * silent until a dequeue re-arms it.
     */
    private boolean notifyBatchReady = true;
    private boolean closed = false;

    /**
     * Interval counters, cleared by each report; the totals below accumulate across reports.
     */
    private long handled = 0;
    private long rejected = 0;
    private long dequeues = 0;
    private long totalHandled = 0;
    private long totalRejected = 0;
    private long totalDequeues = 0;

    /**
     * @param name the name for logging
     * @param batchSize the batch size for enqueue threads to notify dequeue threads
     * @param maxSize the maximum size to grow the queue. Enqueued items beyond this size will be rejected
     */
    public BatchQueue(String name, int batchSize, int maxSize) {
        this.name = name;
        this.batchSize = batchSize;
        this.maxSize = maxSize;
    }

    public String getName() {
        return this.name;
    }

    /*
     * Report stats about this queue to the logs.
     */
    public void report() {
        synchronized (queueMonitor) {
            // Folded in before logging, so each line shows both the interval and the running
            // totals. Averages use integer division: 500 handled over 4 dequeues logs 125.
            totalHandled += handled;
            totalRejected += rejected;
            totalDequeues += dequeues;
            try {
                Level level = Level.INFO;
                // At maxSize, every further enqueue is being rejected.
                if (queue.size() >= maxSize) {
                    level = Level.WARN;
                }
                log.log(level, "BatchQueue::" + name + " {batchSize=" + batchSize + ", maxSize=" + maxSize + ", currentSize="
                        + queue.size() + ", handled=" + handled + ", rejected=" + rejected + ", dequeues=" + dequeues
                        + ", avgSizeOfDequeue=" + (dequeues > 0 ? handled / dequeues : 0) + ", totalHandled=" + totalHandled
                        + ", totalRejected=" + totalRejected + ", totalDequeues=" + totalDequeues
                        + ", totalAvgSizeOfDequeue=" + (totalDequeues > 0 ? totalHandled / totalDequeues : 0) + "}");
            } finally {
                // Reset in finally so the next interval starts at zero even if logging throws.
                handled = 0;
                rejected = 0;
                dequeues = 0;
            }
        }
    }

    /**
     * Add a single item to the queue.
     */
    public void enqueue(T item) {
        synchronized (queueMonitor) {
            // Rejection is silent apart from the counter; the caller is not told.
            if (queue.size() >= maxSize || closed) {
                rejected++;
                return;
            }
            queue.add(item);
            handled++;
            if (notifyBatchReady && queue.size() >= batchSize) {
                notifyBatchReady = false;
                // notify wakes a single waiting dequeuer.
                queueMonitor.notify();
            }
        }
    }

    /**
     * Enqueue a collection of objects to the queue. All items are enqueued or
     * none are, based on whether they all fit within the maximum size.
     */
    public void enqueueAll(Collection<T> items) {
        synchronized (queueMonitor) {
            // Uses > so a collection that exactly fills the queue is accepted. With maxSize 100
            // and 95 queued, 5 items fit and 6 are all rejected.
            if (queue.size() + items.size() > maxSize || closed) {
                rejected += items.size();
                return;
            }
            queue.addAll(items);
            handled += items.size();
            if (notifyBatchReady && queue.size() >= batchSize) {
                notifyBatchReady = false;
                queueMonitor.notify();
            }
        }
    }

    /**
     * Returns the current queue, and replaces the current
     * queue with an empty LinkedList. The returned list should
     * be considered exclusively owned by the calling thread,
     * and should never be modified by any other thread.
     * <p>
     * This method returns once the batch is ready, or once it
     * has waited and the queue is not empty.
     *
     * @param maxWait the time to wait for a batch
     * @return a list of items
     * @throws BatchQueueClosedException
     */
    public List<T> dequeue(long maxWait) throws BatchQueueClosedException {
        synchronized (queueMonitor) {
            boolean waited = false;
            while (true) {
                // Checked before handing anything out, so items still queued at close are never
                // returned by dequeue.
                if (closed) {
                    throw new BatchQueueClosedException();
                }
                // The first pass returns only a full batch. After any wake-up (timeout, notify or
                // spurious), any non-empty queue is returned. An empty queue keeps waiting in
                // maxWait steps, and maxWait 0 waits until notified.
                if (queue.size() >= batchSize || (waited && !queue.isEmpty())) {
                    break;
                }
                try {
                    waited = true;
                    queueMonitor.wait(maxWait);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new BatchQueueClosedException();
                }
            }
            // Hands over the list itself and swaps in a new one, so nothing is copied or shared
            // with enqueuers.
            List<T> items = queue;
            queue = new LinkedList<T>();
            // Re-arms the batch-ready notify for the next batch.
            notifyBatchReady = true;
            dequeues++;
            return items;
        }
    }

    /**
     * Closes this queue, waking up any dequeueing threads, which
     * then throw BatchQueueClosedException. No objects can be added after
     * close has been called.
     */
    public void close() {
        synchronized (queueMonitor) {
            closed = true;
            // notifyAll so every waiting dequeuer wakes and throws.
            queueMonitor.notifyAll();
        }
    }
}
