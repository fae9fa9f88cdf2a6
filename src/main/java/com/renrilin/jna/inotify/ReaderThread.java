package com.renrilin.jna.inotify;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.BlockingQueue;

/**
 * This thread repeatedly calls InotifyManager.drainEventsToQueue(), which reads events from inotify and places them
 * on the given queue, until it is killed.
 */
public class ReaderThread extends Thread {

    private static final Logger log = LoggerFactory.getLogger(ReaderThread.class.getName());
    private final BlockingQueue<JNAInotifyEvent> queue;
    private final InotifyManager manager;
    /**
     * Volatile so that a kill from another thread is seen by the loop.
     */
    private volatile boolean running = true;

    public ReaderThread(BlockingQueue<JNAInotifyEvent> queue, InotifyManager manager) {
        super("inotify reader thread");
        this.queue = queue;
        this.manager = manager;
    }

    @Override
    public void run() {
        log.info("Reader thread started");
        // The flag is checked only between drain calls, so a kill takes effect once the current
        // drainEventsToQueue returns.
        while (running) {
            manager.drainEventsToQueue(queue);
        }
    }

    public void kill() {
        log.info("Reader thread killed");
        running = false;
        // wakes a drain blocked on a full queue
        interrupt();
    }

    public boolean isRunning() {
        return running;
    }
}
