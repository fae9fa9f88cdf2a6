/*
 * Reports a restore ending on a backup entity, with its RestoreStats and its RestoreJob. Because
 * the job is carried, a listener can pair this event with the RestoreStartedEvent that carried the
 * same job.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

public class RestoreStoppedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 1514916262580737455L;

	private final RestoreStats restoreStats;

	private final RestoreJob restoreJob;

	public RestoreStoppedEvent(BackupEntity source, RestoreStats restoreStats, RestoreJob restoreJob) {
		super(source);
		this.restoreStats = restoreStats;
		this.restoreJob = restoreJob;
	}

	public RestoreStats getRestoreStats() {
		return this.restoreStats;
	}

	public RestoreJob getRestoreJob() {
		return this.restoreJob;
	}

}
