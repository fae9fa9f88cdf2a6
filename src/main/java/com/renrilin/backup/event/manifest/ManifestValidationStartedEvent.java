/*
 * Marks the start of manifest validation on a backup entity; it carries the entity alone.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestValidationStartedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 3120779453024931541L;

	public ManifestValidationStartedEvent(BackupEntity source) {
		super(source);
	}

}
