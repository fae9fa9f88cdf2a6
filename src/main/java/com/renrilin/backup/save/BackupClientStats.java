/*
 * Extends the shared backup statistics with client-side detail: per-backup-set to-do stats,
 * per-stage durations, delta block stats, sync progress during validation, and manifest size. The
 * per-set FileTodoStats live in a map guarded by locking on the map itself. Callers that walk them
 * get a snapshot list, so the loops here run outside the lock while still touching the shared
 * FileTodoStats objects. Progress logging and the overall usage snapshot combine these per-set
 * entries with session rates from the superclass.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.MathUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class BackupClientStats extends BackupStats {
    private static final long serialVersionUID = 969777326893923251L;

    private static final Logger log = LoggerFactory.getLogger(BackupClientStats.class.getName());

    /**
     * Set only while validation runs; setValidating(false) clears it to null.
     */
    private SyncProgressStats syncProgressStats;

    private long remoteManifestSize;

    private ArchiveMaintenanceStats cacheMaintenanceStats;

    /**
     * The FileTodoStats for each backup set in the device. The key is the backupSetId. Designed for access by multiple
     * threads.
     */
    private final HashMap<Long, FileTodoStats> fileTodoStats = new HashMap<Long, FileTodoStats>();

    /**
     * The four durations and the delta block stats cover one run and are cleared by
     * resetBackupRunStats.
     */
    private final Duration readDuration = new Duration();

    private final Duration deltaDuration = new Duration();

    private final Duration compressDuration = new Duration();

    private final Duration encryptDuration = new Duration();

    private final DeltaBlockStats sessionDeltaBlockStats = new DeltaBlockStats();

    public BackupClientStats(long sourceId, long targetId) {
        super(sourceId, targetId, true);
    }

    /** get a copy of the file todo stats list. */
    public Collection<FileTodoStats> getAllFileTodoStats() {
        synchronized (fileTodoStats) {
            // Copies the values under the lock. The list is new, but its entries are the same
            // FileTodoStats objects held in the map, so changes made through them are seen
            // everywhere.
            return new ArrayList<FileTodoStats>(fileTodoStats.values());
        }
    }

    /** is the file todo stats assigned for the backup set? */
    public boolean isAssignedToBackupSet(Long backupSetId) {
        synchronized (fileTodoStats) {
            return fileTodoStats.containsKey(backupSetId);
        }
    }

    /** get the file todo stats assigned for the backup set. */
    public FileTodoStats getFileTodoStats(Long backupSetId) {
        assert backupSetId != null;
        // Lookup and insert happen in one locked block, so two threads asking for a new set get
        // the same instance. Missing entries are created from this object's source and target ids,
        // so a call never returns null.
        synchronized (fileTodoStats) {
            FileTodoStats fts = fileTodoStats.get(backupSetId);
            if (fts == null) {
                fts = new FileTodoStats(getSourceId(), getTargetId(), backupSetId);
                fileTodoStats.put(backupSetId, fts);
            }
            return fts;
        }
    }

    /** remove the backup set assignment. */
    public void removeFileTodoStats(Long backupSetId) {
        assert backupSetId != null;
        synchronized (fileTodoStats) {
            // Removing an id that is not present does nothing.
            fileTodoStats.remove(backupSetId);
        }
    }

    public void clearResumeTimes() {
        // Iterates a snapshot, so sets added or removed meanwhile do not affect this pass.
        for (FileTodoStats fts : getAllFileTodoStats()) {
            fts.clearResumeTime();
        }
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void resetBackupRunStats() {
        // Superclass run stats are cleared first, then the client-only timers and block counters.
        super.resetBackupRunStats();
        readDuration.reset();
        deltaDuration.reset();
        compressDuration.reset();
        encryptDuration.reset();
        sessionDeltaBlockStats.reset();
    }

    public boolean isSelectedForBackup() {
        // True as soon as any backup set is selected; false when no set is selected or none exist.
        for (FileTodoStats fts : getAllFileTodoStats()) {
            if (fts.isSelectedForBackup()) {
                return true;
            }
        }
        return false;
    }

    public void clearSelectedForBackup() {
        for (FileTodoStats fts : getAllFileTodoStats()) {
            fts.setSelectedForBackup(false);
        }
    }

    @Override
    public void setValidating(boolean validating) {
        super.setValidating(validating);

        // Leaving validation drops the sync progress, so later readers see null.
        if (!validating) {
            setSyncProgressStats(null);
        }
    }

    public SyncProgressStats getSyncProgressStats() {
        return syncProgressStats;
    }

    public void setSyncProgressStats(SyncProgressStats syncProgressStats) {
        this.syncProgressStats = syncProgressStats;
    }

    public long getRemoteManifestSize() {
        return remoteManifestSize;
    }

    public void setRemoteManifestSize(long remoteManifestSize) {
        this.remoteManifestSize = remoteManifestSize;
    }

    /**
     * Adds onto the current size without taking any lock.
     */
    public void incrementRemoteManifestSize(long size) {
        remoteManifestSize += size;
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return cacheMaintenanceStats;
    }

    public void setCacheMaintenanceStats(ArchiveMaintenanceStats cacheMaintenanceStats) {
        this.cacheMaintenanceStats = cacheMaintenanceStats;
    }

    /** Adds the value to the sessionSourceBytesCompleted and logs the progress when the progress interval expires. */
    public void adjustSessionSourceBytesCompleted(Long backupSetId, long value) {
        super.adjustSessionSourceBytesCompleted(value);
        boolean updated = super.adjustProgress(value);

        // Logs only when adjustProgress reports an update, using the "BT:: " prefix and the
        // per-set progress text.
        if (updated) {
            log.info("BT:: " + toProgressString(backupSetId));
        }
    }

    public final Duration getReadDuration() {
        return readDuration;
    }

    public final Duration getDeltaDuration() {
        return deltaDuration;
    }

    public final Duration getCompressDuration() {
        return compressDuration;
    }

    public final Duration getEncryptDuration() {
        return encryptDuration;
    }

    public DeltaBlockStats getSessionDeltaBlockStats() {
        return sessionDeltaBlockStats;
    }

    public BackupUsageStats getOverallUsageStats() {
        // Defaults to no backup activity and a started backup system. Each call builds a new
        // BackupUsageStats from this object's current state.
        return getOverallUsageStats(false, true);
    }

    public BackupUsageStats getOverallUsageStats(boolean backupActivity, boolean backupSystemStarted) {
        return new BackupUsageStats(this, backupActivity, backupSystemStarted);
    }

    @Override
    public String toProgressString(Long backupSetId) {
        // Goes through getFileTodoStats, so asking for the progress of an unknown set registers an
        // empty entry for it. Remaining bytes include the to-do adjustment, and the time estimate
        // uses the session completion rate in bytes per second.
        FileTodoStats fts = getFileTodoStats(backupSetId);
        return super.toProgressString(fts.isScanning(), fts.getNumFilesScanned(), fts.getNumBytesScanned(),
            fts.getNumRemainingFilesToBackup(), fts.getNumRemainingSourceBytesAdjustedWithTodo(),
            fts.getEstimatedTimeRemaining(true, getSessionCompletedRateInBytesPerSec()), getSendRateInBytesPerSec());
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        b.append(", remoteManifestSize=").append(remoteManifestSize);
        b.append(", readDuration=").append(readDuration);
        b.append(", deltaDuration=").append(deltaDuration);
        b.append(", compressDuration=").append(compressDuration);
        b.append(", encryptDuration=").append(encryptDuration);
        b.append(", sessionDeltaBlockStats=").append(sessionDeltaBlockStats);
        // Sync progress is shown only during validation, and only when it is present.
        if (isValidating() && syncProgressStats != null) {
            b.append(", syncProgressStats=").append(syncProgressStats);
        }
        b.append(", cacheMaintenanceStats=").append(cacheMaintenanceStats);
        // Appends the snapshot list of all per-set stats, taken under the map lock.
        b.append(", ").append(getAllFileTodoStats());
        b.append("]");
        return b.toString();
    }

    /**
     * Immutable record of sync progress: a files flag plus a current and a total count.
     */
    public static final class SyncProgressStats implements Serializable {
        private static final long serialVersionUID = 2741418502108530260L;
        private final boolean files;
        private final long current;
        private final long total;

        public SyncProgressStats(boolean files, long current, long total) {
            this.files = files;
            this.current = current;
            this.total = total;
        }

        public boolean isFiles() {
            return files;
        }

        public long getCurrent() {
            return current;
        }

        public long getTotal() {
            return total;
        }

        public String getPercent() {
            // A new DecimalFormat is built on each call because DecimalFormat instances are not
            // thread-safe. The percent pattern multiplies by 100 and keeps one decimal, so a ratio
            // of 0.256 prints as 25.6%.
            DecimalFormat per = new DecimalFormat("0.0%");
            return per.format(MathUtils.getRatio(current, total));
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("SyncProgressStats[");
            b.append("files=").append(files);
            b.append(", current=").append(current);
            b.append(", total=").append(total).append(" (").append(getPercent()).append(")");
            b.append("]");
            return b.toString();
        }
    }
}
