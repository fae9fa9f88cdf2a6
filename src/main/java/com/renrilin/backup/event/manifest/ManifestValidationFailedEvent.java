/*
 * Reports that manifest validation failed for a backup entity. Only the entity travels with it,
 * and no cause or detail.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestValidationFailedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -6650133458916318470L;

	public ManifestValidationFailedEvent(BackupEntity source) {
		super(source);
	}

}
