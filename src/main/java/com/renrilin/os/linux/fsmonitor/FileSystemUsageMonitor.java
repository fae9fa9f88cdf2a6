/*
 * Polls disk usage of ext3 mount points and tells registered listeners when usage rises above
 * their threshold. run() loops until stop(). Each pass reads /proc/mounts, works out a percentage
 * per mount point with statvfs, and notifies every listener registered under that exact path whose
 * threshold is below the percentage. The listeners map is shared between the polling thread and
 * callers of addListener/removeListener, and every access synchronizes on the map. Notification
 * runs outside the lock on a copied list.
 */
package com.renrilin.os.linux.fsmonitor;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jtux.UFile;

public class FileSystemUsageMonitor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(FileSystemUsageMonitor.class.getName());

    /**
     * Keyed by the path string given to addListener. A listener is only notified if this string
     * equals a mount point read from /proc/mounts. Each value is a TreeSet ordered by
     * ListenerEntryComparator.
     */
    private Map<String, Set<ListenerEntry>> listeners;
    private long delay;
    /**
     * Volatile so a stop() from another thread is seen by the polling loop.
     */
    private volatile boolean running;

    public FileSystemUsageMonitor(long delay) {
        // Only checked when assertions are enabled; otherwise construction proceeds on any OS.
        assert SystemProperties.isOs(Os.Linux) : "FileSystemUsageMonitor only available on LINUX";
        this.listeners = new HashMap<String, Set<ListenerEntry>>();
        this.delay = delay;
    }

    public void run() {
        // Set here rather than in the constructor, so a stop() issued before run() starts is
        // overwritten.
        this.running = true;
        while (this.running) {
            List<String> fslist = getFilesystems();
            log.trace("fslist size: " + fslist.size());
            for (String fs : fslist) {
                float utilization = getUtilization(fs);
                log.trace("fs utilization, fs: " + fs + ", utilization: " + utilization);
                List<ListenerEntry> entries = null;
                // Copying under the lock lets listeners be called without holding it. Adds and
                // removes during a notification pass neither block nor disturb the iteration.
                synchronized (this.listeners) {
                    Set<ListenerEntry> registered = this.listeners.get(fs);
                    if (registered != null) {
                        entries = new ArrayList<ListenerEntry>(registered);
                    }
                }
                // filesystems without registered listeners are skipped
                if (entries == null) {
                    continue;
                }
                for (ListenerEntry e : entries) {
                    // Strict comparison: threshold 80 with utilization 80 is not notified, but 81
                    // is. A failed reading (-1) never exceeds a threshold, since thresholds are at
                    // least 1. While usage stays above the threshold, the listener is notified
                    // again on every pass.
                    if (e.getThreshold() < utilization) {
                        log.trace("Listener threshold: " + e.getThreshold());
                        e.getListener().notify(new FileSystemUsageEvent(fs, e.getThreshold(), utilization));
                    }
                }
            }
            try {
                // An interrupt only cuts the sleep short. The loop keeps going until running is
                // false.
                Thread.sleep(this.delay);
            } catch (InterruptedException ie) {
            }
        }
    }

    public void stop() {
        this.running = false;
    }

    public void addListener(FileSystemUsageListener listener, String filesystem, long threshold) {
        // Only existence is checked, so a path that is not a mount point is accepted but never
        // matches a polled filesystem.
        File f = new File(filesystem);
        if (!f.exists()) {
            log.info("Unable to add listener: filesystem " + filesystem + " does not exist");
            return;
        }
        // Thresholds are accepted only in the range 1 to 100. Invalid input is logged and ignored.
        if (threshold <= 0) {
            log.info("Unable to add listener " + filesystem + ": threshold must be > 0");
            return;
        }
        if (threshold > 100) {
            log.info("Unable to add listener " + filesystem + ": threshold must be <= 100");
            return;
        }
        synchronized (this.listeners) {
            Set<ListenerEntry> l = this.listeners.get(filesystem);
            if (l == null) {
                // Because of the comparator, the same listener with the same threshold is stored
                // once. The same listener may still hold several entries with different
                // thresholds.
                l = new TreeSet<FileSystemUsageMonitor.ListenerEntry>(new ListenerEntryComparator());
            }
            l.add(new ListenerEntry(listener, threshold));
            this.listeners.put(filesystem, l);
        }
    }

    public void removeListener(FileSystemUsageListener listener, String filesystem, long threshold) {
        synchronized (listeners) {
            Set<ListenerEntry> l = this.listeners.get(filesystem);
            if (l == null) {
                return;
            }
            // TreeSet finds the entry through the comparator, so a fresh entry with the same
            // listener instance and threshold removes the stored one. An emptied set stays in the
            // map.
            l.remove(new ListenerEntry(listener, threshold));
        }
    }

    private float getUtilization(String path) {
        try {
            UFile.s_statvfs stats = new UFile.s_statvfs();
            UFile.statvfs(path, stats);
            // nonroot total
            long used = stats.f_blocks - stats.f_bfree;
            long u100 = (used * 100);
            // Leaves out the root-reserved blocks, so the percentage is relative to the space
            // usable by non-root users.
            long nonroot_total = used + stats.f_bavail;
            // Integer division rounded up. Example: used 151 and f_bavail 850 give 15100 / 1001 =
            // 15, remainder 85, so 16. A zero denominator throws ArithmeticException, which is
            // caught and yields -1.
            float pct = (u100 / nonroot_total) + ((u100 % nonroot_total != 0) ? 1 : 0);
            return pct;
        } catch (Exception e) {
            log.info("Exception in getUtilization " + e, e);
        }
        // Reached only after an exception; -1 means the reading failed.
        return -1;
    }

    private List<String> getFilesystems() {
        try {
            List<String> rv = new LinkedList<String>();
            File mounts = new File("/proc/mounts");
            if (!mounts.exists()) {
                return rv;
            }
            if (!mounts.canRead()) {
                return rv;
            }
            FileReader mountsreader = new FileReader(mounts);
            BufferedReader r = new BufferedReader(mountsreader);
            String line;
            while ((line = r.readLine()) != null) {
                // Splits a mounts line on whitespace; column 1 is the mount point and column 2 the
                // filesystem type.
                String[] cols = line.split("\\s+");
                // Only ext3 mounts are polled, and mount points beginning with /dev are skipped.
                if (cols[2].equals("ext3") && !cols[1].startsWith("/dev")) {
                    rv.add(cols[1]);
                }
            }
            r.close();
            mountsreader.close();
            return rv;
        } catch (Exception e) {
            log.info("Exception in getFilesystems " + e, e);
        }
        // On any failure the pass sees no filesystems and just sleeps.
        return new LinkedList<String>();
    }

    // inner classes

    /**
     * holds listener info, equality based listener instance, compares to others using threshold
     */
    class ListenerEntry {

        /**
         * ListenerEntry does not override equals, so set membership is decided by
         * ListenerEntryComparator only.
         */
        private FileSystemUsageListener listener;
        private long threshold;

        public ListenerEntry(FileSystemUsageListener listener, long threshold) {
            this.listener = listener;
            this.threshold = threshold;
        }

        public FileSystemUsageListener getListener() {
            return listener;
        }

        public long getThreshold() {
            return threshold;
        }

    }

    /**
     * compares threshold then listener (equality based on listener instance)
     */
    class ListenerEntryComparator implements Comparator<ListenerEntry> {

        /**
         * Sorts by ascending threshold, then by listener. Returns 0 only when both threshold and
         * listener instance match.
         */
        public int compare(ListenerEntry l1, ListenerEntry l2) {
            if (l1.getThreshold() < l2.getThreshold()) {
                return -1;
            } else if (l1.getThreshold() > l2.getThreshold()) {
                return 1;
            } else {
                if (l1.getListener() == l2.getListener()) {
                    return 0;
                } else {
                    // Orders different listeners at an equal threshold by identity hash so that
                    // both stay in the TreeSet.
                    int h1 = System.identityHashCode(l1.getListener());
                    int h2 = System.identityHashCode(l2.getListener());
                    return (h1 < h2) ? -1 : 1;
                }
            }
        }

    }

}
