package com.ixlatra.common.util;

import com.ixlatra.common.IComputer;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.Date;
import java.util.Optional;

/**
 * Utility class for CP-specific application logic.
 */
public abstract class CPRule {

    private static final Logger log = LoggerFactory.getLogger(CPRule.class);

    public static final int COMPUTER_NAME_MAX_LENGTH = 30;

    public static final int MIN_VERSIONS = 1;
    public static final int MAX_VERSIONS = 99;

    public static final int MAX_BANDWIDTH_LIMIT_IN_KBITS = 9999999;
    /**
     * 10 KiB per second, i.e. 10,240 bytes per second.
     */
    private final static long MINIMUM_BYTES_PER_SEC_LOW = 1024 * 10;

    public static final int PASSWORD_MAX_LENGTH = 128;

    public static final int MIN_MSG_BUFFER_KB = 1;
    public static final int MAX_MSG_BUFFER_KB = 99999;

    /**
     * Minimum length of the archive password.
     */
    public static final int MIN_ARCHIVE_PASSWORD_LENGTH = 8;

    public static enum BackupStatus {
        SEVERE, WARNING, SAFE
    };

    public static enum CPCLicenseState {
        ACTIVE_SUBSCRIPTION,
        ACTIVE_FREE_TRIAL,
        EXPIRED_SUBSCRIPTION,
        EXPIRED_FREE_TRIAL
    };

    public static boolean isRateValid(double rate) {
        // Rates below 10,240 bytes per second are rejected.
        return (rate >= MINIMUM_BYTES_PER_SEC_LOW);
    }

    public static boolean isErrorDisconnectCode(IComputer.DisconnectedCode dcode) {
        if (dcode == null) {
            return false;
        }
        // Only these three codes count as errors; any other code, or null, does not.
        return (dcode.equals(IComputer.DisconnectedCode.NEW_VERSION)
                || dcode.equals(IComputer.DisconnectedCode.OLD_VERSION)
        || dcode.equals(IComputer.DisconnectedCode.NOT_AUTHORIZED));
    }

    /**
     * Whether the backup has started.
     * <p>
     * If there are files selected for backup or if there is a non-zero completion ratio, then the backup must have started.
     *
     * @param fts May be null.
     */
    public static boolean hasBackupStarted(FileTodoStats fts) {
        if (fts == null) {
            return false;
        }
        // Either progress or selection counts as started.
        return (fts.getCompletionRatio() > 0) || fts.isSelectedForBackup();
    }

    /**
     * Gets the total number of bytes to be backed up, or zero while scanning or when no scan stats are present.
     */
    public static long getBackupTotalSize(Optional<IScanStats> ss, boolean scanning) {
        // The Optional itself must not be null; the total is hidden while scanning.
        return (ss.isPresent() && !scanning) ? ss.get().getTotalSize() : 0;
    }

    /**
     * Gets the number of bytes that have been backed up.
     * <p>
     * If the scan has not yet been completed, or the scan has completed but no files have been sent to the destination then zero is
     * returned. As soon as the source or destination scan is started this will return zero.
     */
    public static long getBackupCompletedSize(Optional<IScanStats> ss, FileTodoStats fts) {
        if (!ss.isPresent() || (null == fts)) {
            return 0;
        }
        long completed = 0;
        boolean scanning = ss.get().isScanning();
        boolean scanningDestination = fts.isScanning();
        boolean backupStarted = hasBackupStarted(fts);

        // Progress is reported only when the source and destination scans are both done and the
        // backup has started; otherwise zero.
        if (!scanning && !scanningDestination && backupStarted) {
            // Completed is the total minus the remaining bytes, e.g. 1000 minus 300 gives 700; a
            // negative result, when remaining exceeds the total, is clamped to zero.
            final long tempCompleted = ss.get().getTotalSize() - fts.getNumRemainingSourceBytesAdjustedWithTodo();
            completed = (tempCompleted >= 0) ? tempCompleted : 0;
        }
        return completed;
    }

    /**
     * Gets the number of files that have been backed up.
     * <p>
     * If the scan has not yet been completed, or the scan has completed but no files have been sent to the destination
     * then zero is
     * returned. As soon as the source or destination scan is started this will return zero.
     */
    public static long getBackupCompletedFiles(Optional<IScanStats> ss, FileTodoStats fts) {
        if (!ss.isPresent() || (null == fts)) {
            return 0;
        }
        long completed = 0;
        boolean scanning = ss.get().isScanning();
        boolean scanningDestination = fts.isScanning();
        boolean backupStarted = CPRule.hasBackupStarted(fts);

        if (!scanning && !scanningDestination && backupStarted) {
            // Same rule as for bytes: total files minus remaining, clamped at zero.
            final long tempCompleted = (ss.get().getTotalFiles() - fts.getNumRemainingFilesToBackup());
            completed = (tempCompleted >= 0) ? tempCompleted : 0;
        }
        return completed;
    }

    public static CPCLicenseState getCPCLicenseState(ILicense license) {
        // A null license is treated as an expired trial.
        if (license == null) {
            return CPCLicenseState.EXPIRED_FREE_TRIAL;
        }
        // Only the assert checks the type; with assertions off, a non-CPLicense throws
        // ClassCastException on the cast.
        assert license instanceof CPLicense : "All licenses should be a CPLicense.";
        CPLicense lic = (CPLicense) license;

        // A non-trial license without an expire date skips both branches and ends as
        // EXPIRED_FREE_TRIAL.
        if ( (!lic.isTrial() && lic.getExpireDate() != null)) {
            if (!lic.isExpired()) {
                assert (lic.getExpireDate() != null);
                if (lic.getExpireDate() == null) {
                    lic.setExpireDate(new Date().getTime() + (1000L * 60 * 60 * 24));
                }
                return CPCLicenseState.ACTIVE_SUBSCRIPTION;
            } else {
                return CPCLicenseState.EXPIRED_SUBSCRIPTION;
            }
        } else if (lic.isTrial() && !lic.isExpired()) {
            assert (lic.getExpireDate() != null);
            if (lic.getExpireDate() == null) {
                lic.setExpireDate(new Date().getTime() + (1000L * 60 * 60 * 24)); // 24 hours
            }
            return CPCLicenseState.ACTIVE_FREE_TRIAL;
        } else {
            return CPCLicenseState.EXPIRED_FREE_TRIAL;
        }
    }

    /**
     * Gets the number of files remaining to back up, optionally including scheduled files.
     */
    public static long getRemainingFilesToBackup(Optional<IScanStats> ss, FileTodoStats fts, boolean includeScheduled) {

        if (!ss.isPresent()) {
            return 0;
        }
        long remainingFiles = ((null != fts) ? fts.getNumRemainingFilesToBackup() : ss.get().getTotalFiles());

        // if files remaining to backup is more then total files
        // then it should be equal total files count.
        if (remainingFiles > ss.get().getTotalFiles()) {
            remainingFiles = ss.get().getTotalFiles();
        }

        // Scheduled files are added after the clamp, so the result can exceed the total file
        // count.
        if (includeScheduled && fts != null) {
            remainingFiles += fts.getNumScheduledFiles();
        }

        return remainingFiles;
    }

    /**
     * Whether the scan time falls within the backup run window.
     */
    public static boolean isScanTimeWithinBackupSchedule(RunWindow window, Long scanInterval, final String scanTime) {

        // Always-run windows, and scan intervals under one day (86,400,000 ms), match any time; a
        // null interval falls through to the time check. The window must not be null.
        if (window.isAlwaysRun() || ((scanInterval != null) && (scanInterval < 86400000L))) {
            return true; // can be anytime during a day
        }

        try {

            // scanTime is expected as "HH:mm", e.g. "23:30"; unparseable input is logged and
            // returns false.
            Date d = Time.parseDateFromString("HH:mm", scanTime);
            return window.withinStartAndEndTime(d);

        } catch (ParseException e) {
            log.warn("Problem parsing run window scanTime=" + scanTime + ", " + e);
            return false;
        }
    }

}
