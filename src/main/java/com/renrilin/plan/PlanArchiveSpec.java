package com.renrilin.plan;

import com.renrilin.backup.BackupCiphers;

/**
 * How a plan's archive is written: its keys, the cipher for new data and its hash strategy.
 */
public class PlanArchiveSpec {

	private final BackupCiphers backupCiphers;
	private final BackupCiphers.CipherCode cipherCode;
	private final int archiveHashStrategy;

	public PlanArchiveSpec(BackupCiphers backupCiphers, BackupCiphers.CipherCode cipherCode, int archiveHashStrategy) {
		this.backupCiphers = backupCiphers;
		this.cipherCode = cipherCode;
		this.archiveHashStrategy = archiveHashStrategy;
	}

	public BackupCiphers getBackupCiphers() {
		return backupCiphers;
	}

	public BackupCiphers.CipherCode getCipherCode() {
		return cipherCode;
	}

	public int getArchiveHashStrategy() {
		return archiveHashStrategy;
	}
}
