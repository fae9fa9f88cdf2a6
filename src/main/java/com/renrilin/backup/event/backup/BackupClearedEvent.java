/*
 * Reports that a backup entity's backup was cleared; the event carries only the entity.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class BackupClearedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -2290139871437766193L;

	public BackupClearedEvent(BackupEntity source) {
		super(source);
	}

}
