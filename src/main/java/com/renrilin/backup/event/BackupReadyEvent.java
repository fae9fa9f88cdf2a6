/*
 * Reports that a backup entity is ready; it carries nothing beyond the entity.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

public class BackupReadyEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -5342283315632930409L;

	public BackupReadyEvent(BackupEntity source) {
		super(source);
	}

}
