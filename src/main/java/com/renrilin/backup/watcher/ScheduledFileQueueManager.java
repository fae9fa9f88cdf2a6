/*
 * Keeps one ScheduledFileQueue per set of watched paths and fills them from two sources: events
 * the file watcher driver pushes through the inner Watcher, and a poll of last modified times for
 * manually watched files. A daemon worker thread wakes every second, polls the manual files, then
 * hands each set its due files and fresh stats; flushScheduledFiles does the same on the caller's
 * thread with everything counted as due. updateWatchPaths keeps the driver's roots in step with
 * the sets; it does nothing before initFileWatcher, and addQueue and removeQueue do not call it.
 */
package com.renrilin.backup.watcher;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Queues the files that the file watcher driver (or the manual watching of files no driver covers)
 * reports as changed, per set of watched paths, and hands each set its due files from one worker
 * thread.
 */
public class ScheduledFileQueueManager {

    private static final Logger log = LoggerFactory.getLogger(ScheduledFileQueueManager.class.getName());

    /** How often the worker looks for due files. */
    private static final long CHECK_INTERVAL = 1000L;

    /**
     * Guarded by synchronizing on the map itself; code outside the lock works on the copy from
     * getQueues.
     */
    private final Map<IScheduledFilePaths, ScheduledFileQueue> queues = new LinkedHashMap<IScheduledFilePaths, ScheduledFileQueue>();

    /** Files watched by polling their last modified time, and that time. */
    private final Map<File, Long> manualFiles = new HashMap<File, Long>();

    /**
     * Left at 0, the manual files are polled on every worker pass.
     */
    private long manualFileChangeCheckInterval;
    private long lastManualCheck;

    private Watcher watcher;
    private boolean delayCheck;
    private final Set<File> watchedPaths = new LinkedHashSet<File>();

    private Thread worker;
    /**
     * Volatile so the worker loop sees stop() without taking the lock.
     */
    private volatile boolean running;
    /**
     * Set only while a set's handleScheduledFileActions runs; one flag for all sets, shared by the
     * worker and flushing callers.
     */
    private volatile boolean fileCheckInProgress;

    /**
     * Receives the driver's file events and queues the file in every set that selects it.
     */
    private final class Watcher extends FileWatcher {
        Watcher(IFileWatcherDriver driver) {
            super(driver);
        }

        /**
         * Creation, change and deletion are treated alike and the isDirectory hint is not used;
         * each set decides through isSelected.
         */
        private void changed(String filename) {
            schedule(new File(filename));
        }

        @Override
        public void fileCreated(String filename, Boolean isDirectory) {
            changed(filename);
        }

        @Override
        public void fileModified(String filename, Boolean isDirectory) {
            changed(filename);
        }

        @Override
        public void fileDeleted(String filename, Boolean isDirectory) {
            changed(filename);
        }

        @Override
        public void finished() {
        }
    }

    public void setManualFileChangeCheckInterval(long manualFileChangeCheckInterval) {
        this.manualFileChangeCheckInterval = manualFileChangeCheckInterval;
    }

    public void setUp() {
        log.info("ScheduledFileQueueManager set up. " + this);
    }

    public void tearDown() {
        // Stops the worker first, then the driver, then drops every queue, so a later start runs
        // with no sets until addQueue is called again.
        stop();
        if (watcher != null) {
            watcher.stop();
            watcher = null;
        }
        synchronized (queues) {
            queues.clear();
        }
    }

    public synchronized void start() {
        // A second start while running does nothing.
        if (running) {
            return;
        }
        running = true;
        worker = new Thread("ScheduledFileQueue") {
            @Override
            public void run() {
                while (running) {
                    try {
                        // Sleeping first means the first check comes about a second after start.
                        Thread.sleep(CHECK_INTERVAL);
                        checkManualFiles();
                        handleDue(System.currentTimeMillis(), null);
                    } catch (InterruptedException e) {
                        // stop() interrupts the sleep
                    } catch (Throwable e) {
                        // Any other failure is logged and the loop goes on, so one failing
                        // callback does not end the worker.
                        log.warn("Exception handling scheduled files! " + e, e);
                    }
                }
            }
        };
        // Daemon, so the worker does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        updateWatchPaths();
    }

    public synchronized void stop() {
        running = false;
        if (worker != null) {
            // The interrupt ends the sleep early so the loop can see running is false.
            worker.interrupt();
            worker = null;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFileCheckInProgress() {
        return fileCheckInProgress;
    }

    public boolean isFileWatcherInitialized() {
        return watcher != null;
    }

    /**
     * @param delayCheck true when the driver reports late (it is only woken, not trusted to push)
     */
    public void initFileWatcher(IFileWatcherDriver driver, boolean delayCheck) {
        this.delayCheck = delayCheck;
        this.watcher = new Watcher(driver);
        // Links the driver to the new watcher, then sends it the current roots.
        driver.setFileWatcher(watcher);
        updateWatchPaths();
    }

    public void addQueue(IScheduledFilePaths paths) {
        synchronized (queues) {
            // Adding a set twice keeps its existing queue and contents.
            if (!queues.containsKey(paths)) {
                queues.put(paths, new ScheduledFileQueue(paths));
            }
        }
    }

    public void removeQueue(IScheduledFilePaths paths) {
        synchronized (queues) {
            queues.remove(paths);
        }
    }

    public void setScheduledDelay(IScheduledFilePaths paths, long delay) {
        ScheduledFileQueue queue = getQueue(paths);
        if (queue != null) {
            queue.setScheduledDelay(delay);
        }
    }

    /**
     * A file that failed to back up is tried again after the delay.
     */
    public void addRetry(IScheduledFilePaths paths, File file, long delay) {
        ScheduledFileQueue queue = getQueue(paths);
        if (queue != null) {
            // If the file is already queued it keeps its earlier due time; either way the set gets
            // fresh stats.
            queue.add(file, delay);
            paths.handleScheduledFileQueueChange(queue.getStats());
        }
    }

    /**
     * Watches a file by polling its last modified time.
     */
    public void startManualWatching(File file) throws Exception {
        synchronized (manualFiles) {
            // Records the current time as the baseline, so only later changes count; adding a file
            // again resets its baseline.
            manualFiles.put(file, file.lastModified());
        }
    }

    /**
     * Hands every set its queued files now, waiting at most waitTime for a check in progress.
     */
    public void flushScheduledFiles(long waitTime) {
        waitForFileCheck(waitTime);
        // Long.MAX_VALUE makes every queued file due; files are handed out on the caller's thread,
        // and the wait only covers a pass already in progress.
        handleDue(Long.MAX_VALUE, null);
    }

    public void flushScheduledFiles(IScheduledFilePaths paths, long waitTime) {
        waitForFileCheck(waitTime);
        handleDue(Long.MAX_VALUE, paths);
    }

    public void updateStats() {
        for (ScheduledFileQueue queue : getQueues()) {
            queue.getPaths().handleScheduledFileQueueChange(queue.getStats());
        }
    }

    /**
     * Has the driver watch the top level paths of all the sets.
     */
    public void updateWatchPaths() {
        if (watcher == null) {
            return;
        }
        Set<File> paths = new LinkedHashSet<File>();
        for (ScheduledFileQueue queue : getQueues()) {
            Collection<Path> toWatch = queue.getPaths().getPathsToWatch();
            if (toWatch != null) {
                for (Path p : toWatch) {
                    paths.add(new File(p.getSafePath()));
                }
            }
        }
        IFileWatcherDriver driver = watcher.getDriver();
        synchronized (watchedPaths) {
            // Roots watched before but no longer wanted: old A, B and new B, C give A to stop.
            Collection<File> removed = new ArrayList<File>(watchedPaths);
            removed.removeAll(paths);
            if (!removed.isEmpty()) {
                driver.stopWatchingAll(removed);
            }
            try {
                // All wanted roots are passed each time, including ones already watched.
                driver.startWatching(paths, true);
            } catch (Exception e) {
                log.warn("Unable to watch paths! " + paths + ", " + e, e);
            }
            // The record is replaced even when startWatching failed.
            watchedPaths.clear();
            watchedPaths.addAll(paths);
        }
        if (delayCheck) {
            driver.wakeup();
        }
    }

    private void schedule(File file) {
        for (ScheduledFileQueue queue : getQueues()) {
            // A file selected by several sets is queued in each of them.
            if (queue.getPaths().isSelected(file)) {
                queue.add(file);
                queue.getPaths().handleScheduledFileQueueChange(queue.getStats());
            }
        }
    }

    private void checkManualFiles() {
        long now = System.currentTimeMillis();
        // Example: with a 5,000 ms interval and the one second worker pass, about every fifth pass
        // polls.
        if (now - lastManualCheck < manualFileChangeCheckInterval) {
            return;
        }
        lastManualCheck = now;
        Collection<File> changed = new ArrayList<File>();
        synchronized (manualFiles) {
            for (Map.Entry<File, Long> e : manualFiles.entrySet()) {
                // File.lastModified returns 0 for a missing file, so a deletion also counts as a
                // change.
                long lastModified = e.getKey().lastModified();
                if (lastModified != e.getValue().longValue()) {
                    e.setValue(lastModified);
                    changed.add(e.getKey());
                }
            }
        }
        // Scheduling runs after the manualFiles lock is released, so set callbacks never run under
        // it.
        for (File file : changed) {
            schedule(file);
        }
    }

    private void handleDue(long time, IScheduledFilePaths only) {
        for (ScheduledFileQueue queue : getQueues()) {
            // The filter compares by identity, not equals.
            if (only != null && queue.getPaths() != only) {
                continue;
            }
            Collection<ScheduledFileAction> due = queue.removeDue(time);
            if (!due.isEmpty()) {
                // The flag only covers the callback; stats are sent after it clears.
                fileCheckInProgress = true;
                try {
                    queue.getPaths().handleScheduledFileActions(due);
                } finally {
                    fileCheckInProgress = false;
                }
                queue.getPaths().handleScheduledFileQueueChange(queue.getStats());
            }
        }
    }

    private void waitForFileCheck(long waitTime) {
        long end = System.currentTimeMillis() + waitTime;
        // Polls every 50 ms; a zero or negative waitTime returns at once, and an interrupt ends
        // the wait early.
        while (fileCheckInProgress && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private ScheduledFileQueue getQueue(IScheduledFilePaths paths) {
        synchronized (queues) {
            return queues.get(paths);
        }
    }

    private Collection<ScheduledFileQueue> getQueues() {
        synchronized (queues) {
            // A copy, so callers iterate and call out to sets without holding the map lock.
            return new ArrayList<ScheduledFileQueue>(queues.values());
        }
    }

    @Override
    public String toString() {
        return "ScheduledFileQueueManager[running=" + running + ", watcher=" + (watcher != null) + ", #queues=" + queues.size()
                + ", #manualFiles=" + manualFiles.size() + ", manualFileChangeCheckInterval=" + manualFileChangeCheckInterval + "]";
    }
}
