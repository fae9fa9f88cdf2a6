/*
 * Groups the target sets that share one backup set configuration and answers two questions about
 * them for the selector: how many destinations have nothing left to back up, and which unfinished
 * ones may be offered now. Availability and recommendation are decided by the shared
 * BackupSelector, in that order. Diagnostic text goes into the caller's StringBuilder, not into a
 * log.
 */
package com.renrilin.backup.selector;

import com.renrilin.backup.config.BackupSetConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulate backup destinations all pointing to the same backup set
 */
class BackupSet implements IBackupSet {

    private final BackupSelector backupSelector;
    private final BackupSetConfig backupSetConfig;
    private final List<TargetSet> targets = new ArrayList<TargetSet>();

    public BackupSet(BackupSelector backupSelector, BackupSetConfig backupSetConfig) {
        this.backupSelector = backupSelector;
        this.backupSetConfig = backupSetConfig;
    }

    public void add(TargetSet ts) {
        targets.add(ts);
    }

    /**
     * Counts target sets whose remaining-file count is exactly zero. TargetSet looks its stats up
     * again on each call, so the answer reflects current progress. A negative count is not counted
     * as completed.
     */
    public int getNumberOfCompletedDestinations() {
        int numCompleted = 0;
        for (TargetSet targetSet : targets) {
            if (targetSet.getStats().getNumRemainingFilesToBackup() == 0) {
                numCompleted++;
            }
        }
        return numCompleted;
    }

    public ArrayList<ISelectableTargetSet> getAvailableIncompleteTargetSets(StringBuilder logBuffer) {
        ArrayList<ISelectableTargetSet> incomplete = new ArrayList<ISelectableTargetSet>();
        for (TargetSet targetSet : targets) {
            // Only a positive remaining count makes a target a candidate. isOkToRecommendForBackup
            // is asked only after isAvailableForBackup returns true, so an unavailable target
            // never reaches the second check. A zero or negative count falls to the skip branch.
            if (targetSet.getStats().getNumRemainingFilesToBackup() > 0) {
                // need to know if I can recommend it at this time.
                boolean available = backupSelector.isAvailableForBackup(targetSet.getBackupTarget(), logBuffer);
                if (available) {
                    // well, at least it's available - should I recommend it?
                    boolean okToRecommend = backupSelector.isOkToRecommendForBackup(targetSet, logBuffer);
                    if (okToRecommend) {
                        incomplete.add(targetSet);
                    }
                }
            } else {
                // Skip lines are appended only when BackupSelector.finer() returns true; otherwise
                // a finished target leaves no trace in the buffer.
                if (BackupSelector.finer()) {
                    logBuffer.append("    SKIP (nothing todo) - " + targetSet.toId() + "\n");
                }
            }
        }
        return incomplete;
    }

    @Override
    public String toString() {
        return "backupSetId=" + backupSetConfig.getId() + ", #targets=" + targets.size();
    }

}
