package com.renrilin.backup.handler;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.restore.RestoreQueue;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.util.List;

/**
 * This class contains the state information about a particular restore. The owner is responsible for cleaning up the
 * state of the RestoreEnv by calling close() once it is done. The RestoreEnv simply provides the tools needed to
 * perform the restore.
 * 
 * Not meant to be shared between threads.
 */
public final class RestoreEnv {

	/**
	 * A simple timestamp to help debug how long a restore env has been around
	 */
	private final long envTime = System.currentTimeMillis();

	/**
	 * The BackupEntity to restore data for
	 */
	private final BackupEntity backupEntity;

	/**
	 * The ManifestManager to restore data from
	 */
	private final ManifestManager manifestMgr;

	/**
	 * The Manifest to restore data from
	 */
	private final Manifest manifest;

	/**
	 * The RestoreQueue to use when restoring data.
	 */
	private final RestoreQueue restoreQueue;

	//
	// Restore Pools
	//

	/**
	 * Restore DeferredRestoreMetadata
	 */
	private final DeferredRestoreMetadataStack deferredRestoreMetadata = new DeferredRestoreMetadataStack();

	/**
	 * Cache of Linked Files restored
	 */
	private final RestoreHardlinkCache restoreHardlinkCache = new RestoreHardlinkCache();

	/**
	 * BlockRestoreTool to get local buffers for Inflating and Decrypting.
	 */
	private final BlockRestoreTool blockRestoreTool = new BlockRestoreTool();

	//
	// Misc Variables
	//

	/**
	 * Reminder if env has been closed
	 */
	private boolean open;

	//
	// Constructors
	//

	public RestoreEnv(BackupEntity backupEntity, ManifestManager manifestMgr, RestoreQueue restoreQueue) {
		this.backupEntity = backupEntity;
		this.manifestMgr = manifestMgr;
		// manifestMgr must be assigned first because the manifest is opened through it. This open
		// is matched by closeManifest in close().
		this.manifest = this.manifestMgr.openManifest();
		this.restoreQueue = restoreQueue;
		this.open = true;
	}

	//
	// Attribute Accessors
	//

	public BackupEntity getBackupEntity() {
		return backupEntity;
	}

	public Manifest getManifest() {
		return manifest;
	}

	public RestoreQueue getRestoreQueue() {
		return restoreQueue;
	}

	/**
	 * The tool's buffers are reused by every call, so each returned buffer must be consumed before
	 * the next inflate or decrypt, and only from this env's thread.
	 */
	public BlockRestoreTool getBlockRestoreTool() {
		return blockRestoreTool;
	}

	/* Deferred Restore Metadata */

	public List<MetadataItem> addDeferredRestoreMetadata(MetadataItem item) {
		return deferredRestoreMetadata.add(item);
	}

	public MetadataItem getLastDeferredRestoreMetadata(ResourceFile lastOutputFile) {
		return deferredRestoreMetadata.getLast(lastOutputFile);
	}

	public List<MetadataItem> getAllDeferredRestoreMetadata() {
		// This also clears the stack, so a second call returns only the items added since the
		// first.
		return deferredRestoreMetadata.getAllAndClear();
	}

	/* Restore Hard Linked Files */

	public File addRestoreHardlinkFile(long inode, File file) {
		return restoreHardlinkCache.addInode(inode, file);
	}

	public void addRestoreLinked(File file) {
		restoreHardlinkCache.addLinked(file);
	}

	public boolean isRestoreLinked(File file) {
		return restoreHardlinkCache.isLinked(file);
	}

	//
	// Close Methods
	//

	public final void close() {

		// The flag keeps the manifest from being returned twice when close() is called again. The
		// steps below still run on every call.
		if (open) {
			// Returns the Manifest back to the ManifestManager
			manifestMgr.closeManifest(manifest);
		}

		// close the manager's files if they are no longer used
		manifestMgr.closeFilesIfUnused();

		// Allow cleanup of local types so there are as few resources as possible leaking
		blockRestoreTool.close();

		// Clear the pools
		deferredRestoreMetadata.clear();
		restoreHardlinkCache.clear();

		// Once closed, the BlockRestoreTool handed out by getBlockRestoreTool can no longer
		// inflate, because its Inflater has been ended.
		open = false;
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();

		buffer.append("RestoreEnv[");
		buffer.append("envTime = ").append(envTime);

		// Empty pools are left out of the string.
		final int defSize = deferredRestoreMetadata.size();
		if (defSize > 0) {
			buffer.append(", deferredRestoreMetadata.size = ").append(defSize);
		}

		final int hlSize = restoreHardlinkCache.size();
		if (hlSize > 0) {
			buffer.append(", restoreHardlinkCache.size = ").append(hlSize);
		}

		buffer.append("]");
		return buffer.toString();
	}
}
