package com.renrilin.backup;

import com.renrilin.backup.save.BackupStats;

/**
 * One archive connection (a backup client or a backup server), as commands see it.
 */
public interface IBackupEntity<S extends BackupStats> {

	/**
	 * Drops the cached archive file handles, so they are opened afresh.
	 */
	public void clearArchiveFileCache();

}
