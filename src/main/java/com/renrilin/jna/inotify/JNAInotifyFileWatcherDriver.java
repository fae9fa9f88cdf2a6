package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * File watcher driver that uses iNotify to watch files on a Linux system. This class creates the threads that will be
 * used to handle the file watching.
 */
public class JNAInotifyFileWatcherDriver implements IFileWatcherDriver, IBackupPathsListener {

    private static final Logger log = LoggerFactory.getLogger(JNAInotifyFileWatcherDriver.class.getName());

    private final InotifyManager manager;
    private ReaderThread reader;
    private HandlerThread handler;
    private final BlockingQueue<JNAInotifyEvent> queue;
    /**
     * Bounds the queue shared by the reader and handler threads to 100 pending events.
     */
    private final int queueSize = 100; // capacity of the event queue
    private FileWatcher watcher;
    private final IBackupPathsRules rules;
    private final AtomicBoolean startedFlag = new AtomicBoolean(false);
    private JNAInotifyWorker worker;

    /**
     * Create a JNAInotify file watcher driver.
     * @param rules used to determine if a directory is something we watch
     * @throws IOException if the platform is not supported or if there is an exception while creating the
     * InotifyManager
     */
    public JNAInotifyFileWatcherDriver(IBackupPathsRules rules) throws IOException {
        this.manager = new InotifyManager();
        this.rules = rules;

        // Confirm that the current platform is supported by this driver implementation
        if (!manager.isSupportedPlatform()) {
            throw new IOException("Platform is not supported, glibc: " + manager.getGlibcVersion() + ", kernel: "
                + manager.getKernelVersion());
        }

        queue = new LinkedBlockingQueue<JNAInotifyEvent>(queueSize);

        try {
            // The manager is started before the reader, which drains events from it. Any failure
            // here is rethrown as an IOException and the flag is never set.
            manager.start();
            reader = new ReaderThread(queue, manager);
            reader.start();
        } catch (Exception e) {
            throw new IOException("Unable to start InotifyManager - " + e);
        }

        // Set only once the reader is running. Until then, setFileWatcher and stop do nothing.
        startedFlag.set(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setFileWatcher(FileWatcher watcher) {
        // The handler thread starts here rather than in the constructor because it needs the
        // watcher to deliver events to.
        if (!startedFlag.get()) {
            return;
        }

        this.watcher = watcher;

        log.info("Starting handler thread, FileWatcher class: " + watcher.getClass().getName());

        handler = new HandlerThread(queue, manager, watcher);
        handler.start();
    }

    /**
     * Stop all of the threads.
     */
    @Override
    public synchronized void stop() {
        if (!startedFlag.get()) {
            return;
        }

        // Stop the worker thread
        if (worker != null) {
            // This only clears the worker's running flag. Its thread is not joined and may still
            // be inside a watch call.
            worker.stop();
        }

        if (reader != null) {
            try {
                reader.kill();
                // Waits at most one second. The reference is cleared even if the thread is still
                // alive. If interrupted, the reference is kept and shutdown carries on.
                reader.join(1000);
                reader = null;
            } catch (InterruptedException ie) {
                log.info("Interrupted while waiting for reader thread to die", ie);
            }
        }

        if (handler != null) {
            try {
                handler.kill();
                handler.join(1000);
                handler = null;
            } catch (InterruptedException ie) {
                log.info("Interrupted while waiting for handler thread to die", ie);
            }
        }

        log.info("All threads dead");

        // The manager is stopped only after both threads have been told to exit and waited on.
        manager.stop();

        if (watcher != null) {
            watcher.finished();
        }

        // Cleared last, so a repeated stop returns early.
        startedFlag.set(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addBackupDirectory(File path) throws Exception {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void addBackupFile(File path) throws Exception {}

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWatchCount() {
        return manager.getWatchCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        // Tell any existing worker to stop, then start a new worker on a new thread
        if (worker != null) {
            worker.stop();
        }

        // The previous worker is only flagged, so for a short time both may call into the same
        // manager.
        worker = new JNAInotifyWorker(paths, watchSubDirs, rules, manager);
        (new Thread(worker)).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void wakeup() {
        // TODO: add way to wake up worker thread.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasBackupPaths() {
        // Always reports that paths exist.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void stopWatchingAll(Collection<File> paths) {
        // Stop the worker thread
        if (worker != null) {
            worker.stop();
        }

        // TODO: This code is a bit lazy - we should probably just say stop watching for everything given in "paths", but
        // then we'd have to make sure we also remove from the InotifyManager object

        // Restart the reader and manager, clearing the watches
        try {
            // The reader is killed before the manager restarts, so it is not draining a manager
            // that is being reset.
            if (reader != null) {
                reader.kill();
                reader.join(1000);
                reader = null;
            }
        } catch (InterruptedException ie) {
            log.info("Interrupted while waiting for reader thread to die", ie);
            reader = null;
            Thread.currentThread().interrupt();
        }

        try {
            // A failed restart is only logged. The reader is started again regardless.
            manager.restart();
        } catch (IOException ioe) {
            log.info("IOException while waiting for InotifyManager to restart", ioe);
        }

        // Restart the reader thread
        if (reader == null) {
            log.info("Starting reader thread");
            reader = new ReaderThread(queue, manager);
            reader.start();
        }
    }
}
