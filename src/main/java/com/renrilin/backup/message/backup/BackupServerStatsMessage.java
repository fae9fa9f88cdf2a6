/*
 * A BackupStats message marked ISecureBackupServerMessage; its content is handled by
 * ABackupStatsMessage and its remote id is its serialVersionUID.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.save.BackupStats;

public final class BackupServerStatsMessage extends ABackupStatsMessage implements ISecureBackupServerMessage {

	/** */
	private static final long	serialVersionUID	= 3240153980262793156L;

	public BackupServerStatsMessage() {
		super();
	}

	public BackupServerStatsMessage(BackupStats backupStats) {
		super(backupStats);
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
