/*
 * Wraps a BackupUsageStats and leaves both directions of serialization to it. toBytes returns its
 * toBytes output, and fromBytes builds a new one from a buffer over the received bytes.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.save.BackupUsageStats;

import java.nio.ByteBuffer;

public class BackupUsageStatsMessage extends ABackupMessage implements IBackupClientMessage {

	/** */
	private static final long	serialVersionUID	= -2470035048840051086L;
	private BackupUsageStats	backupUsageStats;

	public BackupUsageStatsMessage() {
	}

	public BackupUsageStatsMessage(BackupUsageStats stats) {
		this.backupUsageStats = stats;
	}

	public BackupUsageStats getBackupUsageStats() {
		return this.backupUsageStats;
	}

	@Override
	public void fromBytes(byte[] bites) {
		// The whole received array is passed to the BackupUsageStats buffer constructor.
		this.backupUsageStats = new BackupUsageStats(ByteBuffer.wrap(bites));
	}

	@Override
	public byte[] toBytes() {
		return this.backupUsageStats.toBytes();
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
