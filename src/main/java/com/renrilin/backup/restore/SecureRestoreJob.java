package com.renrilin.backup.restore;

/**
 * A restore job as it is sent to the destination: all of it but the data key and data password,
 * which never leave the computer that restores.
 */
public class SecureRestoreJob extends RestoreJob {

	private static final long serialVersionUID = -6094788221853101772L;

	private SecureRestoreJob(RestoreJob job) {
		super(job.getRestoreId(), job.getUserId(), job.getSourceId(), job.getTargetId());
		copy(job);
	}

	public static SecureRestoreJob wrap(RestoreJob job) {
		return new SecureRestoreJob(job);
	}
}
