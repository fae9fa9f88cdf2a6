package com.renrilin.backup.selector;

import com.renrilin.backup.BackupClient;

/**
 * A target set the selector may pick for the next backup.
 */
interface ISelectableTargetSet<T> {

    /** Nearer destinations first. */
    public int compareDistance(T other);

    public int getNumRemainingFilesToBackup();

    public BackupClient getBackupTarget();

    public Long getBackupSetId();
}
