/*
 * Holds the state for one restore run: the manifest opened from the manager, a stack of deferred
 * metadata, a hardlink cache, a block restore tool and the config. The constructor opens the
 * manifest at once, so every instance must be closed. Most methods pass straight through to one of
 * these helpers. close releases the manifest, asks the manager to drop unused files, closes the
 * tool and empties both caches.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.handler.DeferredRestoreMetadataStack;
import com.renrilin.backup.handler.RestoreHardlinkCache;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.util.List;

final class RestoreEnv2 {
	/**
	 * This is the creation time in milliseconds; it is used only in toString.
	 */
	private final long envTime;
	private final ManifestManager manifestMgr;
	private final Manifest manifest;
	private final DeferredRestoreMetadataStack deferredRestoreMetadata;
	private final RestoreHardlinkCache restoreHardlinkCache;
	private final BlockRestoreTool blockRestoreTool;
	/**
	 * The open flag keeps a repeated close from closing the manifest a second time; the other
	 * cleanup steps in close run on every call.
	 */
	private boolean open;
	private final BackupConfig backupConfig;

	public RestoreEnv2(ManifestManager manifestMgr, BackupConfig backupConfig) {
		this.envTime = System.currentTimeMillis();
		this.deferredRestoreMetadata = new DeferredRestoreMetadataStack();
		this.restoreHardlinkCache = new RestoreHardlinkCache();
		this.blockRestoreTool = new BlockRestoreTool();
		this.manifestMgr = manifestMgr;
		// The manager is used here, so it must be assigned before this line.
		this.manifest = this.manifestMgr.openManifest();
		this.backupConfig = backupConfig;
		open = true;
	}

	public Manifest getManifest() {
		return manifest;
	}

	public BackupId getBackupId() {
		return manifestMgr.getBackupId();
	}

	public BackupConfig getConfig() {
		return backupConfig;
	}

	public BlockRestoreTool getBlockRestoreTool() {
		return blockRestoreTool;
	}

	public List<MetadataItem> addDeferredRestoreMetadata(MetadataItem item) {
		return deferredRestoreMetadata.add(item);
	}

	public MetadataItem getLastDeferredRestoreMetadata(ResourceFile lastOutputFile) {
		return deferredRestoreMetadata.getLast(lastOutputFile);
	}

	public List<MetadataItem> getAllDeferredRestoreMetadata() {
		return deferredRestoreMetadata.getAllAndClear();
	}

	public File addRestoreHardlinkFile(long inode, File file) {
		return restoreHardlinkCache.addInode(inode, file);
	}

	public void addRestoreLinked(File file) {
		restoreHardlinkCache.addLinked(file);
	}

	public boolean isRestoreLinked(File file) {
		return restoreHardlinkCache.isLinked(file);
	}

	/**
	 * closeManifest runs before closeFilesIfUnused, so the manager checks for unused files only
	 * after this environment's manifest is released.
	 */
	public final void close() {
		if (open) {
			manifestMgr.closeManifest(manifest);
		}
		manifestMgr.closeFilesIfUnused();
		blockRestoreTool.close();
		deferredRestoreMetadata.clear();
		restoreHardlinkCache.clear();
		open = false;
	}

	@Override
	public String toString() {
		// Sizes are added only when they are nonzero, so a fresh environment prints like
		// "RestoreEnv[envTime = 1234]", using the label RestoreEnv rather than the class name.
		StringBuilder buffer = new StringBuilder();
		buffer.append("RestoreEnv[");
		buffer.append("envTime = ").append(envTime);
		int defSize = deferredRestoreMetadata.size();
		if (defSize > 0) {
			buffer.append(", deferredRestoreMetadata.size = ").append(defSize);
		}
		int hlSize = restoreHardlinkCache.size();
		if (hlSize > 0) {
			buffer.append(", restoreHardlinkCache.size = ").append(hlSize);
		}
		buffer.append("]");
		return buffer.toString();
	}
}
