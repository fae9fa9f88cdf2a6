package com.ixlatra.common.util;

import com.ixlatra.common.Computer;
import com.ixlatra.common.OrgType;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.utils.Time;

import java.util.Collection;
import java.util.Optional;

public abstract class CPClientRule extends CPRule {

    /**
     * Sentinel for "no known time", returned by the next-backup methods; it also stands in as the
     * last backup time when fts is null, which the status check's lastBackupTime < 1 guard then
     * treats as not applicable.
     */
    public static final long NEXT_BACKUP_TIME_UNKNOWN = -1;

    public static CPRule.BackupStatus getComputerBackupStatus(final Computer computer, final BackupSetConfig set,
            final Optional<IScanStats> ss, final FileTodoStats fts, final ILicense license, final int warningInMinutes,
            final int severeInMinutes) {
        final boolean scanning = ss.isPresent() ? ss.get().isScanning() : false;
        final boolean complete = isBackupComplete(fts, ss, false);
        final boolean connected = computer != null && computer.isConnected();
        final boolean target = isTarget(computer, set, license);
        final boolean selectedForBackup = fts != null && fts.isSelectedForBackup();
        final long lastBackupTime = fts != null ? fts.getLastBackupTimestamp() : NEXT_BACKUP_TIME_UNKNOWN;
        // Computed before the guards, so with the -1 sentinel it is meaningless but never used;
        // the int cast and division truncate to whole Time.MINUTE units.
        final int minutes = (int) ((Time.getNowInMillis() - lastBackupTime) / Time.MINUTE);

        // Only a disconnected, non-scanning, unselected target with a real last backup that is
        // still incomplete goes on to be graded by age; every other case stays SAFE.
        if (computer == null || fts == null || scanning || connected || selectedForBackup || !target
                || lastBackupTime < 1 || complete) {
            // this or that is N/A - keep color as SAFE
            return BackupStatus.SAFE;
        }
        // Upper bounds are exclusive; with warning 60 and severe 120, 59 minutes gives SAFE, 90
        // gives WARNING and 120 gives SEVERE.
        if (minutes < warningInMinutes) {
            // within WARNING threshold so just show SAFE color for NOW
            return BackupStatus.SAFE;
        } else if (minutes < severeInMinutes) {
            // time for WARNING color
            return BackupStatus.WARNING;
        }
        // time for SEVERE color
        return BackupStatus.SEVERE;
    }

    /**
     * Returns a value from 0 to 1, and 0 whenever stats are missing or either side is still
     * scanning, so a half-known total never shows as progress.
     */
    public static double getBackupCompletedRatio(final Optional<IScanStats> ss, final FileTodoStats fts) {
        if (!ss.isPresent() || fts == null) {
            return 0.0;
        }
        final boolean scanning = ss.get().isScanning();
        if (scanning) {
            return 0.0;
        }
        final boolean scanningDestination = fts.isScanning();
        if (scanningDestination) {
            return 0.0;
        }
        final boolean complete = isBackupComplete(fts, ss, false);
        if (complete) {
            return 1.0;
        }

        double total = getBackupTotalSize(ss, scanning);
        final double completed = getBackupCompletedSize(ss, fts);

        // what if we go over and the target has MORE files - reset the total
        if (total < completed) {
            // Clamping the total keeps the ratio at or below 1 when the destination reports more
            // than the scan found.
            total = completed;
        }

        double ratio = total > 0 ? completed / total : 0;
        // display 0.01% at a minimum when some has completed
        if (ratio < 0.0001 && ratio > 0) {
            // For example 5 of 100000 gives 0.00005, raised to 0.0001 so that any progress shows
            // as nonzero.
            ratio = 0.0001;
        }

        return ratio;
    }

    /**
     * A target must list the computer's guid as a destination and the license must allow backup; a
     * Cpc destination also needs the hosted permission.
     */
    private static boolean isTarget(final Computer destination, final BackupSetConfig set, final ILicense license) {
        if (destination == null || set == null || !set.isDestination(destination.getGuid())) {
            return false;
        }
        if (license == null) {
            return false;
        }

        final boolean noBackup = !license.isAuthorized(C42PermissionBackup.Backup.BACKUP);
        if (noBackup) {
            return false;
        }
        if (destination.isCpc()) {
            return license.isAuthorized(C42PermissionBackup.Backup.HOSTED);
        }
        return true;
    }

    public static boolean isBackupComplete(final BackupClientStats stats, final Collection<Optional<IScanStats>> allScanStats,
            final boolean includeScheduled) {

        // complete as soon as any todo stats is complete against any of the scan stats
        for (final Optional<IScanStats> scanStats : allScanStats) {
            for (final FileTodoStats fts : stats.getAllFileTodoStats()) {
                if (isBackupComplete(fts, scanStats, includeScheduled)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Complete means neither side is scanning, at least one file was scanned, no files remain
     * (plus scheduled files when includeScheduled is set) and hasBackupStarted agrees.
     */
    public static boolean isBackupComplete(final FileTodoStats fts, final Optional<IScanStats> ss, final boolean includeScheduled) {
        if (fts == null || !ss.isPresent()) {
            return false;
        }

        final boolean scanning = ss.get().isScanning();
        if (scanning) {
            return false;
        }
        final int numFilesScanned = fts.getNumFilesScanned();
        if (numFilesScanned == 0) {
            // client or destination hasn't scanned yet - don't show 100%
            return false;
        }
        final boolean scanningDestination = fts.isScanning();
        if (scanningDestination) {
            return false;
        }

        int remainingFiles = fts.getNumRemainingFilesToBackup();
        if (includeScheduled) {
            remainingFiles += fts.getNumScheduledFiles();
        }

        final boolean backupStarted = hasBackupStarted(fts);
        return (remainingFiles == 0) && backupStarted;
    }

    /**
     * Keeps the earliest known time and skips sentinels; times 500, -1 and 300 give 300, and
     * all-sentinel or empty stats give -1.
     */
    public static long getNextOverallBackup(final BackupClientStats stats, final ILicense lic) {
        long next = NEXT_BACKUP_TIME_UNKNOWN;
        for (final FileTodoStats fts : stats.getAllFileTodoStats()) {
            final long tmp = getNextBackup(fts, lic);
            if (tmp != NEXT_BACKUP_TIME_UNKNOWN) {
                if (next == NEXT_BACKUP_TIME_UNKNOWN) {
                    next = tmp;
                } else if (tmp < next) {
                    next = tmp;
                }
            }
        }
        return next;
    }

    public static long getNextBackup(final FileTodoStats fts, final ILicense lic) {
        if (fts == null || lic == null) {
            return NEXT_BACKUP_TIME_UNKNOWN;
        }
        final long now = Time.getNowInMillis();
        final long nextBackupTimestamp = fts.getNextBackupTimestamp();
        final int numTodos = fts.getNumRemainingFilesToBackup();

        // A future next backup time counts only while files remain to back up.
        if ((nextBackupTimestamp > now) && (numTodos > 0)) {
            return nextBackupTimestamp;
        }

        final long nextScheduledTime = fts.getNextScheduledTime();
        final int numScheduledTodos = fts.getNumScheduledFiles();
        // Scheduled files wait for whichever time is later; next backup 1000 and next scheduled
        // 1500 give 1500.
        if ((nextScheduledTime > now) && (numScheduledTodos > 0)) {
            // return the later of the next backup time and the next scheduled time
            return nextBackupTimestamp > nextScheduledTime ? nextBackupTimestamp : nextScheduledTime;
        }

        return NEXT_BACKUP_TIME_UNKNOWN;
    }

    public static boolean isCompactMaintenanceAvailable(final BackupStats stats) {
        if (stats == null) {
            return false;
        }

        final boolean lastBackupExists = stats.getLastBackupTimestamp() > 0;
        if (!lastBackupExists) {
            return false; // no backups yet..
        }

        // For a backup target the stats are cast to BackupClientStats and its remote manifest size
        // is used in place of the local one.
        final long manifestSize = stats.isBackupTarget() ? ((BackupClientStats) stats).getRemoteManifestSize() : stats.getManifestSize();
        final boolean sizeExists = manifestSize > 0;
        if (!sizeExists) {
            return false;
        }

        final ArchiveMaintenanceStats mstats = stats.getArchiveMaintenanceStats();
        if (mstats == null) {
            return true; // nothing running, must be okay - compact can run
        }

        if (mstats.isRunning()) {
            return false;
        }

        // On a target, running cache maintenance also blocks compaction, in addition to running
        // archive maintenance.
        if (stats.isBackupTarget()) {
            // Also check the cache maintenance to see if compact is available.
            final ArchiveMaintenanceStats cstats = ((BackupClientStats) stats).getCacheMaintenanceStats();
            if (cstats != null && cstats.isRunning()) {
                return false;
            }
        }

        // Any reduce state other than OFF blocks compaction, while a null reduce state allows it.
        final BackupArchiveProperties.ReduceState rstats = mstats.getReduceState();
        if (rstats != null) {
            // some parts of reduce are still running so don't kick off another compact now
            if (!BackupArchiveProperties.ReduceState.OFF.equals(rstats)) {
                return false;
            }
        }

        // if all maintenance activity is 'off' (not running), then compact is available.
        return true;
    }

    /**
     * The address is hidden for child computers, and for Cpc computers unless the org type is
     * ENTERPRISE; null input also hides it.
     */
    public static boolean isShowDestinationAddress(final Computer computer, final OrgType orgType) {
        if (computer == null || orgType == null) {
            return false;
        }

        if (computer.isChild()) {
            return false;
        }

        if (computer.isCpc() && OrgType.ENTERPRISE != orgType) {
            return false;
        }

        return true;
    }
}
