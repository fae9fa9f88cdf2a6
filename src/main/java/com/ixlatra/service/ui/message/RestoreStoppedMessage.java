/*
 * A restore-finished message built on BackupMessage's positional argument array, which holds the
 * source id, target id, target flag, stats and job in that order.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

public class RestoreStoppedMessage extends BackupMessage {

	private static final long serialVersionUID = 8277753855420576398L;

	/**
	 * Each constant's ordinal is the array position its getter reads, 3 for the stats and 4 for
	 * the job, so reordering the constants breaks the getters.
	 */
	private static enum Index {
		SOURCE_ID, TARGET_ID, IS_TARGET_INDEX, RESTORE_STATS, RESTORE_JOB
	}

	public RestoreStoppedMessage() {
	}

	public RestoreStoppedMessage(long sourceId, long targetId, RestoreStats restoreStats, RestoreJob job) {
		// The target flag comes from restoreStats.isBackupTarget(), so a null restoreStats throws
		// NullPointerException here.
		super(new Object[] {new Long(sourceId), new Long(targetId), new Boolean(restoreStats.isBackupTarget()),
				restoreStats, job });
	}

	public RestoreStats getRestoreStats() {
		return (RestoreStats) super.get(RestoreStoppedMessage.Index.RESTORE_STATS.ordinal());
	}

	public RestoreJob getRestoreJob() {
		return (RestoreJob) super.get(RestoreStoppedMessage.Index.RESTORE_JOB.ordinal());
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
