/*
 * Reports that a backup entity is not ready, with a BackupNotReadyCode saying why. The code is
 * stored exactly as the caller passes it.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;

public class BackupNotReadyEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 6082146215911387513L;

	private final BackupNotReadyCode notReadyCode;

	public BackupNotReadyEvent(BackupEntity source, BackupNotReadyCode notReadyCode) {
		super(source);
		this.notReadyCode = notReadyCode;
	}

	public BackupNotReadyCode getNotReadyCode() {
		return this.notReadyCode;
	}

}
