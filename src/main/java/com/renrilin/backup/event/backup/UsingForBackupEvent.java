/*
 * Tells whether a backup entity is now in use for backup (using is true) or no longer in use
 * (false).
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class UsingForBackupEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 1127690414567420218L;

	private final boolean using;

	public UsingForBackupEvent(BackupEntity source, boolean using) {
		super(source);
		this.using = using;
	}

	public boolean isUsing() {
		return this.using;
	}

}
