/*
 * Keeps one ScanStatsModel per backup set id in a static registry. Each model holds the latest
 * ScanStats for its set and notifies its own observers when that changes. A shared
 * AllScanStatsModel is notified whenever any set's stats change or the registry gains or loses a
 * model, so collection observers see every change. getInstance creates models on demand.
 * ConfigListener, registered by init, removes and adds models to match the configured backup sets.
 * setScanStats maintains a static set of ids currently scanning, and static helpers such as
 * isSystemScanning and getHighestCompletedRatio work over a copy of all registered models.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.path.IScanStats;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.path.ScanPath;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Optional;

public class ScanStatsModel extends Model implements IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(ScanStatsModel.class.getName());

    // track all ScanStatsModels
    private static final Map<Long, ScanStatsModel> backupSetScanStats = Collections
            .synchronizedMap(new HashMap<Long, ScanStatsModel>());

    // an AllScanStatsModel will notifyUpdate() when a new ScanStatsModel is added
    private static final AllScanStatsModel collectionModel = new AllScanStatsModel();

    /**
     * Holds the ids whose last accepted stats reported scanning. Only setScanStats adds to or
     * removes from it, and clear empties it.
     */
    private static final Set<Long> scanning = Collections.synchronizedSet(new HashSet<Long>());

    private final long backupSetId;
    private ScanStats scanStats;

    /**
     * Package-private. In the code shown, getInstance and ConfigListener construct models, and
     * both register the new model in the registry.
     */
    ScanStatsModel(long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public static Set<Long> getScanningBackupSets() {
        // Returns the live synchronized set, not a copy. Callers iterating it must synchronize on
        // it, as Collections.synchronizedSet requires.
        return scanning;
    }

    public static void addCollectionObserver(IAllScanStatsModelObserver observer) {
        collectionModel.addObserver(observer);
    }

    /**
     * Copies the values under the map's lock, so callers do not iterate the synchronized map
     * without it.
     */
    private static Set<ScanStatsModel> getModels() {
        synchronized (backupSetScanStats) {
            return new HashSet<ScanStatsModel>(backupSetScanStats.values());
        }
    }

    public static boolean isSystemScanning() {
        // Iterates a copy, so each isScanning call runs without the registry lock. An empty
        // registry gives false.
        for (ScanStatsModel ss : getModels()) {
            if (ss.isScanning()) {
                return true;
            }
        }
        return false;
    }

    public static ScanStatsModel getInstance(long backupSetId) {
        // Read in the finally block, so the collection notification fires only after the registry
        // lock is released, and only when a new model was created.
        boolean changed = false;
        try {
            synchronized (backupSetScanStats) {
                ScanStatsModel ssModel = backupSetScanStats.get(backupSetId);
                if (ssModel == null) {
                    ssModel = new ScanStatsModel(backupSetId);
                    backupSetScanStats.put(backupSetId, ssModel);
                    changed = true;
                }
                return ssModel;
            }

        } finally {
            if (changed) {
                collectionModel.notifyUpdate();
            }
        }
    }

    public static void clear() {
        // Only the scanning-id set is emptied. Registered models and their stats stay as they are.
        scanning.clear();
    }

    public static double getHighestCompletedRatio(BackupClientStatsModel backupStats) {
        // Starting at 0 means an empty registry yields 0. For example, ratios 0.25 and 0.8 yield
        // 0.8.
        double max = 0;
        for (ScanStatsModel ss : getModels()) {
            max = Math.max(max, ss.getCompletedRatio(backupStats));
        }
        return max;
    }

    public long getBackupSetId() {
        return this.backupSetId;
    }

    public void setScanStats(ScanStats stats) {
        // Stats for another set are dropped. A ScanStats with set id 5 given to the model for set
        // 3 changes nothing and notifies no one, and the same holds for null stats or stats
        // without an id.
        if (stats == null || stats.getBackupSetId() == null || !stats.getBackupSetId().equals(this.backupSetId)) {
            return;
        }
        this.scanStats = stats;
        // The shared scanning set follows each accepted update, so a set leaves it as soon as a
        // non-scanning stats object arrives.
        if (stats.isScanning()) {
            scanning.add(stats.getBackupSetId());
        } else {
            scanning.remove(stats.getBackupSetId());
        }
        // Both notifications fire: this set's observers, then the collection observers.
        notifyUpdate();
        collectionModel.notifyUpdate();
        if (scanStats == null || log.isTraceEnabled()) {
            log();
        }
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    public boolean isEmpty() {
        return (scanStats == null);
    }

    public boolean isScanning() {
        return scanStats != null && scanStats.isScanning();
    }

    public boolean isCheckingForDeletes() {
        return scanStats != null && scanStats.isCheckingForDeletes();
    }

    public long getTotalSize() {
        return scanStats != null ? scanStats.getTotalSize() : 0;
    }

    public long getCompletedSize(BackupClientStatsModel backupStats) {
        return CPRule.getBackupCompletedSize(Optional.<IScanStats>ofNullable(scanStats), getFileTodoStats(backupStats));
    }

    public long getCompletedFiles(BackupClientStatsModel backupStats) {
        return CPRule.getBackupCompletedFiles(Optional.<IScanStats>ofNullable(scanStats), getFileTodoStats(backupStats));
    }

    public double getCompletedRatio(BackupClientStatsModel backupStats) {
        return CPClientRule.getBackupCompletedRatio(Optional.<IScanStats>ofNullable(scanStats), getFileTodoStats(backupStats));
    }

    private FileTodoStats getFileTodoStats(BackupClientStatsModel backupStats) {
        return (backupStats != null) ? backupStats.getFileTodoStats(this.backupSetId) : null;
    }

    public long getRemainingFilesToBackup(BackupClientStatsModel backupStats, boolean includeScheduled) {
        // Reads the field once, so a single ScanStats is used even if setScanStats replaces it
        // meanwhile.
        ScanStats ss = scanStats;
        return CPRule.getRemainingFilesToBackup(Optional.<IScanStats>ofNullable(ss), getFileTodoStats(backupStats), includeScheduled);
    }

    public int getTotalFiles() {
        return scanStats != null ? scanStats.getTotalFiles() : 0;
    }

    public long getLastCompletedScanDate() {
        // Returns 0 when no stats have arrived yet.
        return scanStats != null ? scanStats.getLastCompletedScanDate() : 0;
    }

    public ScanPath getCurScanPath() {
        return (scanStats != null) ? scanStats.getCurScanPath() : null;
    }

    public ScanPath getScanPath(String safePath) {
        return (scanStats != null) ? scanStats.getScanPath(safePath) : null;
    }

    public void log() {
        String cls = this.getClass().getSimpleName();
        log.info(cls + ".scanStats=" + scanStats);
    }

    /**
     * Narrows the callback to AllScanStatsModel for observers added through addCollectionObserver.
     */
    public interface IAllScanStatsModelObserver extends IModelObserver {
        public void handleModelUpdate(final AllScanStatsModel model);
    }

    /**
     * Carries no state. It serves only as the object collection observers register with and that
     * the static code notifies.
     */
    public static class AllScanStatsModel extends Model {
    }

    /**
     * Registers a listener that keeps the per-backup-set models in sync with the configuration.
     */
    public static void init() {
        // Requires ConfigModel's instance to exist. Each call adds another listener.
        ConfigModel.getInstance().addObserver(new ConfigListener());
    }

    public static class ConfigListener implements IModelObserver {
        /**
         * Removes models for backup sets no longer configured and adds models for new ones.
         */
        public void handleModelUpdate(ConfigModel model) {
            boolean changed = false;
            try {
                final BackupSetsConfigMap sets = model.getConfig().serviceBackup.backup.backupSets;

                // The registry lock is held across the whole comparison, so getInstance cannot add
                // a model between the removal and addition passes.
                synchronized (ScanStatsModel.backupSetScanStats) {
                    Set<Long> removals = new HashSet<Long>();

                    BackupSetConfig set;

                    // Determine which sets won't exist
                    for (Long id : ScanStatsModel.backupSetScanStats.keySet()) {
                        set = sets.get(id);
                        if (set == null) {
                            removals.add(id);
                        }
                    }

                    // Remove whichever we like.
                    for (Long id : removals) {
                        ScanStatsModel set_ = ScanStatsModel.backupSetScanStats.remove(id);
                        // Detaches the observers of a dropped model, which is no longer reachable
                        // through the registry.
                        set_.removeAllObservers();
                        changed = true;
                    }

                    // Add whichever need to be added
                    for (Long id : sets.keySet()) {
                        ScanStatsModel set_ = ScanStatsModel.backupSetScanStats.get(id);
                        if (set_ == null) {
                            set_ = new ScanStatsModel(id);
                            ScanStatsModel.backupSetScanStats.put(id, set_);
                            changed = true;
                        }
                    }
                }
            } finally {
                // A single notification after the lock is released covers all removals and
                // additions. It is still sent if an exception escapes after a change.
                if (changed) {
                    ScanStatsModel.collectionModel.notifyUpdate();
                }
            }
        }
    }
}
