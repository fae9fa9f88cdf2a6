/*
 * Reports a backup run ending, with its stop code and, optionally, the backup set and the files to
 * retry. The two-argument constructor passes null for both the set id and the retries.
 */
package com.renrilin.backup.event.backup;

import java.io.File;
import java.util.Collection;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.event.ABackupEntityEvent;

public class BackupStoppedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 4370935405539196170L;

	private final BackupStopCode stopReasonCode;

	private final Long backupSetId;

	/** Files that failed this run and are tried again next run; null for a server. */
	private final Collection<File> retries;

	public BackupStoppedEvent(BackupEntity source, BackupStopCode stopReasonCode) {
		this(source, stopReasonCode, null, null);
	}

	public BackupStoppedEvent(BackupEntity source, BackupStopCode stopReasonCode, Long backupSetId, Collection<File> retries) {
		super(source);
		this.stopReasonCode = stopReasonCode;
		this.backupSetId = backupSetId;
		this.retries = retries;
	}

	public BackupStopCode getStopReasonCode() {
		return this.stopReasonCode;
	}

	public Long getBackupSetId() {
		return this.backupSetId;
	}

	/**
	 * A null stop code counts as not completed. Otherwise the code decides through isComplete, so
	 * every completed run needs a code whose isComplete returns true.
	 */
	public boolean isCompleted() {
		return this.stopReasonCode != null && this.stopReasonCode.isComplete();
	}

	public Collection<File> getRetries() {
		return this.retries;
	}

}
