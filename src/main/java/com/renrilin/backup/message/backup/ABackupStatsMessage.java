/*
 * Stores a BackupStats as the single object of an ObjectMessage and casts it back on read, so the
 * two sides share no typed field.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.messaging.message.ObjectMessage;

/**
 * Carries a copy of the sender's backup stats.
 */
public abstract class ABackupStatsMessage extends ObjectMessage implements IBackupMessage {

	private static final long serialVersionUID = 6612437011468131712L;

	public ABackupStatsMessage() {
		super();
	}

	public ABackupStatsMessage(BackupStats backupStats) {
		super(backupStats);
	}

	/**
	 * Throws ClassCastException if the held object is not a BackupStats; a null object comes back
	 * as null.
	 */
	public BackupStats getBackupStats() {
		return (BackupStats) getObject();
	}
}
