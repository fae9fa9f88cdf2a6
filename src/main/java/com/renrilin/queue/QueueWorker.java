package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Worker thread for simple Queue class.
 */
public abstract class QueueWorker<T> extends Thread {

    private static final Logger log = LoggerFactory.getLogger(QueueWorker.class.getName());

    protected final Queue<T> queue;
    private T item;

    public QueueWorker(String threadName, Queue<T> queue) {
        super(threadName);
        this.queue = queue;
    }

    public T getItem() {
        // don't bother synching, shouldn't be harmful either way.
        return item;
    }

    /**
     * Loop getting items from the queue and pass them to the abstract handle method.
     * Gracefully handle exceptions
     */
    @Override
    public void run() {
        while (!this.queue.isClosed()) {
            try {
                T obj = null;
                // Same monitor Queue's methods use; removeFirst's wait releases it while idle.
                synchronized (queue) {
                    obj = queue.removeFirst();
                    item = obj;
                }
                // Null comes from empty wakeups or close; skip it and let the loop recheck
                // isClosed.
                if (obj != null) {
                    handle(obj);
                    // If handle throws, item keeps the failed element until the next removal.
                    item = null;
                }
            } catch (Throwable e) {
                log.warn("Exception handling item in QueueWorker! " + e + ", " + this, e);
            }
        }
    }

    /**
     * abstract method to implementered by the subclasses to do the work.
     * @param obj - Item to be handled
     */
    protected abstract void handle(T obj);
}
