/*
 * Reports a backup run starting, with the number of files and bytes it has to do. The
 * three-argument constructor delegates with a null backup set id, so handlers that read
 * getBackupSetId must allow for null. The file count is an int and the byte count a long.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class BackupStartedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -8786214938601393035L;

	private final int numFilesTodo;

	private final long numBytesTodo;

	private final Long backupSetId;

	public BackupStartedEvent(BackupEntity source, int numFilesTodo, long numBytesTodo) {
		this(source, numFilesTodo, numBytesTodo, null);
	}

	public BackupStartedEvent(BackupEntity source, int numFilesTodo, long numBytesTodo, Long backupSetId) {
		super(source);
		this.numFilesTodo = numFilesTodo;
		this.numBytesTodo = numBytesTodo;
		this.backupSetId = backupSetId;
	}

	public int getNumFilesTodo() {
		return this.numFilesTodo;
	}

	public long getNumBytesTodo() {
		return this.numBytesTodo;
	}

	public Long getBackupSetId() {
		return this.backupSetId;
	}

}
