package com.renrilin.backup;

import com.renrilin.backup.identity.IBackupIdentity;

/**
 * What a backup entity is built from: its manager, the manifest folder, and the source and target it joins.
 */
public class BackupEntityContext {

	private final TargetBackupManager backupManager;

	private final String manifestPath;

	private final IBackupIdentity source;

	private final IBackupIdentity target;

	public BackupEntityContext(TargetBackupManager backupManager, String manifestPath, IBackupIdentity source, IBackupIdentity target) {
		this.backupManager = backupManager;
		this.manifestPath = manifestPath;
		this.source = source;
		this.target = target;
	}

	public TargetBackupManager getBackupManager() {
		return this.backupManager;
	}

	public String getManifestPath() {
		return this.manifestPath;
	}

	public IBackupIdentity getSource() {
		return this.source;
	}

	public IBackupIdentity getTarget() {
		return this.target;
	}
}
