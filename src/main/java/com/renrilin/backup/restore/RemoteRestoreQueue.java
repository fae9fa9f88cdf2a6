/*
 * Plugs the abstract restore walk into a connection to the computer that asked. Each file is
 * restored by the handler's remote path. Start, stop and each per-file failure are reported to the
 * BackupServer and also sent to that computer as messages, and the queue stays usable only while
 * the server is connected. The handler being processed is kept in a volatile field so another
 * thread can mark it as hard-linked while the worker is inside executeRemoteRestore.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.path.FileId;

/**
 * A restore the destination runs for the computer that asked: the files' blocks are sent to it
 * (still encrypted, the destination has no key), and it writes them.
 */
public class RemoteRestoreQueue extends RestoreQueue {

	/**
	 * Set only for the duration of processRestoreTodo and cleared in its finally block, so it is
	 * null between files.
	 */
	private volatile RestoreHandler currentHandler;

	public RemoteRestoreQueue(BackupServer backupSource, ManifestManager manifestManager, SecureRestoreJob restoreJob) {
		super(backupSource, manifestManager, restoreJob);
	}

	@Override
	protected RestoreResult processRestoreTodo(RestoreHandler restoreHandler) throws QueueNotRunning, Exception {
		currentHandler = restoreHandler;
		try {
			return restoreHandler.executeRemoteRestore();
		} finally {
			currentHandler = null;
		}
	}

	/**
	 * The asking computer restored the file as a hard link to one it restored before: the rest of
	 * its blocks are not needed.
	 */
	public void remoteRestoreFileHardlinked(FileId fileId) {
		// The volatile field is read once, so the null check and the file id check act on the same
		// handler even if the worker moves on meanwhile. A notice for a file other than the one in
		// progress, or one that arrives between files, is ignored.
		RestoreHandler h = currentHandler;
		if (h != null && h.getSecureFileVersion().getFileId().equals(fileId)) {
			h.setRestoreHardlinked();
		}
	}

	@Override
	protected boolean isOk() {
		return backupSource.isConnected();
	}

	@Override
	protected boolean shouldSkipFile(IBackupFile backupFile) {
		// No file is ever skipped on this side; every node the walk reaches is handed to the
		// handler.
		return false;
	}

	@Override
	protected void restoreStarted(RestoreJob restoreJob) throws Exception {
		backupSource.restoreStarted(restoreJob);
		backupSource.sendMessage(new RestoreStartedMessage());
	}

	@Override
	protected void restoreStopped(boolean completed, boolean error) throws Exception {
		// The counts stored on the job come from the server's remote restore stats, so the job
		// records the problems and checksum failures counted while it ran.
		restoreJob.setCompleted(completed, backupSource.getRemoteRestoreStats().getProblemCount(),
				backupSource.getRemoteRestoreStats().getFailedChecksumCount());
		backupSource.restoreStopped(restoreJob);
		// The stopped message is sent only while still connected. The local bookkeeping above runs
		// either way, because a lost connection also ends the walk and reaches this hook.
		if (backupSource.isConnected()) {
			backupSource.sendMessage(new RestoreStoppedMessage(completed, error, restoreJob.getSessionTimestamp()));
		}
	}

	@Override
	protected void notifyFileRestoreStarted(SecureFileVersion secureFileVersion) throws Exception {
		backupSource.fileRestoreStarted(secureFileVersion);
	}

	@Override
	public void trackRestoreData(BackupData backupData) {
		backupSource.restoreBackupData(backupData);
	}

	@Override
	protected void notifyFileRestoreDone(SecureFileVersion secureFileVersion) throws Exception {
		backupSource.fileRestoreDone(secureFileVersion);
	}

	@Override
	protected void notifyFileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) throws Exception {
		backupSource.fileRestoreFailed(secureFileVersion, result);
		// After the local accounting, the asking computer is told which version failed.
		backupSource.sendMessage(new FileRestoreFailedMessage(secureFileVersion));
	}

	@Override
	public String toString() {
		return "RemoteRestoreQueue[" + super.toString() + "]";
	}
}
