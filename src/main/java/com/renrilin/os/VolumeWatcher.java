/*
 * Keeps a cache of the current root volumes and tells registered handlers what changed between
 * polls. AWorker drives the cycle: initialize fills the cache and hands each handler the starting
 * list, then doWork and delay alternate, with delay waiting up to the current delay on this
 * object's monitor. Each doWork compares a snapshot of the cache with a fresh list, so a handler
 * only hears about changes that happened after the previous poll. Two locks are used: this object
 * guards the handler set, and the volumes map guards the cache.
 */
package com.renrilin.os;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Periodically polls the root volumes and notifies registered handlers when volumes appear or disappear.
 */
public class VolumeWatcher extends AWorker {

    private static final Logger log = LoggerFactory.getLogger(VolumeWatcher.class.getName());

    /**
     * Poll interval in milliseconds; also replaces any non-positive value passed to setDelay.
     */
    private static final long DEFAULT_DELAY = 10000;

    /**
     * Kept so resetDelay can restore the interval given to the constructor after setDelay changed
     * it.
     */
    private final long originalDelay;
    private long delay;

    private final Set<IVolumeHandler> handlers = new HashSet<>();
    /**
     * Keyed by each volume's root directory, so a volume counts as the same across polls when its
     * root File is equal.
     */
    private final Map<File, Volume> volumes = new HashMap<>();

    public VolumeWatcher() {
        this(DEFAULT_DELAY);
    }

    public VolumeWatcher(final long delay) {
        super("VolumeWatcher");
        this.originalDelay = delay;
        this.delay = delay;
    }

    public void setDelay(long delay) {
        // Zero or negative values fall back to the 10000 ms default rather than being passed to
        // wait.
        delay = delay <= 0 ? DEFAULT_DELAY : delay;
        this.delay = delay;
        // Prompts the worker so the new interval can take effect without finishing the old wait
        // first.
        wakeup();
    }

    public void resetDelay() {
        // Unlike setDelay this does not call wakeup, so the restored interval is used from the
        // next wait onward.
        this.delay = this.originalDelay;
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    @Override
    public void wakeup() {
        super.wakeup();
    }

    public final synchronized void addHandler(IVolumeHandler handler) {
        handlers.add(handler);
    }

    public final synchronized void removeHandler(IVolumeHandler handler) {
        handlers.remove(handler);
    }

    private final synchronized List<IVolumeHandler> getHandlers() {
        // Returns a copy so handlers can be called after this object's lock is released.
        return new ArrayList<>(handlers);
    }

    protected List<Volume> getVolumes() {
        return RootPaths.getRootFiles();
    }

    public List<Volume> getCachedVolumes() {
        synchronized (volumes) {
            return new ArrayList<>(volumes.values());
        }
    }

    /**
     * Returns false when getVolumes yields null, leaving the cache untouched; otherwise clear and
     * refill happen under one lock, so readers never see a half-built map.
     */
    private final boolean populateVolumes() {
        final List<Volume> toWatch = getVolumes();
        if (toWatch != null) {
            synchronized (this.volumes) {
                this.volumes.clear();
                for (final Volume volume : toWatch) {
                    this.volumes.put(volume.getRootDir(), volume);
                }
            }
            return true;
        }
        return false;
    }

    public synchronized void log() {
        // Takes this object's lock first and then the map's lock.
        synchronized (this.volumes) {
            log.info("VolumeWatcher.volumes=" + this.volumes);
        }
    }

    @Override
    protected void initialize() throws Exception {
        super.initialize();
        populateVolumes();

        // Handlers added after initialize receive only later changes, never this starting list.
        final List<Volume> copy = getCachedVolumes();
        for (final IVolumeHandler handler : getHandlers()) {
            handler.initialVolumes(copy);
        }
    }

    @Override
    protected void doWork() throws Throwable {
        final Map<File, Volume> removed;
        synchronized (this.volumes) {
            // Snapshot of the previous poll; after the loops below it holds only the volumes that
            // disappeared.
            removed = new HashMap<>(volumes);
        }

        final boolean validList = populateVolumes();
        // A null list is treated as a failed read, not as every volume being removed, so no events
        // fire and the cache keeps its old contents.
        if (!validList) {
            log.info("VW:: Empty volume list, skipping check");
            return;
        }

        // Example: the old keys are A and B and the new keys are B and C; added becomes [C], and
        // removed drops B and keeps A.
        final List<Volume> added = new ArrayList<>();
        synchronized (this.volumes) {
            for (final Volume v : this.volumes.values()) {
                if (!removed.containsKey(v.getRootDir())) {
                    added.add(v);
                }
            }
            for (final Iterator<File> iterator = removed.keySet().iterator(); iterator.hasNext();) {
                final File oldFile = iterator.next();
                if (this.volumes.containsKey(oldFile)) {
                    iterator.remove();
                }
            }
        }

        // Handlers are called only when something changed, and with no lock held.
        if ((added.size() > 0) || (removed.size() > 0)) {
            final List<IVolumeHandler> copy = getHandlers();
            final Collection<Volume> values = removed.values();
            log.info("VW:: Changed - added=" + added + ", removed=" + values);
            for (final IVolumeHandler handler : copy) {
                handler.changedVolumes(added, values);
            }
        }
    }

    @Override
    protected void delay() throws InterruptedException {
        synchronized (this) {
            try {
                // Holds the same monitor as the synchronized methods, so those methods wait while
                // the worker is inside wait only until it releases the monitor.
                wait(this.delay);
            } catch (final InterruptedException e) {
                Thread.interrupted();
            }
        }
    }

    @Override
    protected boolean handleException(final Throwable e) {
        final DebugException d = new DebugException("Exception in NetworkInterfaceWatcher! " + e, e);
        log.warn(d.getMessage(), d);
        // Returning true reports every exception as handled, after logging it at warn level.
        return true;
    }

    public interface IVolumeHandler {
        void initialVolumes(Collection<Volume> roots);

        void changedVolumes(Collection<Volume> added, Collection<Volume> removed);
    }

}
