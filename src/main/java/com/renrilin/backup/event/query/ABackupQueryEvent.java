/*
 * Base for query events about a backup entity that also keep the BackupQueryData of the query they
 * answer.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.BackupQueryData;

public abstract class ABackupQueryEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -6898063309300674432L;

	/**
	 * Set once in the constructor and shared with every subclass through the getter.
	 */
	private final BackupQueryData backupQueryData;

	public ABackupQueryEvent(BackupEntity source, BackupQueryData backupQueryData) {
		super(source);
		this.backupQueryData = backupQueryData;
	}

	public BackupQueryData getBackupQueryData() {
		return this.backupQueryData;
	}

}
