/*
 * Event for a rescan after errors, for one backup set of an entity. The set's id is kept apart
 * from the source, which is the entity.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ErrorRescanEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 2850994004960624786L;

	private final Long backupSetId;

	public ErrorRescanEvent(BackupEntity source, Long backupSetId) {
		super(source);
		this.backupSetId = backupSetId;
	}

	public Long getBackupSetId() {
		return this.backupSetId;
	}

}
