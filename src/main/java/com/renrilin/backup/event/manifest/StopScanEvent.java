/*
 * Event to stop scanning for a backup entity; it carries no detail beyond the entity.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class StopScanEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 1945807266613893041L;

	public StopScanEvent(BackupEntity source) {
		super(source);
	}

}
