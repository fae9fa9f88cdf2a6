/*
 * Batches offered elements: each successful offer stores the element in the delegate and asks a
 * single background thread to drain. That thread sleeps for the current window, then moves
 * everything stored so far into one collection and passes it to the callback. Only the overridden
 * offer schedules a drain.
 */
package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ForwardingBlockingQueue;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wraps any BlockingQueue and provides "store and forward" behavior: offered elements are stored in the backing
 * BlockingQueue, and once a fixed time window has passed they are drained from it and handed together to a given
 * callback.
 */
public class StoreAndForwardQueue<T> extends ForwardingBlockingQueue<T> {
    private static final Logger log = LoggerFactory.getLogger(StoreAndForwardQueue.class);

    private BlockingQueue<T> delegate;
    /**
     * With capacity 1, one thread and DiscardPolicy, at most one drain runs and one waits; later
     * requests are dropped, since a pending drain collects their elements anyway.
     */
    private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(1);
    private ThreadPoolExecutor exec;
    private Function<Collection<T>,Void> func;
    private Supplier<Long> windowSize;
    private String name;

    public StoreAndForwardQueue(BlockingQueue<T> delegate, Function<Collection<T>,Void> func,
            Supplier<Long> windowSize,
            String name) {
        this.delegate = delegate;
        this.func = func;
        this.windowSize = windowSize;
        this.name = name;
        this.exec =
                new ThreadPoolExecutor(1, 1, 1000L, TimeUnit.MILLISECONDS, queue,
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat(name + " %1$d").build(),
                new ThreadPoolExecutor.DiscardPolicy());
        // Starts the thread now, so the first offer's drain is picked up at once.
        exec.prestartAllCoreThreads();
    }

    @Override
    protected BlockingQueue<T> delegate() {
        return delegate;
    }

    @Override
    public boolean offer(T t) {
        if (delegate().offer(t)) {
            exec.execute(new DrainRunnable());
            return true;
        }
        return false;
    }

    private class DrainRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // The window is read on each drain, so a changed supplier value applies to the
                // next batch.
                Thread.sleep(windowSize.get());
            } catch (InterruptedException ie) {
                log.info("Interruption while waiting", ie);
                // Returning here leaves the stored elements in the delegate for a later drain.
                return;
            }
            Collection<T> foo = new LinkedList<T>();
            delegate.drainTo(foo);
            // A drain that ran after another emptied the delegate finds nothing, so the callback
            // never receives an empty batch.
            if (foo.isEmpty()) {
                return;
            }
            func.apply(foo);
        }
    }
}
