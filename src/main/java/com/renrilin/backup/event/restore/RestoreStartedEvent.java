/*
 * Reports a restore starting on a backup entity. It carries the RestoreJob being run, so listeners
 * can tell which restore began.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;

public class RestoreStartedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -644517358302826514L;

	private final RestoreJob restoreJob;

	public RestoreStartedEvent(BackupEntity source, RestoreJob restoreJob) {
		super(source);
		this.restoreJob = restoreJob;
	}

	public RestoreJob getRestoreJob() {
		return this.restoreJob;
	}

}
