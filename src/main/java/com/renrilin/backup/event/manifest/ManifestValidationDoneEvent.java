/*
 * Marks the end of manifest validation for a backup entity; it carries only the entity.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestValidationDoneEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 7763520998101386712L;

	public ManifestValidationDoneEvent(BackupEntity source) {
		super(source);
	}

}
