/*
 * Binds one BackupClient to a backup set id so the selector can filter and order destinations per
 * set. Stats are fetched from the client by set id on every call and are not held in this class.
 * Distance comparison is delegated to the two wrapped clients.
 */
package com.renrilin.backup.selector;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.save.FileTodoStats;

class TargetSet extends ATargetSet implements ISelectableTargetSet<TargetSet> {

    private final BackupClient backupTarget;

    public TargetSet(BackupClient backupTarget, Long backupSetId) {
        super(backupTarget.getTargetId(), backupSetId);
        this.backupTarget = backupTarget;
    }

    public int compareDistance(TargetSet other) {
        return backupTarget.compareDistance(other.backupTarget);
    }

    public int getNumRemainingFilesToBackup() {
        return getStats().getNumRemainingFilesToBackup();
    }

    public FileTodoStats getStats() {
        return backupTarget.getStats().getFileTodoStats(getBackupSetId());
    }

    public BackupClient getBackupTarget() {
        return backupTarget;
    }

    public String toId() {
        return "guid=" + getTargetGuid() + ", setId=" + getBackupSetId();
    }

    @Override
    public String toString() {
        return super.toString(", " + getStats() + ", " + backupTarget);
    }
}
