/*
 * A serializable snapshot of the state shown for the backup: an activity bit mask, a status,
 * pause, busy and battery flags, times, the computers being sent to, received from or restored
 * from, and sending progress. Most fields are plain values set one at a time. setBackupStats
 * instead fills the sending fields at once from one destination's overall usage stats and derives
 * the count of files backed up from the total set earlier.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.util.CPRule;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupUsageStats;

import java.io.Serializable;

/**
 * One-line state of the whole backup for the tray and desktop. Activities is a bit mask (1 backing
 * up, 2 receiving, 4 schedule running, 8 restoring, 16 scanning, 32 validating, 64 authorized).
 */
public class BackupStatsSummary implements Serializable {

    /**
     * Fixed, so a summary serialized by one build can be read by another as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = -1960330929738563371L;

    /**
     * Only grows: addActivities ORs bits in and no member clears them.
     */
    private int activities;
    /**
     * Stays SAFE until setBackupStatus is called.
     */
    private CPRule.BackupStatus backupStatus = CPRule.BackupStatus.SAFE;
    private long resumeSystemTime;
    private boolean systemBusy;
    private boolean batteryBlocked;
    private long lastBackupTime;
    private long nextScheduledTime;
    /**
     * The computer fields hold guids; setBackupStats takes sendingComputer from the usage stats'
     * target guid.
     */
    private long receivingComputer;
    private long sendingComputer;
    private long restoringFromComputer;
    private int sendingTotalNumFiles;
    private long sendingTotalNumBytes;
    private int sendingNumRemainingFilesToBackup;
    private long sendingNumRemainingBytesToSend;
    private long sendingSendRateInBytesPerSec;
    /**
     * Either derived by setBackupStats or set directly, and whichever call comes last wins.
     */
    private int numFilesBackedUp;

    public BackupStatsSummary() {
    }

    /**
     * Example: adding 1 and then 4 leaves 5, and adding 1 again changes nothing.
     */
    public void addActivities(int activities) {
        this.activities |= activities;
    }

    /** True when every given bit is set. */
    public boolean isActivities(int activities) {
        // Example: with 5 set, isActivities(5) and isActivities(4) are true, isActivities(3) is
        // false because bit 2 is missing, and isActivities(0) is always true.
        return (this.activities & activities) == activities;
    }

    public int getActivities() {
        return activities;
    }

    /**
     * Takes the sending figures from the stats of one destination. The total file count must be
     * set first, the files backed up are counted from it.
     */
    public void setBackupStats(BackupClientStats stats, ILicense license) {
        // Every value comes from the overall usage stats of the given stats; the licence is not
        // read.
        BackupUsageStats usage = stats.getOverallUsageStats();
        sendingComputer = usage.getTargetGuid();
        sendingNumRemainingFilesToBackup = usage.getNumRemainingFilesToBackup();
        sendingNumRemainingBytesToSend = usage.getNumRemainingSourceBytes();
        // The session rate is cast to long, dropping any fraction.
        sendingSendRateInBytesPerSec = (long) usage.getSessionSendRate();
        nextScheduledTime = usage.getNextScheduledTime();
        // Example: 100 total files and 30 remaining give 70; a negative remaining count counts as
        // 0 and gives 100; 150 remaining gives 0 instead of -50; a total never set gives 0.
        numFilesBackedUp = Math.max(0, sendingTotalNumFiles - Math.max(0, sendingNumRemainingFilesToBackup));
    }

    public CPRule.BackupStatus getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(CPRule.BackupStatus backupStatus) {
        this.backupStatus = backupStatus;
    }

    public long getResumeSystemTime() {
        return resumeSystemTime;
    }

    public void setResumeSystemTime(long resumeSystemTime) {
        this.resumeSystemTime = resumeSystemTime;
    }

    public boolean isSystemBusy() {
        return systemBusy;
    }

    public void setSystemBusy(boolean systemBusy) {
        this.systemBusy = systemBusy;
    }

    public boolean isBatteryBlocked() {
        return batteryBlocked;
    }

    public void setBatteryBlocked(boolean batteryBlocked) {
        this.batteryBlocked = batteryBlocked;
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    public void setLastBackupTime(long lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
    }

    public long getNextScheduledTime() {
        return nextScheduledTime;
    }

    public void setNextScheduledTime(long nextScheduledTime) {
        this.nextScheduledTime = nextScheduledTime;
    }

    public long getReceivingComputer() {
        return receivingComputer;
    }

    public void setReceivingComputer(long receivingComputer) {
        this.receivingComputer = receivingComputer;
    }

    public long getSendingComputer() {
        return sendingComputer;
    }

    public void setSendingComputer(long sendingComputer) {
        this.sendingComputer = sendingComputer;
    }

    public long getRestoringFromComputer() {
        return restoringFromComputer;
    }

    public void setRestoringFromComputer(long restoringFromComputer) {
        this.restoringFromComputer = restoringFromComputer;
    }

    public int getSendingTotalNumFiles() {
        return sendingTotalNumFiles;
    }

    /**
     * Must be set before setBackupStats, which reads it to count the files backed up.
     */
    public void setSendingTotalNumFiles(int sendingTotalNumFiles) {
        this.sendingTotalNumFiles = sendingTotalNumFiles;
    }

    public long getSendingTotalNumBytes() {
        return sendingTotalNumBytes;
    }

    public void setSendingTotalNumBytes(long sendingTotalNumBytes) {
        this.sendingTotalNumBytes = sendingTotalNumBytes;
    }

    public int getSendingNumRemainingFilesToBackup() {
        return sendingNumRemainingFilesToBackup;
    }

    public void setSendingNumRemainingFilesToBackup(int sendingNumRemainingFilesToBackup) {
        this.sendingNumRemainingFilesToBackup = sendingNumRemainingFilesToBackup;
    }

    public long getSendingNumRemainingBytesToSend() {
        return sendingNumRemainingBytesToSend;
    }

    public void setSendingNumRemainingBytesToSend(long sendingNumRemainingBytesToSend) {
        this.sendingNumRemainingBytesToSend = sendingNumRemainingBytesToSend;
    }

    public long getSendingSendRateInBytesPerSec() {
        return sendingSendRateInBytesPerSec;
    }

    public void setSendingSendRateInBytesPerSec(long sendingSendRateInBytesPerSec) {
        this.sendingSendRateInBytesPerSec = sendingSendRateInBytesPerSec;
    }

    public int getNumFilesBackedUp() {
        return numFilesBackedUp;
    }

    /**
     * Overwrites any value derived by setBackupStats.
     */
    public void setNumFilesBackedUp(int numFilesBackedUp) {
        this.numFilesBackedUp = numFilesBackedUp;
    }
}
