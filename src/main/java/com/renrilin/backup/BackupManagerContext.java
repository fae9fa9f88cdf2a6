/*
 * Carries the five collaborators a backup manager is built from in one immutable holder: the
 * constructor stores them, and the getters hand the same references back.
 */
package com.renrilin.backup;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.os.VolumeWatcher;

/**
 * What a backup manager is built from.
 */
public class BackupManagerContext {

	private final IMessageProvider provider;

	private final IBackupIdentity self;

	private final BackupConfig backupConfig;

	private final ArchiveMaintenanceManager maintenanceManager;

	private final VolumeWatcher volumeWatcher;

	/**
	 * No argument is checked, so a null passed here comes back as null from its getter; the
	 * provider, identity, config, maintenance manager and volume watcher are stored as references,
	 * not copied.
	 */
	public BackupManagerContext(IMessageProvider provider, IBackupIdentity self, BackupConfig backupConfig,
			ArchiveMaintenanceManager maintenanceManager, VolumeWatcher volumeWatcher) {
		this.provider = provider;
		this.self = self;
		this.backupConfig = backupConfig;
		this.maintenanceManager = maintenanceManager;
		this.volumeWatcher = volumeWatcher;
	}

	public IMessageProvider getProvider() {
		return this.provider;
	}

	public IBackupIdentity getSelf() {
		return this.self;
	}

	public BackupConfig getBackupConfig() {
		return this.backupConfig;
	}

	public ArchiveMaintenanceManager getMaintenanceManager() {
		return this.maintenanceManager;
	}

	public VolumeWatcher getVolumeWatcher() {
		return this.volumeWatcher;
	}
}
