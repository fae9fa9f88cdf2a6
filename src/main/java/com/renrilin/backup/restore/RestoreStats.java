/*
 * Tracks one restore job's progress. init copies the job's totals and counts at the start; the
 * restore then adds bytes per block and one per finished file, and stopped records how the job
 * ended. Problem results are counted through addProblemResult. The counters changed during a
 * restore are updated under the object's lock, while the plain getters and setters read and write
 * without it.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.path.Path;

import java.io.Serializable;

/**
 * Progress of the restore job of one backup entity, for the logs and the UI.
 */
public class RestoreStats implements Serializable {

	private static final long serialVersionUID = -2317432810302751016L;

	private final long sourceId;
	private final long targetId;
	private final boolean backupTarget;

	private long restoreId;
	private boolean selectedForRestore;
	private boolean restoring;
	private boolean stopped;
	private boolean completed;
	private Long completedTimeInMillis;

	private int numFilesToRestore;
	private long numBytesToRestore;
	private int numFilesRestored;
	private long numBytesRestored;
	private int problemCount;
	private int failedChecksumCount;

	private Path currentFile;
	private long currentFileSize;

	private double sendRateInBytesPerSec;
	private double receiveRateInBytesPerSec;

	public RestoreStats(long sourceId, long targetId, boolean backupTarget) {
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.backupTarget = backupTarget;
	}

	/**
	 * Starts the stats of the job; a resumed job carries on from what it restored before.
	 */
	public synchronized void init(RestoreJob job) {
		// Counts are taken from the job rather than zeroed, so a job resumed after 40 of 100 files
		// starts again at 40/100. The current file and its size are not touched here.
		this.restoreId = job.getRestoreId();
		this.restoring = true;
		this.stopped = false;
		this.completed = false;
		this.completedTimeInMillis = null;
		this.numFilesToRestore = job.getNumFilesToRestore();
		this.numBytesToRestore = job.getNumBytesToRestore();
		this.numFilesRestored = job.getNumFilesRestored();
		this.numBytesRestored = job.getNumBytesRestored();
		this.problemCount = job.getProblemCount();
		this.failedChecksumCount = job.getFailedChecksumCount();
	}

	public synchronized void stopped(RestoreJob job) {
		this.restoring = false;
		this.stopped = true;
		// completed and its time are copied from the job as it stands when this is called. The
		// current file is cleared so the progress string no longer names one.
		this.completed = job.isCompleted();
		this.completedTimeInMillis = job.getCompletedTimeInMillis();
		this.currentFile = null;
	}

	public synchronized void setCurrentFile(Path currentFile, long currentFileSize) {
		this.currentFile = currentFile;
		this.currentFileSize = currentFileSize;
	}

	/** Counts a block that reached the restored file. */
	public synchronized void restoreBackupData(BackupData backupData) {
		// Adds the block's source length, the size of the data in the original file, not the
		// length of the stored bytes.
		this.numBytesRestored += backupData.getSourceLength();
	}

	public synchronized void fileRestoreDone(SecureFileVersion secureFileVersion) {
		this.numFilesRestored++;
	}

	/**
	 * @return true when the result is a problem, which was counted
	 */
	public synchronized boolean addProblemResult(RestoreResult result) {
		// An ok result counts nothing. Any problem adds one to problemCount, and a checksum
		// failure also adds one to failedChecksumCount, so it is counted in both.
		if (result.isOk()) {
			return false;
		}
		problemCount++;
		if (result.getProblem() == RestoreResult.Problem.CHECKSUM_FAILED) {
			failedChecksumCount++;
		}
		return true;
	}

	public boolean isBackupTarget() {
		return backupTarget;
	}

	public long getRestoreId() {
		return restoreId;
	}

	public void setRestoreId(long restoreId) {
		// This setter and the other plain accessors bypass the lock used by the counters above.
		this.restoreId = restoreId;
	}

	public boolean isSelectedForRestore() {
		return selectedForRestore;
	}

	public void setSelectedForRestore(boolean selectedForRestore) {
		this.selectedForRestore = selectedForRestore;
	}

	public boolean isRestoring() {
		return restoring;
	}

	public boolean isStopped() {
		return stopped;
	}

	public boolean isCompleted() {
		return completed;
	}

	public Long getCompletedTimeInMillis() {
		return completedTimeInMillis;
	}

	public int getNumFilesRestored() {
		return numFilesRestored;
	}

	public long getNumBytesRestored() {
		return numBytesRestored;
	}

	public int getProblemCount() {
		return problemCount;
	}

	public int getFailedChecksumCount() {
		return failedChecksumCount;
	}

	public void setSendRateInBytesPerSec(double sendRateInBytesPerSec) {
		this.sendRateInBytesPerSec = sendRateInBytesPerSec;
	}

	public void setReceiveRateInBytesPerSec(double receiveRateInBytesPerSec) {
		this.receiveRateInBytesPerSec = receiveRateInBytesPerSec;
	}

	public synchronized String toProgressString() {
		// Rates are truncated to whole bytes per second, so 1536.7 prints as 1536.
		return sourceId + "-" + targetId + " RESTORE (files=" + numFilesRestored + "/" + numFilesToRestore + ", bytes=" + numBytesRestored
				+ "/" + numBytesToRestore + ", problems=" + problemCount + ", failedChecksum=" + failedChecksumCount + ", current="
				+ currentFile + " (" + currentFileSize + "), send(B/s)=" + (long) sendRateInBytesPerSec + ", rcv(B/s)="
				+ (long) receiveRateInBytesPerSec + ")";
	}

	@Override
	public String toString() {
		return "RestoreStats[" + toProgressString() + ", restoreId=" + restoreId + ", restoring=" + restoring + ", stopped=" + stopped
				+ ", completed=" + completed + ", selectedForRestore=" + selectedForRestore + "]";
	}
}
