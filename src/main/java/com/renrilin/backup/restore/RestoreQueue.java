/*
 * A single worker thread, launched by start, runs runRestore. It reports the start, opens a
 * RestoreEnv, walks the top-level ids of every restore group at that group's timestamp, and then
 * applies the metadata the env deferred during the walk; it finally closes the env and reports the
 * stop. Each file goes through restoreFile, which wraps it in a RestoreHandler and calls the
 * subclass's processRestoreTodo; the subclass hooks decide where the bytes go and who is told.
 * Stopping is cooperative: stop and kill set a volatile flag that the shared Control checks before
 * every node of the walk, and each handler receives that same control.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.RestoreEnv;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.MetadataItem;

import java.io.IOException;

/**
 * Runs a restore job on the computer that holds the archive: walks the selected paths of each
 * restore group at its time, and restores each file version found (a directory's children after
 * it). Where the bytes go is up to the subclass: into files here (local), or to the computer that
 * asked (remote).
 */
public abstract class RestoreQueue {

	private static final Logger log = LoggerFactory.getLogger(RestoreQueue.class.getName());

	protected final BackupServer backupSource;
	protected final ManifestManager manifestManager;
	protected final RestoreJob restoreJob;

	/**
	 * Set by stop or kill and not cleared by start; once set, the control throws at its next check
	 * and the run cannot report completed.
	 */
	private volatile boolean stopped;
	/**
	 * Set true by start and false in runRestore's finally before restoreStopped is called, so
	 * isQueueRunning already reports false while the stop is being reported.
	 */
	private volatile boolean running;
	private Thread worker;

	/**
	 * Shared by the walk and every RestoreHandler, so cancelling the job stops the restore just as
	 * the local flag does.
	 */
	private final Control control = new Control() {
		public void check() throws ControlException {
			if (stopped || restoreJob.isCanceled()) {
				throw new ControlException();
			}
		}
	};

	protected RestoreQueue(BackupServer backupSource, ManifestManager manifestManager, RestoreJob restoreJob) {
		this.backupSource = backupSource;
		this.manifestManager = manifestManager;
		this.restoreJob = restoreJob;
	}

	public RestoreJob getRestoreJob() {
		return restoreJob;
	}

	public boolean isQueueRunning() {
		return running;
	}

	public synchronized void start() {
		running = true;
		worker = new Thread("RestoreQueue-" + backupSource.getIdPair()) {
			@Override
			public void run() {
				runRestore();
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * @param cancelled true when the job is cancelled, false when it only stops (to resume later)
	 * @param waitTime how long to wait for the restore to stop (ms)
	 */
	public void stop(boolean cancelled, long waitTime) {
		if (cancelled) {
			restoreJob.setCanceled(true);
		}
		stopped = true;
		Thread w;
		synchronized (this) {
			w = worker;
		}
		// The join is skipped when the worker itself calls stop; otherwise that thread would block
		// on its own join for the whole wait time.
		if (w != null && w != Thread.currentThread()) {
			try {
				// The wait is bounded: after waitTime this returns even if the worker is still
				// running. An interrupted wait restores the thread's interrupt flag.
				w.join(waitTime);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	protected void kill(String reason, Throwable exception) {
		log.warn("Restore killed! reason=" + reason + ", " + this, exception);
		stopped = true;
	}

	private void runRestore() {
		boolean completed = false;
		boolean error = false;
		RestoreEnv env = null;
		try {
			restoreStarted(restoreJob);
			env = new RestoreEnv(backupSource, manifestManager, this);
			Manifest manifest = env.getManifest();
			for (RestoreJob.RestoreGroup group : restoreJob.getRestoreGroups()) {
				// A top-level id for which getClosestFileVersion finds no version at the group's
				// timestamp is skipped.
				for (FileId fileId : group.getPathSet().getTopLevelFileIds()) {
					SecureFileVersion sfv = manifest.getClosestFileVersion(fileId, group.getTimestamp());
					if (sfv != null) {
						restoreTree(env, manifest, sfv, group);
					}
				}
			}
			// Deferred metadata is applied only after every group has been walked; a stop or an
			// exception before this point skips it.
			for (MetadataItem item : env.getAllDeferredRestoreMetadata()) {
				RestoreHandler.applyMetadata(restoreJob, item);
			}
			// The stop flag can be set without an exception reaching here, for example after the
			// last check, so completed stays false in that case.
			completed = !stopped;
		} catch (ControlException e) {
			log.info("Restore stopped. " + this);
		} catch (QueueNotRunning e) {
			log.info("Restore stopped: " + e.getMessage() + ", " + this);
		} catch (Throwable e) {
			error = true;
			DebugException d = new DebugException("Exception restoring! " + e + ", " + this, e);
			log.warn(d.getMessage(), d);
		} finally {
			if (env != null) {
				env.close();
			}
			running = false;
			// A failure in the stop hook is only logged, so it cannot escape the worker thread.
			try {
				restoreStopped(completed, error);
			} catch (Exception e) {
				log.warn("Exception stopping restore! " + e + ", " + this, e);
			}
		}
	}

	private void restoreTree(RestoreEnv env, Manifest manifest, SecureFileVersion sfv, RestoreJob.RestoreGroup group) throws Exception {
		// Checked before each node, so a stop or cancel takes effect between files. A lost
		// connection (isOk false) ends the walk with QueueNotRunning, which is logged as a stop
		// rather than an error.
		control.check();
		if (!isOk()) {
			throw new QueueNotRunning("Restore queue not ok. " + this);
		}
		// A deleted version is skipped together with its whole subtree, unless the job includes
		// deleted files.
		if (sfv.getVersion().isDeleted() && !restoreJob.isIncludeDeleted()) {
			return;
		}
		// shouldSkipFile skips only this node's own restore; the children of a skipped directory
		// are still walked.
		if (!shouldSkipFile(sfv.getBackupFile())) {
			restoreFile(env, sfv);
		}
		if (sfv.isDirectory()) {
			PathSet pathSet = group.getPathSet();
			for (SecureFileVersion child : manifest.getChildrenFileVersions(sfv.getFileId(), group.getTimestamp(),
					restoreJob.isIncludeDeleted()).getFileVersions()) {
				FileId childId = child.getFileId();
				// A child with no entry in the path set follows its parent and is restored. A
				// child that has an entry is restored only if it is selected, so a deselected
				// child prunes its subtree.
				if (!pathSet.exists(childId) || pathSet.isSelected(childId)) {
					restoreTree(env, manifest, child, group);
				}
			}
		}
	}

	private void restoreFile(RestoreEnv env, SecureFileVersion sfv) throws Exception {
		notifyFileRestoreStarted(sfv);
		RestoreHandler handler = new RestoreHandler(env, control, restoreJob, sfv);
		RestoreResult result;
		try {
			// The handler is closed even when processing throws; such an exception propagates to
			// runRestore without any failure notice for this file.
			result = processRestoreTodo(handler);
		} finally {
			handler.close();
		}
		// A null result counts as a failure and is passed on as null to notifyFileRestoreFailed.
		if (result != null && result.isOk()) {
			notifyFileRestoreDone(sfv);
		} else {
			notifyFileRestoreFailed(sfv, result);
		}
	}

	/** Restores one file with the handler. */
	protected abstract RestoreResult processRestoreTodo(RestoreHandler restoreHandler) throws QueueNotRunning, Exception;

	/** Whether the restore can go on (e.g. still connected). */
	protected abstract boolean isOk();

	protected abstract boolean shouldSkipFile(IBackupFile backupFile);

	protected abstract void restoreStarted(RestoreJob restoreJob) throws Exception;

	protected abstract void restoreStopped(boolean completed, boolean error) throws Exception;

	protected abstract void notifyFileRestoreStarted(SecureFileVersion secureFileVersion) throws Exception;

	/** Counts a block of restored data. */
	public abstract void trackRestoreData(BackupData backupData);

	protected abstract void notifyFileRestoreDone(SecureFileVersion secureFileVersion) throws Exception;

	protected abstract void notifyFileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) throws Exception;

	@Override
	public String toString() {
		return "RestoreQueue[" + backupSource.getIdPair() + ", running=" + running + ", stopped=" + stopped + ", " + restoreJob + "]";
	}
}
