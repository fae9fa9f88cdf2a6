/*
 * Keeps one BackupSet per configured backup set, finds new or changed files by running full
 * directory scans on a background ScanWorker thread, and feeds a scheduled file queue from a file
 * watcher driver chosen for the operating system. setUp must run before start; otherwise start
 * only logs and does nothing. Each worker cycle picks the sets that should scan, runs runFullScan
 * over them, then starts the file queue and waits up to a minute unless woken. BackupSetResource
 * is handed to every BackupSet; its check method is called during scanning and watching, and it
 * throws ScanStopped subclasses when permission, pause, busy, battery or schedule state no longer
 * allow work. Scanner state is guarded by this object's monitor, the set map by its own monitor,
 * and the error-rescan flag by errorMonitor.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.watcher.ScheduledFileQueueManager;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.jna.SolarisUtils;
import com.renrilin.jna.fen.OpenSolarisFileWatcherDriver;
import com.renrilin.jna.inotify.JNAInotifyFileWatcherDriver;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.mac.spotlight.Spotlight;
import com.renrilin.os.mac.spotlight.SpotlightFileWatcherDriver;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.io.Win32FileWatcherDriver;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;

/**
 * A scanner to scan all of the backup sets, and watch directories for new files to backup.
 * <p>
 * Full scanner - scans down the entire directory tree of the backup sets (re-syncs).
 * <p>
 * File watcher - watches for new files to add to the backup/scan queue. Uses OS specific APIs where available.
 */
public final class BackupSetsManager implements VolumeWatcher.IVolumeHandler {
    private static final Logger log = LoggerFactory.getLogger(BackupSetsManager.class.getName());
    static final String LOG_PREFIX = "BSM:: ";
    /**
     * 10,000 ms. It limits how often BackupSetResource.check re-evaluates getScanOkCode, and it is
     * also how long start waits for an earlier scan to finish.
     */
    private static final long OK_INTERVAL = 1 * 1000L * 10L; // Only check if ok once every 10 seconds.
    /**
     * 60,000 ms. A scan that follows an error rescan pauses this long first, unless stopScanner
     * wakes it sooner.
     */
    private static final long ERROR_RESCAN_DELAY = 1 * 1000L * 60L;
    /**
     * Volume watcher delay used only while scanInProgress is true; scanStopped restores the
     * default.
     */
    private static final long FAST_VOLUME_WATCHER_DELAY = 500L;
    /**
     * Construction time. On Macintosh, initFileWatcherDriver measures its three-minute Spotlight
     * grace period from this moment.
     */
    private final long created;

    /**
     * Ensures backupManager.watcherUnavailable is called at most once, even though
     * initFileWatcherDriver can run many times.
     */
    private boolean indicatedWatcherUnavailable;
    private final BackupManager backupManager;
    private final BackupSetResource resource;

    private final ScanWorker scanWorker;
    /**
     * True from start until stopScanner; the worker thread may be between scans. scanInProgress is
     * narrower and is true only between scanStarted and scanStopped.
     */
    private boolean scannerRunning;
    private boolean scanInProgress;
    private final ScheduledFileQueueManager scheduledFileQueueMgr;
    private boolean setUp;

    // Backup sets to scan immediately, regardless of pause, busy or battery state.
    private Set<Long> scanNowSetIds;

    // Set while an error rescan is pending
    private boolean errorRescan;
    /**
     * Separate lock for errorRescan, so callers that request an error rescan never contend for the
     * manager's monitor.
     */
    private final Object[] errorMonitor = new Object[0];

    /**
     * Guarded by its own monitor. Entries are inserted in the order the config map yields new ids,
     * and getBackupSets hands out copies so callers can iterate without holding the lock.
     */
    private final LinkedHashMap<Long, BackupSet> backupSets = new LinkedHashMap<Long, BackupSet>();

    public BackupSetsManager(BackupManager backupManager) {
        this.created = System.currentTimeMillis();
        this.backupManager = backupManager;

        ThrottlerManager.ThrottlerInstance throttlerInstance = backupManager.getThrottler().getInstance();

        IMetadataHandler metadataHandler = MetadataServices.getInstance().getHandler();

        RootPaths roots = backupManager.getRoots();
        // The resource is shared by every BackupSet. It must exist before updateBackupSets runs,
        // because each new BackupSet receives it.
        this.resource = new BackupSetResource(throttlerInstance, roots, metadataHandler);

        this.scanWorker = new ScanWorker();

        this.scheduledFileQueueMgr = new ScheduledFileQueueManager();
        // Reads the manual check interval once, at construction; later config changes do not reach
        // the queue manager through this path.
        long manualCheckInterval = getConfig().manualFileChangeCheckInterval.getValue();
        scheduledFileQueueMgr.setManualFileChangeCheckInterval(manualCheckInterval);
    }

    /**
     * The file watcher driver is set up only when source backup is allowed. Passing true to
     * updateBackupSets tags its log lines with "[setup]" and skips the immediate rescan of newly
     * found sets.
     */
    public synchronized void setUp() {
        this.setUp = true;
        scheduledFileQueueMgr.setUp();

        if (backupManager.isSourceBackupAllowed())
            initFileWatcherDriver();

        updateBackupSets(true);
    }

    public synchronized void tearDown() {
        // Stopping first means the worker and the file queue stop using the sets before they are
        // cleared and torn down.
        stop();

        tearDownBackupSets();

        scheduledFileQueueMgr.tearDown();

        setUp = false;
    }

    void wakeupScanner() {
        scanWorker.wakeup();
    }

    public void errorRescan(Long backupSetId) {
        // At most one RescanWork is queued at a time. The flag stays set until the next
        // runFullScan passes waitIfErrorRescan, so repeated errors in that window only log at
        // trace level.
        synchronized (errorMonitor) {
            if (!errorRescan) {
                errorRescan = true;
                backupManager.enqueueBackupWork(new RescanWork(backupSetId));
            } else
                log.trace(msg("Error rescan already issued"));
        }
    }

    private BackupConfig getConfig() {
        return backupManager.getConfig();
    }

    public Collection<ScanStats> getAllScanStats() {
        Collection<ScanStats> allStats = new ArrayList<ScanStats>();
        for (BackupSet set : getBackupSets()) {
            allStats.add(set.getScanStats());
        }
        return allStats;
    }

    public ScanStats getScanStats(Long setId) {
        // Returns null for an id that is not in the map.
        BackupSet backupSet = getBackupSet(setId);
        return backupSet != null ? backupSet.getScanStats() : null;
    }

    public void updateScheduledFileQueueStats() {
        scheduledFileQueueMgr.updateStats();
    }

    public synchronized void start() {
        if (setUp) {
            if (!scannerRunning) {
                // isOkToRun passes a null set, so the run-window test is skipped. Waiting up to
                // OK_INTERVAL lets a scan that is still unwinding from a previous stop clear
                // scanInProgress before the worker restarts.
                if (isOkToRun()) {
                    waitUntilStopped(OK_INTERVAL);
                    log.debug(msg("Starting BackupSetsManager scanner."));
                    scannerRunning = true;
                    scanWorker.start();
                }
            } else if (log.isTraceEnabled()) {
                log.trace(msg("BackupSetsManager scanner is already running."));
            }
        } else {
            log.info(msg("BackupSetsManager is not setup when trying to start."));
        }
    }

    private boolean isOkToRun() {
        return getScanOkCode(null) == ScanOkCode.Ok;
    }

    private ScanOkCode getScanOkCode(final BackupSet set) {
        // Checks run in a fixed order and the first failure wins. Permission is checked even for
        // manual scans. A non-null scanNowSetIds then bypasses the pause, busy, battery and
        // run-window checks. Example: a system that is both paused and busy reports Paused.
        boolean allowed = backupManager.isSourceBackupAllowed();
        if (!allowed) {
            log.debug(msg("BackupSetsManager does not have permission to run."));
            return ScanOkCode.NoPermission;
        }

        if (scanNowSetIds != null) {
            // We're running a manual scan.  Do it no matter what.
            return ScanOkCode.Ok;
        }

        boolean paused = backupManager.isSystemPaused();
        if (paused) {
            log.info(msg("BackupSetsManager is not enabled because system is paused."));
            return ScanOkCode.Paused;
        }

        boolean busy = backupManager.isSystemBusy();
        if (busy) {
            log.info(msg("BackupSetsManager is not enabled because system is busy."));
            return ScanOkCode.Busy;
        }

        boolean battery = backupManager.isBatteryBlocked();
        if (battery) {
            log.info(msg("BackupSetsManager is not enabled because system is on battery."));
            return ScanOkCode.Battery;
        }

        // Only a specific set has a run window. With a null set, a passing system state yields Ok.
        if (set != null) {
            boolean withinRunWindow = set.isWithinRunWindow();
            if (!withinRunWindow) {
                log.info(msg("BackupSet is not enabled because not within run window. " + set));
                return ScanOkCode.OutOfSchedule;
            }
        }

        return ScanOkCode.Ok;
    }

    public synchronized void stop() {
        // Any throwable is logged rather than rethrown, so tearDown and the worker's delay still
        // finish after a failed stop.
        try {
            scheduledFileQueueMgr.stop();
            stopScanner();
        } catch (Throwable ex) {
            DebugException debugException = new DebugException(msg("Exception stopping BackupSetsManager! e=" + ex), ex);
            log.warn(debugException.getMessage(), debugException);
        }
    }

    /**
     * Wait for the full scan to stop, up to the given time.
     */
    private synchronized void waitUntilStopped(long timeToWait) {
        // Polls in 500 ms wait() slices on this monitor, which releases the lock so
        // wakeupScanWorkerWaiters can notify. The timeout is checked only after each slice, so
        // with timeToWait=2000 the method returns after roughly 2,000 to 2,500 ms. An interrupt
        // clears the thread's interrupt flag and the loop keeps waiting.
        if (scanInProgress) {
            log.debug(msg("Waiting for current scan to completely stop before restarting."));
            long start = System.currentTimeMillis();
            while (scanInProgress) {
                try {
                    wait(500);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                }

                long duration = System.currentTimeMillis() - start;
                if (duration > timeToWait) {
                    log.warn(msg("Waited long enough for scan to stop - timeToWait=" + timeToWait + ", duration=" + duration));
                    return;
                }
            }

            if (log.isTraceEnabled())
                log.trace(msg("Done waiting for scan to stop - time(ms)=" + (System.currentTimeMillis() - start)));
        }
    }

    public synchronized void stopScanner() {
        if (scannerRunning) {
            log.debug(msg("Stopping BackupSetsManager scanner."));
            scannerRunning = false;
            scanWorker.stop();
            // A scan parked in waitIfErrorRescan is released so it can reach
            // BackupSetResource.check and notice that the scanner stopped.
            wakeupErrorRescan();
            waitUntilStopped(2000);
        }
    }

    private void startScheduledFileQueue() {
        synchronized (this) {
            // Called from every ScanWorker delay cycle while work is allowed, so the driver check
            // repeats until the queue starts.
            if (!scheduledFileQueueMgr.isRunning()) {
                if (backupManager.isSourceBackupAllowed()) {
                    // A false result means the Spotlight grace period is still running, so the
                    // queue stays stopped and the next cycle tries again.
                    if (!initFileWatcherDriver())
                        return; // We are still waiting for spotlight.

                    log.debug(msg("Starting Scheduled file queue."));
                    scheduledFileQueueMgr.start();
                } else if (log.isTraceEnabled())
                    log.trace(msg("Scheduled file queue does not have permission to run."));
            } else if (log.isTraceEnabled())
                log.trace(msg("Scheduled file queue is already running."));
        }
    }

    /**
     * @return false only while still waiting for Spotlight to become available.
     */
    private boolean initFileWatcherDriver() {
        // Check and initialize file watcher driver if we are allowed / configured to do so.
        log.info(msgShort("Initializing scheduled file queue watcher driver."));

        // Does nothing once the queue manager already has a watcher, so repeated calls are cheap.
        if (!scheduledFileQueueMgr.isFileWatcherInitialized()) {
            // Need to clear this out first in case driver can't be initialized.
            resource.setBackupPathsListener(null);

            IFileWatcherDriver driver = null;
            try {
                Os os = SystemProperties.getOs();
                if (os.equals(Os.Windows)) {
                    driver = new Win32FileWatcherDriver();
                } else if (os.equals(Os.Macintosh)) {
                    // Spotlight may not be ready yet.  Give it up to 3 minutes.
                    boolean spotlightAvailable = Spotlight.getInstance().isSpotlightAvailable();
                    // If Spotlight is still missing after three minutes, driver stays null, the
                    // method falls through to the unavailable branch and returns true, so the
                    // queue starts without a watcher.
                    if (spotlightAvailable) {
                        driver = new SpotlightFileWatcherDriver();
                        long checkInterval = getConfig().fileChangeCheckInterval.getValue();
                        ((SpotlightFileWatcherDriver) driver).setCheckInterval(checkInterval);
                    } else if (System.currentTimeMillis() - created < (1000 * 60 * 3)) {
                        log.debug(msg("Spotlight is not available but we haven't waited 3 minutes.  Giving it more time."));
                        return false;
                    }
                } else if (os.equals(Os.Linux)) {
                    driver = new JNAInotifyFileWatcherDriver(new BackupPathsRules());
                    // On Linux and OpenSolaris the same object is both driver and paths listener,
                    // so the resource can push backup path changes to it. BackupPathsRules lets
                    // the driver ask whether a file belongs to any set.
                    resource.setBackupPathsListener((IBackupPathsListener) driver);
                } else if (os.equals(Os.Solaris)) {
                    final OsVersion osVersion = SolarisUtils.getOSVersion(os);
                    // Solaris versions other than OpenSolaris get no driver and are reported as
                    // watcher unavailable.
                    if (osVersion.equals(OsVersion.OpenSolaris)) {
                        driver = new OpenSolarisFileWatcherDriver(new BackupPathsRules());
                        resource.setBackupPathsListener((IBackupPathsListener) driver);
                    }
                }
            } catch (Exception e) {
                // An exception during driver creation leaves driver null, and the unavailable path
                // below handles it.
                String msg = msg("Exception initializing WatcherDriver - e=" + e);
                log.warn(msg, new DebugException(msg, e));
            }

            if (driver != null) {
                // The delay-check flag is true only on Macintosh.
                boolean delayCheck = SystemProperties.isOs(Os.Macintosh); // Needed for spotlight.
                scheduledFileQueueMgr.initFileWatcher(driver, delayCheck);
            } else if (!indicatedWatcherUnavailable) {
                indicatedWatcherUnavailable = true;
                backupManager.watcherUnavailable();
            }
        }

        return true;
    }

    public boolean isRunning() {
        return (isScannerRunning() || isWatcherRunning());
    }

    private boolean isScannerRunning() {
        return scannerRunning;
    }

    public boolean isScanInProgress() {
        return scanInProgress;
    }

    public boolean isUpdateInProgress() {
        // Also counts an in-flight file check by the scheduled queue, so it can be true while no
        // full scan is running.
        return scanInProgress || scheduledFileQueueMgr.isFileCheckInProgress();
    }

    private boolean isWatcherRunning() {
        return scheduledFileQueueMgr.isRunning();
    }

    //**************************** Backup Sets **********************************//
    private BackupSet getBackupSet(Long id) {
        BackupSet set;
        synchronized (backupSets) {
            set = backupSets.get(id);
        }
        return set;
    }

    public final void updateBackupSets() {
        updateBackupSets(false);
    }

    private final void updateBackupSets(boolean setup) {
        // The map is reconciled under the lock, while queue changes, deletes and rescans happen
        // after it is released. Example: config ids {1,2,3} against map ids {2,4} adds sets 1 and
        // 3, updates 2 and removes 4.
        ArrayList<Long> addedIds = new ArrayList<Long>();
        ArrayList<BackupSet> addedSets = new ArrayList<BackupSet>();
        ArrayList<BackupSet> existingSets = new ArrayList<BackupSet>();
        ArrayList<BackupSet> removedSets = new ArrayList<BackupSet>();

        synchronized (backupSets) {
            BackupSetsConfigMap configSets = getConfig().backupSets;
            for (BackupSetConfig b : configSets.values()) {
                BackupSet backupSet = backupSets.get(b.getId());
                if (backupSet == null) {
                    addedIds.add(b.getId());
                    //noinspection ObjectAllocationInLoop
                    BackupConfig backupConfig = backupManager.getConfig();
                    backupSet = new BackupSet(resource, b, backupConfig.systemExcludes, backupConfig.manualFileWatchPatterns);
                    backupSets.put(b.getId(), backupSet);
                    addedSets.add(backupSet);
                } else {
                    existingSets.add(backupSet);
                }
            }

            // Look for removed backup sets.
            Iterator<BackupSet> iterator = backupSets.values().iterator();
            while (iterator.hasNext()) {
                BackupSet existingSet = iterator.next();
                if (configSets.get(existingSet.getId()) == null) {
                    // Removing through the iterator is the only way to drop entries while
                    // iterating the LinkedHashMap without ConcurrentModificationException.
                    iterator.remove();
                    removedSets.add(existingSet);
                }
            }
        }

        // Add new backup sets
        for (BackupSet backupSet : addedSets) {
            log.info((setup ? "[setup] " : "") + "Adding new backup set. " + backupSet);
            scheduledFileQueueMgr.addQueue(backupSet);
        }

        // Update existing
        for (BackupSet backupSet : existingSets) {
            backupSet.updateTargets(setup);
        }

        // Clean up removed backup sets
        for (BackupSet backupSet : removedSets) {
            log.info((setup ? "[setup] " : "") + "Cleaning up removed backup set. " + backupSet);
            scheduledFileQueueMgr.removeQueue(backupSet);
            // The queue is removed before the set is deleted, so the queue manager stops
            // scheduling files for a set that is being deleted.
            backupSet.delete();
            backupManager.handleBackupSetRemoved(backupSet.getId());
        }

        // Update watch paths
        resource.updateWatchPaths();

        // If we are not starting up, trigger rescan on new backup sets.
        if (!setup && !addedIds.isEmpty()) {
            // scanNow=true, so new sets are scanned even while paused, busy or outside their
            // window; checkForDeletes stays false.
            rescan(false, true, addedIds.toArray(new Long[addedIds.size()]));
        }
    }

    private final ArrayList<BackupSet> getBackupSets() {
        ArrayList<BackupSet> list;
        synchronized (backupSets) {
            list = new ArrayList<BackupSet>(backupSets.values());
        }
        return list;
    }

    private final void tearDownBackupSets() {
        ArrayList<BackupSet> copy;
        synchronized (backupSets) {
            // getBackupSets locks the same monitor again, which Java monitors allow because they
            // are reentrant. Teardown of each set then runs outside the lock.
            copy = getBackupSets();
            backupSets.clear();
        }

        for (BackupSet set : copy) {
            set.tearDown();
        }
    }

    /**
     * The backup paths changed.  Notify all backup sets.
     */
    public void backupPathsChanged() {
        for (BackupSet set : getBackupSets())
            set.backupPathsChanged();
    }

    public void rescan(Long... backupSetIds) {
        rescan(false, false, backupSetIds);
    }

    public synchronized void rescan(boolean checkForDeletes, boolean scanNow, Long... backupSetIds) {
        // Sequence: stop the current scan, record which ids are manual, clear each target set's
        // last scan, then restart if allowed. An empty or null id list targets all sets.
        log.debug(msg("rescan() - checkForDeletes=" + checkForDeletes + ", scanNow=" + scanNow + ", backupSetIds=" + Arrays.toString(backupSetIds)));
        stopScanner();
        ThreadUtils.delay(100L); // short pause after stopping the scanner
        Set<Long> ids = ArrayUtils.asNullSafeSet(backupSetIds);
        // Set before isOkToRun, so a scanNow rescan turns the pause, busy and battery checks into
        // Ok and only permission can block it.
        scanNowSetIds = scanNow ? ids : null;
        clearLastScan(ids);
        if (isOkToRun()) {
            // Delete checking is turned on only when the scan is actually allowed to start.
            if (checkForDeletes)
                setCheckForDeletes(true, ids);
            start();
        }
    }

    public void resetScanStats() {
        // An empty id set resets the statistics of every set.
        resetScanStats(new HashSet<Long>());
    }

    private void resetScanStats(Set<Long> ids) {
        for (BackupSet set : getBackupSets()) {
            if (doIt(ids, set))
                set.resetScanStats();
        }
    }

    private void clearLastScan(Set<Long> ids) {
        for (BackupSet set : getBackupSets()) {
            if (doIt(ids, set))
                set.clearLastScan();
        }
    }

    private void setCheckForDeletes(boolean checkForDeletes, Set<Long> ids) {
        for (BackupSet set : getBackupSets()) {
            if (doIt(ids, set))
                set.setCheckForDeletes(checkForDeletes);
        }
    }

    private static boolean doIt(Set<Long> ids, BackupSet set) {
        // An empty id set matches every set. Example: ids {} matches sets 1 and 2, while ids {2}
        // matches only set 2.
        return ids.isEmpty() || ids.contains(set.getId());
    }

    //**************************** Backup File **********************************//
    public void addRetry(Long setId, File sourceFile, boolean hostedDestination) {
        long fileRetryDelay = backupManager.getFileRetryDelay(setId, hostedDestination);
        // A ResourceFile is unwrapped to the file it wraps, so the queue receives the real path.
        if (sourceFile instanceof ResourceFile) {
            sourceFile = ((ResourceFile) sourceFile).getActualFile();
        }
        BackupSet backupSet = getBackupSet(setId);
        // Retries for ids that are no longer configured are dropped silently.
        if (backupSet != null)
            scheduledFileQueueMgr.addRetry(backupSet, sourceFile, fileRetryDelay);
    }

    //**************************** Flush ****************************************//
    public void flushScheduledFiles(long waitTime) {
        scheduledFileQueueMgr.flushScheduledFiles(waitTime);
    }

    public void flushScheduledFiles(Long backupSetId, final long waitTime) {
        BackupSet set = getBackupSet(backupSetId);
        // Unknown set ids are ignored.
        if (set != null)
            scheduledFileQueueMgr.flushScheduledFiles(set, waitTime);
    }

    private void runFullScan(final Collection<BackupSet> sets) {
        log.info(msg("Running full scan. throttler=" + resource.throttlerInstance.getInfo()));
        Stopwatch sw = new Stopwatch();

        boolean stopped = false;
        try {
            // The error pause comes first, then check(null, true) confirms the scanner is still
            // allowed and running before scanInProgress is raised.
            waitIfErrorRescan();
            resource.check(null, true);
            scanStarted();
            for (BackupSet backupSet : sets) {
                // Sets are scanned in the TreeSet's order, which comes from BackupSet's ordering
                // rather than from config order.
                backupSet.scan();
            }
        } catch (ControlException e) {
            stopped = true;
            log.debug(msg("Scanner is not running...stopped file system check."));
        } catch (Throwable e) {
            DebugException debugException = new DebugException(msg("Unexpected Exception while scanning.  Setting last completed date! " + e), e);
            log.warn(debugException.getMessage(), debugException);
        } finally {
            long scanDuration = sw.stop();
            // scanNowSetIds is kept after a stop, so a restarted scan still treats those sets as
            // manual. It is cleared after completion, and also after an unexpected throwable.
            if (!stopped)
                scanNowSetIds = null;
            scanStopped(!stopped);
            log.info(msg("Done scanning files. time(ms)=" + scanDuration + ", stopped=" + stopped));
        }

        // Asks for garbage collection once after every scan, whether it stopped, failed or
        // completed.
        SystemProperties.gc("End of scan", Level.INFO);
    }

    private void waitIfErrorRescan() {
        synchronized (errorMonitor) {
            // Waits at most ERROR_RESCAN_DELAY; wakeupErrorRescan ends the wait early. The finally
            // block clears the flag in every case, which allows the next errorRescan call to queue
            // work again.
            if (errorRescan) {
                try {
                    log.warn(msg("Error rescan! Delaying 1 minute."));
                    errorMonitor.wait(ERROR_RESCAN_DELAY);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                } finally {
                    errorRescan = false;
                }
            }
        }
    }

    private void wakeupErrorRescan() {
        synchronized (errorMonitor) {
            errorMonitor.notifyAll();
        }
    }

    private void scanStarted() throws IOException {
        scanInProgress = true;
        backupManager.wakeupSelector(WakeupCode.ScanStarted);
        // Volumes are watched faster while a scan is running. scanStopped resets this.
        backupManager.getVolumeWatcher().setDelay(FAST_VOLUME_WATCHER_DELAY);
    }

    private void scanStopped(boolean completed) {
        try {
            // The finally block ensures scanInProgress is cleared and the selector is told even if
            // resetting the volume watcher or notifying waiters throws.
            backupManager.getVolumeWatcher().resetDelay();
            wakeupScanWorkerWaiters();
        } finally {
            scanInProgress = false;
            backupManager.wakeupSelector(WakeupCode.ScanStopped);
        }
    }

    /**
     * Starts or stops depending on whether source backup is allowed.
     */
    public synchronized void checkPermissions() {
        // Driven only by the permission flag. start still applies the pause, busy and battery
        // checks.
        boolean allowed = backupManager.isSourceBackupAllowed();
        log.debug(msgShort("BackupSetsManager.checkPermissions(): allowed=" + allowed));
        if (allowed) {
            start();
        } else {
            stop();
        }
    }

    // *************** VolumeWatcher ***************
    @Override
    public void initialVolumes(Collection<Volume> volumes) {
        // Do nothing.
    }

    /**
     * Every set is asked about each added volume, and a set that accepts one is rescanned. Each
     * removed volume is passed to every set. One combined rescan without delete checking or
     * scanNow runs only if at least one set claimed an added volume.
     */
    @Override
    public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
        // Rescan the backup sets affected by added volumes, without checking for deletes.
        Set<Long> addedSetIds = new HashSet<Long>();
        for (Volume addedVolume : added) {
            volumeAdded(addedSetIds, addedVolume);
        }

        for (Volume removedVolume : removed) {
            volumeRemoved(removedVolume);
        }

        if (!addedSetIds.isEmpty()) {
            rescan(addedSetIds.toArray(new Long[addedSetIds.size()]));
        }
    }

    private void volumeAdded(Set<Long> setIds, Volume volume) {
        for (BackupSet backupSet : getBackupSets()) {
            if (backupSet.volumeAdded(volume))
                setIds.add(backupSet.getId());
        }
    }

    private void volumeRemoved(Volume volume) {
        for (BackupSet backupSet : getBackupSets()) {
            backupSet.volumeRemoved(volume);
        }
    }

    //**************************** BackupClient **********************************//
    public void setScanStatsInTarget(Long backupSetId, BackupClient target) {
        BackupSet set = getBackupSet(backupSetId);
        if (set != null)
            set.setScanStatsInTarget(target);
    }

    //**************************** Helpers **********************************//
    private final class BackupSetResource implements IBackupSetResource {
        private final ThrottlerManager.ThrottlerInstance throttlerInstance;
        private final RootPaths roots;
        private final IMetadataHandler metadataHandler;
        private IBackupPathsListener pathsListener;
        /**
         * Starts at 0, so the first check call always evaluates getScanOkCode.
         */
        private long lastOkCheck;

        public BackupSetResource(ThrottlerManager.ThrottlerInstance throttlerInstance, RootPaths roots, IMetadataHandler metadataHandler) {
            this.throttlerInstance = throttlerInstance;
            this.roots = roots;
            this.metadataHandler = metadataHandler;
        }

        @Override
        public void setBackupPathsListener(IBackupPathsListener pathsListener) {
            this.pathsListener = pathsListener;
        }

        @Override
        public IBackupPathsListener getBackupPathsListener() {
            return pathsListener;
        }

        @Override
        public void addBackupFileToManualWatcher(File file) throws Exception {
            scheduledFileQueueMgr.startManualWatching(file);
        }

        /**
         * With backupSet null, as in runFullScan, only system state and scanner state are checked.
         */
        @Override
        public void check(BackupSet backupSet, boolean scan) throws ControlException {
            long now = System.currentTimeMillis();
            // The state checks run at most once per OK_INTERVAL. Example: calls at t=0, 4 s and 11
            // s evaluate getScanOkCode at 0 and 11 s only; the call at 4 s skips straight to the
            // running checks and the throttle.
            if ((now - lastOkCheck) > OK_INTERVAL) {
                lastOkCheck = now;

                ScanOkCode okCode = getScanOkCode(backupSet);
                if (okCode != ScanOkCode.Ok) {
                    if (okCode == ScanOkCode.OutOfSchedule) {
                        log.info(msgShort("Backup set is out of schedule! Stopping..."));
                        // BackupSetScanStopped extends ScanStopped, so callers can tell a schedule
                        // stop for one set apart from a general stop while runFullScan still
                        // catches both.
                        throw new BackupSetScanStopped();
                    } else {
                        log.info(msgShort("Backup is no longer enabled! Stopping..."));
                        throw new ScanStopped();
                    }
                }
            }

            if (scan) {
                // Scan mode stops when this set's stats no longer show scanning, when stopScanner
                // has cleared scannerRunning, or when the worker itself has stopped. Watch mode
                // depends only on the file queue running.
                if ((backupSet != null && !backupSet.getScanStats().isScanning()) || !isScannerRunning() || !scanWorker.isRunning())
                    throw new ScanStopped();
            } else {
                if (!isWatcherRunning())
                    throw new ScanStopped();
            }
            // Reached only when nothing above threw, so every permitted step of a scan or watch is
            // throttled.
            throttlerInstance.throttle();
        }

        @Override
        public String getCachePath() {
            return getConfig().cachePath.getValue();
        }

        @Override
        public ICipherPair getDefaultCipherPair128() {
            return backupManager.getDefaultCipherPair128();
        }

        @Override
        public IMetadataHandler getMetadataHandler() {
            return metadataHandler;
        }

        @Override
        public RootPaths getRootPaths() {
            return roots;
        }

        @Override
        public void rescanDueToChange(BackupSet backupSet) {
            // Rescans only the changed set and treats it as a manual scan.
            rescan(false, true, backupSet.getId());
        }

        @Override
        public void rescanDueToError(BackupSet backupSet) {
            // Goes through the errorRescan gate, so many failing sets still produce a single
            // queued RescanWork.
            errorRescan(backupSet.getId());
        }

        @Override
        public void sendEvent(IBackupEvent event) {
            backupManager.sendEvent(event);
        }

        @Override
        public void updateBackupFrequency(BackupSet backupSet, long backupFrequency) {
            scheduledFileQueueMgr.setScheduledDelay(backupSet, backupFrequency);
        }

        @Override
        public void updateWatchPaths() {
            scheduledFileQueueMgr.updateWatchPaths();
            wakeupBackupScanner();
        }

        @Override
        public void wakeupBackupScanner() {
            scanWorker.wakeup();
        }

        @Override
        public void wakeupBackupSelector(WakeupCode code) {
            backupManager.wakeupSelector(code);
        }

        @Override
        public BackupClient getBackupClient(long targetGuid) {
            return backupManager.getBackupClient(targetGuid);
        }

        @Override
        public void updateBackupSets() {
            BackupSetsManager.this.updateBackupSets();
        }
    }

    //**************************** ScanWorker **********************************//
    private class ScanWorker extends AWorker {
        /**
         * Guarded by the worker's own monitor. It records a wakeup that arrives while doWork is
         * running, so the next delay skips its wait instead of missing the signal.
         */
        private boolean wakeup;

        public ScanWorker() {
            super("ScanWrkr");
        }

        @Override
        public void wakeup() {
            synchronized (this) {
                wakeup = true;
                super.wakeup();
            }
        }

        @Override
        protected void doWork() {
            // If we are not running, don't go through the sets and shouldScan().
            if (!super.isRunning())
                return;

            TreeSet<BackupSet> setsToScan = new TreeSet<BackupSet>();

            ArrayList<BackupSet> sets = getBackupSets();
            for (BackupSet backupSet : sets) {
                // scanNowSetIds is read without the manager's lock. An empty manual id set makes
                // every set a manual scan.
                boolean scanNow = scanNowSetIds != null && doIt(scanNowSetIds, backupSet);
                if (backupSet.shouldScan(scanNow))
                    setsToScan.add(backupSet);
            }
            // Re-checks the running state so a stop that arrives during set selection skips the
            // scan.
            if (setsToScan.size() > 0 && super.isRunning())
                runFullScan(setsToScan);
        }

        @Override
        protected void delay() throws InterruptedException {
            super.delay();

            // A cycle that is still allowed to run starts the file queue and then waits up to 60
            // s. If work is no longer allowed, the whole manager stops, including the file queue.
            if (super.isRunning()) {
                boolean ok = isOkToRun();
                if (ok) {
                    startScheduledFileQueue();
                    // Wait a bit, but return immediately if we're woken up
                    synchronized (this) {
                        // If a wakeup came in since the last cycle, the wait is skipped and the
                        // flag is reset for the next one.
                        if (!wakeup)
                            ThreadUtils.wait(this, 60 * 1000L);
                        wakeup = false;
                    }
                } else {
                    log.info(msg("No longer OK to run, stopping..."));
                    BackupSetsManager.this.stop();
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            // Every throwable yields true. OutOfMemoryError is reported as an event, and anything
            // else is logged as a warning.
            if (e instanceof OutOfMemoryError) {
                backupManager.sendEvent(new OutOfMemoryEvent(BackupSetsManager.this, (OutOfMemoryError) e, "OutOfMemoryError running full scan...closing all target manifests!"));
            } else {
                String msg = msg("Exception running full scan...continuing " + e);
                log.warn(msg, new DebugException(msg, e));
            }
            return true;
        }

        @Override
        public void finish() throws Exception {
            super.finish();

            // Wakes any thread in waitUntilStopped so it can re-read scanInProgress without
            // waiting out its 500 ms slice.
            wakeupScanWorkerWaiters();
        }

        @Override
        public String toString() {
            return super.toString() + "[wakeup=" + wakeup + "]";
        }
    }

    /**
     * Notifies on the manager's monitor, which is the one that waitUntilStopped waits on; the
     * worker's own monitor is a different object.
     */
    private synchronized void wakeupScanWorkerWaiters() {
        notifyAll();
    }

    // *************** ScanStopped ***************
    class ScanStopped extends ControlException {
        private static final long serialVersionUID = 2300665845222605206L;

        public ScanStopped() {
            super();
        }
    }

    /**
     * We are out of our backup set's schedule. Stop scanning.
     */
    class BackupSetScanStopped extends ScanStopped {
        private static final long serialVersionUID = 5925433679479800106L;

        public BackupSetScanStopped() {
            super();
        }
    }

    /**
     * Used by the Linux and OpenSolaris drivers. A file counts as selected if any set selects it,
     * and the set list is copied on every call.
     */
    private class BackupPathsRules implements IBackupPathsRules {

        @Override
        public boolean isSelected(File file) {
            ArrayList<BackupSet> backupSets = getBackupSets();
            for (BackupSet backupSet : backupSets) {
                boolean selected = backupSet.isSelected(file);
                if (selected)
                    return true;
            }
            return false;
        }
    }

    public void log() {
        log.info("BackupSetsManager.this=" + this);
        log.info("BackupSetsManager.scheduledFileQueue=" + scheduledFileQueueMgr);
        for (BackupSet backupSet : getBackupSets()) {
            log.info("BackupSetsManager.backupSet=" + backupSet);
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("BackupSetsManager[ ");
        buffer.append("scannerRunning = ").append(scannerRunning);
        buffer.append(", scanInProgress = ").append(scanInProgress);
        buffer.append(", fileQueueRunning = ").append(scheduledFileQueueMgr.isRunning());
        buffer.append(", fileCheckInProgress = ").append(scheduledFileQueueMgr.isFileCheckInProgress());
        buffer.append(", errorRescan=").append(errorRescan);
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * Queued by errorRescan. When run it calls rescan without delete checking or scanNow, so
     * pause, busy and battery still apply.
     */
    public class RescanWork extends ABackupWork {
        private Long backupSetId;

        public RescanWork(Long backupSetId) {
            super(null);
            this.backupSetId = backupSetId;
        }

        @Override
        public int getPriority() {
            // Integer.MAX_VALUE is the largest value getPriority can return.
            return Integer.MAX_VALUE; // Highest priority.
        }

        @Override
        public void performWork() {
            rescan(backupSetId);
        }
    }

    /**
     * Result of getScanOkCode; every value other than Ok blocks a start, and inside check only
     * OutOfSchedule maps to BackupSetScanStopped.
     */
    private static enum ScanOkCode {
        Ok,
        NoPermission,
        Paused,
        Busy,
        OutOfSchedule,
        Battery
    }

    private String msgShort(String msg) {
        return LOG_PREFIX + msg;
    }

    private String msg(String msg) {
        // Unlike msgShort, this appends the manager's toString, so each message carries a snapshot
        // of the scanner and queue flags.
        return LOG_PREFIX + msg + "; " + this;
    }
}
