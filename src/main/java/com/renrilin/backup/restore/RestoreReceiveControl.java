package com.renrilin.backup.restore;

import com.renrilin.backup.handler.RestoreEnv;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.os.metadata.MetadataItem;

/**
 * The state of a restore this computer receives from a destination: the job, its restore
 * environment and the handler of the file being written. As a control, it stops the restore once the
 * job is cleared or cancelled.
 */
public class RestoreReceiveControl implements Control {

	private RestoreJob restoreJob;
	private RestoreEnv restoreEnv;
	private RestoreHandler restoreHandler;

	public synchronized void check() throws ControlException {
		if (restoreJob == null || restoreJob.isCanceled()) {
			throw new ControlException();
		}
	}

	public synchronized RestoreJob getRestoreJob() {
		return restoreJob;
	}

	public synchronized void setRestoreJob(RestoreJob restoreJob) {
		this.restoreJob = restoreJob;
	}

	public synchronized void clearRestoreJob() {
		closeRestoreHandler();
		this.restoreJob = null;
	}

	public synchronized RestoreEnv getRestoreEnv() {
		return restoreEnv;
	}

	public synchronized void setRestoreEnv(RestoreEnv restoreEnv) {
		closeRestoreEnv();
		this.restoreEnv = restoreEnv;
	}

	public synchronized void closeRestoreEnv() {
		if (restoreEnv != null) {
			restoreEnv.close();
			restoreEnv = null;
		}
	}

	public synchronized RestoreHandler getRestoreHandler() {
		return restoreHandler;
	}

	public synchronized void setRestoreHandler(RestoreHandler restoreHandler) {
		this.restoreHandler = restoreHandler;
	}

	public synchronized void closeRestoreHandler() {
		if (restoreHandler != null) {
			restoreHandler.close();
			restoreHandler = null;
		}
	}

	/**
	 * Applies the metadata still deferred (of the directories last restored).
	 */
	public synchronized void applyRemainingDeferredRestoreMetadata(RestoreJob job) {
		if (restoreEnv != null) {
			for (MetadataItem item : restoreEnv.getAllDeferredRestoreMetadata()) {
				RestoreHandler.applyMetadata(job, item);
			}
		}
	}
}
