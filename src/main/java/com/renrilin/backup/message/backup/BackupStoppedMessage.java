/*
 * Reports the end of a backup as a stop reason code and two timestamps, with a null code meaning
 * the backup completed. On the wire the code is its enum ordinal, or -1 for null. Each timestamp
 * passes through LongUtil.toAge with the sender's current time and back through LongUtil.fromAge
 * with the receiver's current time.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.lang.LongUtil;

import java.nio.ByteBuffer;

public final class BackupStoppedMessage extends ABackupMessage implements ISecureBackupClientMessage {

	/** */
	private static final long	serialVersionUID	= -2653698742525123897L;
	/**
	 * Null means the backup completed, as isCompleted reports.
	 */
	private BackupStopCode		stopReasonCode;
	private long				lastBackupTimestamp;
	private long				lastCompletedBackupTimestamp;

	public BackupStoppedMessage() {
	}

	public BackupStoppedMessage(BackupStopCode stopReasonCode, long lastBackupTimestamp, long lastCompletedBackupTimestamp) {
		this.stopReasonCode = stopReasonCode;
		this.lastBackupTimestamp = lastBackupTimestamp;
		this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
	}

	/**
	 * @return the stopReasonCode
	 */
	public BackupStopCode getStopReasonCode() {
		return stopReasonCode;
	}

	/**
	 * @return the completed
	 */
	public boolean isCompleted() {
		return this.stopReasonCode == null;
	}

	/**
	 * Last backup timestamp.
	 * 
	 * @return Returns the lastBackupTimestamp.
	 */
	public long getLastBackupTimestamp() {
		return lastBackupTimestamp;
	}

	/**
	 * Last completed backup timestamp.
	 * 
	 * @return Returns the lastCompletedBackupTimestamp.
	 */
	public long getLastCompletedBackupTimestamp() {
		return lastCompletedBackupTimestamp;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromBytes(byte[] bites) {
		ByteBuffer buf = ByteBuffer.wrap(bites);
		int ordinal = buf.getInt();
		// -1 becomes null; any other value indexes BackupStopCode.values(), so both sides need the
		// same enum order.
		this.stopReasonCode = ordinal == -1 ? null : BackupStopCode.values()[ordinal];
		// One clock reading serves both timestamps, so they convert against the same instant.
		long now = System.currentTimeMillis();
		this.lastBackupTimestamp = LongUtil.fromAge(now, buf.getLong());
		this.lastCompletedBackupTimestamp = LongUtil.fromAge(now, buf.getLong());
	}

	@Override
	public byte[] toBytes() {
		// 20 bytes: a 4-byte ordinal and two 8-byte ages.
		ByteBuffer buf = ByteBuffer.allocate(20);
		buf.putInt(this.stopReasonCode == null ? -1 : this.stopReasonCode.ordinal());
		long now = System.currentTimeMillis();
		buf.putLong(LongUtil.toAge(now, this.lastBackupTimestamp));
		buf.putLong(LongUtil.toAge(now, this.lastCompletedBackupTimestamp));
		// flip does not change the backing array, so array() returns all 20 bytes.
		buf.flip();
		return buf.array();
	}

}
