/*
 * Keeps the state of one source-to-target backup link (readiness, archive size, out-of-space and
 * maintenance info) plus counters for the current backup session, and formats both for logs. The
 * long-lived fields survive across sessions and are cleared only by reset, which also calls
 * resetBackupRunStats. Calling resetBackupRunStats alone clears just the session counters and
 * restarts their clocks, so it belongs at the start of each session. The session stopwatch is the
 * shared time base: adjustSessionSourceBytesCompleted divides by its elapsed time and
 * toProgressString reports it. Subclasses supply the per-set figures through the abstract
 * toProgressString and pass them to the protected one for formatting.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * The stats of one backup entity (an archive connection): its state, its archive and the current
 * backup session. Sent to the other side and to the UI.
 */
public abstract class BackupStats implements Serializable {

    private static final long serialVersionUID = -5436744431807767014L;

    /** How often the progress of a running backup is logged. */
    private static final long PROGRESS_INTERVAL_MS = 60 * 1000L;

    private final long sourceId;
    private final long targetId;
    private final boolean backupTarget;

    private boolean backingUp;
    private boolean validating;
    private boolean backupSystemStarted;
    private BackupNotReadyCode backupNotReadyCode;

    /**
     * -1 marks "none yet"; tod prints such values as the raw number rather than as a date.
     */
    private long lastBackupTimestamp = -1;
    private long lastCompletedBackupTimestamp = -1;

    private long manifestSize;
    private int numFilesBackedUp;

    private OutOfSpaceStats outOfSpace;
    /**
     * -1 whenever outOfSpace is null; setOutOfSpace keeps the two fields in step.
     */
    private long outOfSpaceTimestamp = -1;

    private ArchiveMaintenanceStats archiveMaintenanceStats;

    /**
     * Final and never replaced, only reset, so callers holding it via getSessionStopwatch see the
     * same instance across sessions.
     */
    private final Stopwatch sessionStopwatch = new Stopwatch();
    private long sessionSourceBytesCompleted;
    private long sessionLastSourceBytesCompletedTimestamp;
    private long sessionActualBytesSent;
    private int sessionFilesCompleted;
    private double sessionCompletedRateInBytesPerSec;
    private double sendRateInBytesPerSec;
    private double receiveRateInBytesPerSec;

    /**
     * Baseline for adjustProgress; it is moved forward only when that method returns true or the
     * session stats are reset.
     */
    private long lastProgressTimestamp;

    protected BackupStats(long sourceId, long targetId, boolean backupTarget) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.backupTarget = backupTarget;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    /** True on the stats of a backup client (the side that sends to a target). */
    public boolean isBackupTarget() {
        return backupTarget;
    }

    /**
     * Clears all but the ids, as for a new archive.
     */
    public void reset() {
        // The three final ids are untouched, and backupSystemStarted also keeps its value.
        backingUp = false;
        validating = false;
        backupNotReadyCode = null;
        lastBackupTimestamp = -1;
        lastCompletedBackupTimestamp = -1;
        manifestSize = 0;
        numFilesBackedUp = 0;
        outOfSpace = null;
        outOfSpaceTimestamp = -1;
        archiveMaintenanceStats = null;
        resetBackupRunStats();
    }

    /**
     * Clears the stats of the backup session, at its start.
     */
    public void resetBackupRunStats() {
        sessionStopwatch.reset();
        sessionSourceBytesCompleted = 0;
        // Both timestamps start at the current time, not zero, so the first adjustProgress after a
        // reset returns true only once a full interval has passed.
        sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
        sessionActualBytesSent = 0;
        sessionFilesCompleted = 0;
        sessionCompletedRateInBytesPerSec = 0;
        sendRateInBytesPerSec = 0;
        receiveRateInBytesPerSec = 0;
        lastProgressTimestamp = System.currentTimeMillis();
    }

    public boolean isBackingUp() {
        return backingUp;
    }

    public void setBackingUp(boolean backingUp) {
        this.backingUp = backingUp;
    }

    public boolean isValidating() {
        return validating;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    public void setBackupSystemStarted(boolean backupSystemStarted) {
        this.backupSystemStarted = backupSystemStarted;
    }

    public BackupNotReadyCode getBackupNotReadyCode() {
        return backupNotReadyCode;
    }

    public void setBackupNotReadyCode(BackupNotReadyCode backupNotReadyCode) {
        this.backupNotReadyCode = backupNotReadyCode;
    }

    /** Ready unless a not-ready code is set. */
    public boolean isBackupReady() {
        return backupNotReadyCode == null;
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    public void setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
    }

    public void setLastCompletedBackupTimestamp(long lastCompletedBackupTimestamp) {
        this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
    }

    public long getManifestSize() {
        return manifestSize;
    }

    public void setManifestSize(long manifestSize) {
        this.manifestSize = manifestSize;
    }

    /**
     * The adjustment may be negative to shrink the size; it is added as given.
     */
    public void adjustManifestSize(long adjustment) {
        this.manifestSize += adjustment;
    }

    public int getNumFilesBackedUp() {
        return numFilesBackedUp;
    }

    public void setNumFilesBackedUp(int numFilesBackedUp) {
        this.numFilesBackedUp = numFilesBackedUp;
    }

    public void adjustNumFilesBackedUp(int adjustment) {
        this.numFilesBackedUp += adjustment;
    }

    public boolean isOutOfSpace() {
        return outOfSpace != null;
    }

    public OutOfSpaceStats getOutOfSpace() {
        return outOfSpace;
    }

    /**
     * @param outOfSpace null when there is space again
     */
    public void setOutOfSpace(OutOfSpaceStats outOfSpace) {
        // The timestamp is set only on the change from null to non-null, so replacing one
        // OutOfSpaceStats with another keeps when space first ran out; e.g. set at 1000 and
        // replaced at 5000, it still reads 1000. Passing null returns it to -1.
        if (outOfSpace != null && this.outOfSpace == null) {
            this.outOfSpaceTimestamp = System.currentTimeMillis();
        } else if (outOfSpace == null) {
            this.outOfSpaceTimestamp = -1;
        }
        this.outOfSpace = outOfSpace;
    }

    public long getOutOfSpaceTimestamp() {
        return outOfSpaceTimestamp;
    }

    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return archiveMaintenanceStats;
    }

    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats archiveMaintenanceStats) {
        this.archiveMaintenanceStats = archiveMaintenanceStats;
    }

    /**
     * The last compaction's result is shown with the maintenance stats.
     */
    public void setCompactStats(CompactStats compactStats) {
        // The maintenance stats are created on demand with this link's ids, so a compaction result
        // can be stored before any other maintenance info exists.
        if (archiveMaintenanceStats == null) {
            archiveMaintenanceStats = new ArchiveMaintenanceStats(sourceId, targetId);
        }
        archiveMaintenanceStats.setCompactStats(compactStats);
    }

    /* Session. */

    public Stopwatch getSessionStopwatch() {
        return sessionStopwatch;
    }

    public long getSessionSourceBytesCompleted() {
        return sessionSourceBytesCompleted;
    }

    public void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {
        this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
    }

    /**
     * Counts source bytes that reached the archive, and updates the completed rate.
     */
    public void adjustSessionSourceBytesCompleted(long value) {
        this.sessionSourceBytesCompleted += value;
        this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
        // The rate is recomputed from the session total over the stopwatch's whole elapsed time,
        // so it is a session average and not the rate of this one increment.
        this.sessionCompletedRateInBytesPerSec = MathUtils.getRate(sessionSourceBytesCompleted, sessionStopwatch.getElapsed());
    }

    public long getSessionLastSourceBytesCompletedTimestamp() {
        return sessionLastSourceBytesCompletedTimestamp;
    }

    public double getSessionCompletedRateInBytesPerSec() {
        return sessionCompletedRateInBytesPerSec;
    }

    public void setSessionCompletedRateInBytesPerSec(double sessionCompletedRateInBytesPerSec) {
        this.sessionCompletedRateInBytesPerSec = sessionCompletedRateInBytesPerSec;
    }

    public long getSessionActualBytesSent() {
        return sessionActualBytesSent;
    }

    public void incrementSessionActualBytesSent(long increment) {
        this.sessionActualBytesSent += increment;
    }

    public void incrementSessionFilesCompleted(int increment) {
        this.sessionFilesCompleted += increment;
    }

    public double getSendRateInBytesPerSec() {
        return sendRateInBytesPerSec;
    }

    public void setSendRateInBytesPerSec(double sendRateInBytesPerSec) {
        this.sendRateInBytesPerSec = sendRateInBytesPerSec;
    }

    public double getReceiveRateInBytesPerSec() {
        return receiveRateInBytesPerSec;
    }

    public void setReceiveRateInBytesPerSec(double receiveRateInBytesPerSec) {
        this.receiveRateInBytesPerSec = receiveRateInBytesPerSec;
    }

    /**
     * @return true when the progress interval has passed since the last time it said so, i.e. it is
     *         time to log the progress
     */
    public synchronized boolean adjustProgress(long increment) {
        long now = System.currentTimeMillis();
        if (now - lastProgressTimestamp >= PROGRESS_INTERVAL_MS) {
            lastProgressTimestamp = now;
            return true;
        }
        return false;
    }

    public abstract String toProgressString(Long backupSetId);

    protected String toProgressString(boolean scanning, int numFilesScanned, long numBytesScanned, int numRemainingFiles,
            long numRemainingBytes, double estimatedTimeRemaining, double rateInBytesPerSec) {
        // The percent pattern multiplies by 100 with one decimal place, so a ratio of 0.25 prints
        // as "25.0%".
        DecimalFormat per = new DecimalFormat("0.0%");
        StringBuilder b = new StringBuilder();
        b.append(sourceId).append("-").append(targetId).append(" PROGRESS (");
        b.append(scanning ? "scanning, " : "");
        // Done counts are scanned minus remaining; e.g. 200 scanned and 50 remaining prints
        // "files=150/200".
        b.append("files=").append(numFilesScanned - numRemainingFiles).append("/").append(numFilesScanned);
        b.append(", bytes=").append(numBytesScanned - numRemainingBytes).append("/").append(numBytesScanned);
        b.append(" ").append(per.format(MathUtils.getRatio(numBytesScanned - numRemainingBytes, numBytesScanned)));
        b.append(", session completed=").append(sessionSourceBytesCompleted);
        b.append(", sent=").append(sessionActualBytesSent);
        b.append(", filesCompleted=").append(sessionFilesCompleted);
        // The casts drop the fractional part of the rates and of the time remaining.
        b.append(", completedRate(B/s)=").append((long) sessionCompletedRateInBytesPerSec);
        b.append(", rate(B/s)=").append((long) rateInBytesPerSec);
        b.append(", remaining(s)=").append((long) estimatedTimeRemaining);
        b.append(", elapsed(ms)=").append(sessionStopwatch.getElapsed());
        return b.toString();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Only the long-lived state is listed; the session counters appear in the progress string
        // instead.
        b.append(LangUtils.getClassShortName(getClass())).append("[");
        b.append("sourceId=").append(sourceId);
        b.append(", targetId=").append(targetId);
        b.append(", backingUp=").append(backingUp);
        b.append(", validating=").append(validating);
        b.append(", backupSystemStarted=").append(backupSystemStarted);
        b.append(", backupNotReadyCode=").append(backupNotReadyCode);
        b.append(", lastBackupTimestamp=").append(tod(lastBackupTimestamp));
        b.append(", lastCompletedBackupTimestamp=").append(tod(lastCompletedBackupTimestamp));
        b.append(", manifestSize=").append(manifestSize);
        b.append(", numFilesBackedUp=").append(numFilesBackedUp);
        b.append(", outOfSpace=").append(outOfSpace);
        b.append(", archiveMaintenanceStats=").append(archiveMaintenanceStats);
        return b.toString();
    }

    private static String tod(long value) {
        // Only positive values become a Date, printed with Date's default toString; zero and -1
        // print as the number itself.
        return String.valueOf(value > 0 ? new Date(value) : value);
    }
}
