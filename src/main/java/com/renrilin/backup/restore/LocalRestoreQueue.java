/*
 * Restore queue for local restores. Each queued file is handed to the handler's local restore. The
 * queue's hooks keep a RestoreStats object and the restore job in step with progress, and fire
 * started, stopped, file-done and file-failed events through the backup source. Restored byte
 * counts go into a rolling counter. gatherIoRate, called from the data and per-file hooks, copies
 * the counter's rate into the stats at most once per interval. restoreStarted creates the stats
 * object that the later hooks write to, so it must run before them.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Counter;

public class LocalRestoreQueue extends RestoreQueue {

  private static final Logger log = LoggerFactory.getLogger(LocalRestoreQueue.class.getName());

  /**
   * Ten seconds between rate samples in gatherIoRate; the counter is built with half this value,
   * 5000, as its first argument.
   */
  private static final long RATE_INTERVAL = 10000L;

  /**
   * Null until restoreStarted is called with a non-null job; the tracking and stop hooks read it
   * directly.
   */
  private RestoreStats localRestoreStats;
  /**
   * Keeps track of how many bytes are written in each interval for calculation of the IO rate
   */
  private final Counter ioCounter = new Counter(RATE_INTERVAL / 2, 30);
  /**
   * Set to the construction time, so the first gatherIoRate call samples immediately.
   */
  private long nextIoCheck = System.currentTimeMillis();
  /**
   * Counts samples so that the debug line is written on every sixth one, about once a minute at
   * the ten-second interval.
   */
  private int ioCheckCount;
  /**
   * Read once from the backup manager at construction; only shouldSkipFile uses it.
   */
  private final boolean hostedDestination;

  public LocalRestoreQueue(BackupServer backupSource, ManifestManager manifestManager, RestoreJob restoreJob) {
    super(backupSource, manifestManager, restoreJob); // Pass up to parent.
    this.hostedDestination = backupSource.getBackupManager().isHostedDestination();
  }

  public RestoreStats getLocalRestoreStats() {
    return localRestoreStats;
  }

  /**
   * Restore one file.
   */
  @Override
  protected RestoreResult processRestoreTodo(RestoreHandler restoreHandler) throws QueueNotRunning, Exception {
    return restoreHandler.executeLocalRestore();
  }

  @Override
  protected void kill(String reason, Throwable exception) {
    super.kill(reason, exception);
    // After the base kill, the backup source's local restore is also stopped.
    backupSource.stopLocalRestore(false, 0L);
  }

  @Override
  protected boolean isOk() {
    return true; // always ok for local restore
  }

  @Override
  protected boolean shouldSkipFile(IBackupFile backupFile) {
    if (!hostedDestination)
      return false; // do not skip
    // Skips entries only for hosted destinations, and then only entries that are neither a
    // directory, a file nor a resource file.
    if (backupFile.isDirectory() || backupFile.isFile() || backupFile.isResourceFile())
      return false; // do not skip
    return true; // skip
  }

  @Override
  protected void restoreStarted(RestoreJob restoreJob) throws Exception {
    if (restoreJob != null) {
      localRestoreStats = new RestoreStats(backupSource.getSourceId(), backupSource.getTargetId(), backupSource.isBackupClient());
      localRestoreStats.init(restoreJob);
      // Reset here, so that byte counts from a previous restore on this queue don't count toward
      // the new rate.
      ioCounter.reset();

      log.info("-->> Local Restore STARTED! " + localRestoreStats.toProgressString() + ", " + restoreJob);
      backupSource.sendEvent(new RestoreStartedEvent(backupSource, restoreJob));
    } else {
      // A null job means the restore was cancelled before it began: only a log line is written,
      // and no stats or event are created.
      log.info("Local Restore started but already cancelled, instructions are null! " + this);
    }
  }

  @Override
  protected void restoreStopped(boolean completed, boolean error) throws Exception {
    RestoreStats rs = getLocalRestoreStats();
    // The problem and failed-checksum counts come from the stats, and completion is recorded
    // before any error delay is set.
    restoreJob.setCompleted(completed, rs.getProblemCount(), rs.getFailedChecksumCount());
    if (error) {
      // On an error stop, setErrorDelay pushes back the resume time, by an hour according to the
      // log text.
      log.info("Local restore stopped due to error, delaying resume time by 1 hour");
      restoreJob.setErrorDelay();
    }
    localRestoreStats.stopped(restoreJob);

    log.info("-->> Local Restore " + (restoreJob.isCompleted() ? "COMPLETED" : "STOPPED") + "! " + localRestoreStats.toProgressString() + ", " + restoreJob);

    // Samples the rate before the stopped event is sent, but only if the interval has elapsed.
    gatherIoRate();
    backupSource.sendEvent(new RestoreStoppedEvent(backupSource, localRestoreStats, restoreJob));
  }

  @Override
  protected void notifyFileRestoreStarted(SecureFileVersion secureFileVersion) throws Exception {
    long numSourceBytes = secureFileVersion.getVersion().getSourceLength();
    // Converted with the job's default 128 cipher pair to get the file's path for the stats'
    // current file.
    FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers().getDefaultCipherPair128());
    localRestoreStats.setCurrentFile(fileVersion.getPath(), numSourceBytes);
  }

  @Override
  public void trackRestoreData(BackupData backupData) {
    localRestoreStats.restoreBackupData(backupData);
    long numSourceBytes = backupData.getSourceLength();
    // The source length of each data block goes into the rate counter, stamped with the current
    // time.
    ioCounter.add(numSourceBytes, System.currentTimeMillis());
    gatherIoRate();
  }

  @Override
  protected void notifyFileRestoreDone(SecureFileVersion secureFileVersion) throws Exception {
    localRestoreStats.fileRestoreDone(secureFileVersion);
    // Copies the last restored file id and the running byte and file totals from the stats onto
    // the job.
    restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
    restoreJob.setNumBytesRestored(localRestoreStats.getNumBytesRestored());
    restoreJob.setNumFilesRestored(localRestoreStats.getNumFilesRestored());
    FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers().getDefaultCipherPair128());
    if (!fileVersion.isDirectory()) {
      // don't notify for directories
      backupSource.sendEvent(new FileRestoreDoneEvent(backupSource, fileVersion));
    }
    gatherIoRate();
  }

  @Override
  protected void notifyFileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) throws Exception {
    FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers().getDefaultCipherPair128());
    // A null result is replaced by a failed result for the file's source path, marked as an
    // unknown problem.
    if (result == null) {
      // no result given, record an unknown problem
      result = new RestoreResult(false, fileVersion.getBackupFile().getSourcePath());
      result.setProblemUnknown();
    }
    // The failure event is sent only when addProblemResult returns true.
    if (localRestoreStats.addProblemResult(result)) {
      backupSource.sendEvent(new FileRestoreFailedEvent(backupSource, fileVersion));
    }
    gatherIoRate();
  }

  private void gatherIoRate() {
    long now = System.currentTimeMillis();
    // Throttled sampling: for example, a call at time 0 samples and sets the next check to 10000
    // ms, and calls before then do nothing.
    if (now >= nextIoCheck) {
      nextIoCheck = now + RATE_INTERVAL;
      double ioRate = ioCounter.getRate();
      double ioAvgRate = ioCounter.getAverageRate();
      // The average rate, not the current one, is stored as both the send and the receive rate;
      // the current rate appears only in the debug log.
      localRestoreStats.setSendRateInBytesPerSec(ioAvgRate);
      localRestoreStats.setReceiveRateInBytesPerSec(ioAvgRate);
      ioCheckCount++;
      if (ioCheckCount >= 6) {
        if (log.isDebugEnabled())
          log.debug("LOCAL RESTORE IO:: " + backupSource.getIdPair() + " io(cur:avg)=" + ioRate + ":" + ioAvgRate);
        ioCheckCount = 0;
      }
    }
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("LocalRestoreQueue");
    buffer.append("@").append(hashCode());
    buffer.append("[ ");
    buffer.append(super.toString());
    buffer.append("]");
    return (buffer.toString());
  }

}
