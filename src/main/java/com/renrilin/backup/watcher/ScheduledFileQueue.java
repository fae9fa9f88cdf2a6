/*
 * Holds the pending changed files of one set of watched paths, at most one entry per file, each
 * stamped with the time it falls due. The manager adds files as they change, takes out the due
 * ones with removeDue and sends getStats back to the set. Every method that touches the map is
 * synchronized on the queue, so watcher callbacks and the worker thread can share it.
 */
package com.renrilin.backup.watcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The changed files of one set of watched paths, each due after the set's scheduled delay. A file
 * that changes again keeps its first due time.
 */
public class ScheduledFileQueue {

    /**
     * What waits in a queue, for the backup stats.
     */
    public static final class ScheduledFileStats {
        private final int numFiles;
        private final long numBytes;
        private final long nextScheduledTime;

        ScheduledFileStats(int numFiles, long numBytes, long nextScheduledTime) {
            this.numFiles = numFiles;
            this.numBytes = numBytes;
            this.nextScheduledTime = nextScheduledTime;
        }

        public int getNumFiles() {
            return numFiles;
        }

        public long getNumBytes() {
            return numBytes;
        }

        /** -1 when nothing waits. */
        public long getNextScheduledTime() {
            return nextScheduledTime;
        }

        @Override
        public String toString() {
            return "ScheduledFileStats[numFiles=" + numFiles + ", numBytes=" + numBytes + ", nextScheduledTime=" + nextScheduledTime + "]";
        }
    }

    private final IScheduledFilePaths paths;
    /**
     * Keyed by file so a file is queued once; the linked order hands due files back in the order
     * they were first queued.
     */
    private final Map<File, ScheduledFileAction> actions = new LinkedHashMap<File, ScheduledFileAction>();
    /**
     * Starts as the set's delay; a change through setScheduledDelay only affects files added
     * afterwards.
     */
    private long scheduledDelay;

    ScheduledFileQueue(IScheduledFilePaths paths) {
        this.paths = paths;
        this.scheduledDelay = paths.getScheduledDelay();
    }

    IScheduledFilePaths getPaths() {
        return paths;
    }

    synchronized void setScheduledDelay(long scheduledDelay) {
        this.scheduledDelay = scheduledDelay;
    }

    synchronized void add(File file, long delay) {
        // An already queued file keeps its due time, so a retry delay for it is ignored too.
        if (!actions.containsKey(file)) {
            // Example: at 10,000 ms with a 5,000 ms delay the file is due at 15,000.
            actions.put(file, new ScheduledFileAction(file, System.currentTimeMillis() + delay));
        }
    }

    synchronized void add(File file) {
        add(file, scheduledDelay);
    }

    /**
     * Takes out the files that are due at the time given.
     */
    synchronized Collection<ScheduledFileAction> removeDue(long time) {
        Collection<ScheduledFileAction> due = new ArrayList<ScheduledFileAction>();
        for (Iterator<ScheduledFileAction> it = actions.values().iterator(); it.hasNext();) {
            ScheduledFileAction action = it.next();
            // Long.MAX_VALUE makes every entry due, which is how a flush empties the queue.
            if (action.getScheduledTime() <= time) {
                due.add(action);
                it.remove();
            }
        }
        return due;
    }

    synchronized ScheduledFileStats getStats() {
        long bytes = 0;
        // Stays -1 for an empty queue; otherwise the first entry sets it and later ones can only
        // lower it.
        long next = -1;
        for (ScheduledFileAction action : actions.values()) {
            bytes += action.getFileSize();
            if (next < 0 || action.getScheduledTime() < next) {
                next = action.getScheduledTime();
            }
        }
        return new ScheduledFileStats(actions.size(), bytes, next);
    }

    @Override
    public synchronized String toString() {
        return "ScheduledFileQueue[" + paths + ", #files=" + actions.size() + ", delay=" + scheduledDelay + "]";
    }
}
