/*
 * Runs the client side of one backup target connection. It starts and stops backups, checks the
 * local manifest against the remote side and then syncs or replaces it, runs remote restores, and
 * answers file-version queries either from the local manifest or by messaging the remote side. To
 * start a backup, the client passes license and readiness checks, marks itself selected and sends
 * a validation message. The reply arrives in validateManifestResult, which either finishes
 * validation and starts the backup queue or hands off to the sync handler. Restores go from
 * startRestore to restoreStarted, then through the per-file callbacks to restoreStopped, sharing
 * the job, environment and current file handler held in one RestoreReceiveControl.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.handler.RestoreEnv;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.ClientManifestManager;
import com.renrilin.backup.manifest.ClientSyncHandler;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupClientMessageReceiver;
import com.renrilin.backup.message.BackupReadyCheckMessage;
import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.DataKeyChangedMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.manifest.sync.IBackupServerSyncMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.restore.RestoreHardlinkedMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreReceiveControl;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Specializes BackupEntity with the client's stats, manifest manager and sync handler types. The
 * constructor builds a BackupQueue and passes this client to it, so the queue is tied to this
 * client for its whole life.
 */
public class BackupClient extends BackupEntity<BackupClientStats, ClientManifestManager, ClientSyncHandler> {

  private static final Logger log = LoggerFactory.getLogger(BackupClient.class.getName());

  /**
   * Minimum gap that performPeriodicCheck leaves between usage-stats sends when nothing is left to
   * back up: 1000 × 60 × 60 × 6 = 21,600,000 ms. It is compared with backupUsageTime.
   */
  private static final long BACKUP_USAGE_SND_DELAY = 1000L * 60 * 60 * 6; // 6 hours

  /**
   * Only isHostedCloud reads this; it is a membership check on the target id.
   */
  private static final long[] CLOUD_TARGETS = { 42L, 41L };

  /**
   * Created once in the constructor and never replaced. startBackup only arranges the backup; the
   * queue is started from doneValidating once validation succeeds, and stopBackup passes the stop
   * reason to it.
   */
  private final BackupQueue backupQueue;

  // SYNC STATE
  private int syncCount;

  // BACKUP STATE
  private boolean selectedForBackup;
  /**
   * Set each time backup selection begins and not cleared when it stops. doneValidating passes it
   * to the queue, and the sync log lines report it.
   */
  private Long currentBackupSetId;

  // RESTORE STATE
  private boolean selectedForRestore;

  // REPLACE / VALIDATE STATE
  private boolean validationNeeded;
  /**
   * Counts validation attempts in a row. validateManifest resets it to 0 unless revalidating and
   * then adds one, so a fresh validation reads 1 and each revalidation after it reads 2, 3 and so
   * on.
   */
  private int validationCount;
  /**
   * True from the moment validateManifestResult decides to replace the manifest until
   * doneValidating. Turning it off through setReplacing fires a RescanEvent.
   */
  private boolean replacing;

  /**
   * Starts from the target's isCpc flag and can be changed by setAuthority. When it is true and a
   * usage-stats message reached this target, the usage event no longer asks for a separate
   * authority send.
   */
  private boolean authority;
  /**
   * Fixed at construction. It adds the HOSTED permission check for backups and for restores of
   * this client's own source, and it is passed on when computing the next backup time and when
   * adding retries.
   */
  private final boolean hosted;

  /**
   * One entry per other source id, each holding that source's search-paths file. Entries are
   * created on demand by getRelatedSourceFiles and never removed here, only closed on reset. Every
   * access locks this map.
   */
  private final Map<Long, RelatedSourceFiles> relatedSourceFiles = new HashMap<>();

  // MISC
  private final RestoreReceiveControl restoreControl = new RestoreReceiveControl();

  private ArchiveMaintenanceStats cacheMaintenanceState;

  /**
   * Wall-clock millis of the last usage-stats send attempt. It is 0 after construction and after
   * reset, so the first periodic check with nothing left to do sends at once.
   */
  private long backupUsageTime;

  /**
   * Package-private. The authority and hosted flags come from the context's target before the
   * queue is built with a reference to this client.
   */
  BackupClient(BackupEntityContext context, boolean isUsingForBackup) {
    super(context, isUsingForBackup);
    this.authority = context.getTarget().isCpc();
    this.hosted = context.getTarget().isHosted();
    this.backupQueue = new BackupQueue(this);
  }

  @Override
  protected ClientSyncHandler initSyncHandler(BackupEntity backupEntity) {
    return new ClientSyncHandler(this);
  }

  @Override
  public BackupManager getBackupManager() {
    // Narrows the base return type. The cast throws ClassCastException if the context supplied a
    // different manager type.
    return (BackupManager) super.getBackupManager();
  }

  @Override
  protected synchronized void reset() {
    stop(BackupStopCode.DISCONNECT);
    super.reset();

    clearSelectedForBackup();
    clearRestoreJob();

    setValidationNeeded(false);
    replacing = false;

    closeRelatedBackupFilePaths();

    setCacheMaintenanceStats(null);

    setArchiveMaintenanceStats(null);
    backupUsageTime = 0;
  }

  public BackupQueue getBackupQueue() {
    return backupQueue;
  }

  @Override
  synchronized void connect(Session session) {
    super.connect(session);
    session.setMessageReceiver(new MessageReceiverProxy(new BackupClientMessageReceiver(this)), IBackupServerMessage.class);
    session.setMessageReceiver(new MessageReceiverProxy(getSyncHandler()), IBackupServerSyncMessage.class);
    syncCount = 0;
  }

  /**
   * Return the files the backup queue has marked for retry.
   */
  private Collection<File> getRetries() {
    return backupQueue.getRetryFiles();
  }

  @Override
  public void closeEntity() {

    if (finer()) {
      logEnter("closeEntity");
    }

    stop(BackupStopCode.CLOSED);

    backupQueue.close();

    restoreControl.closeRestoreEnv();

    super.closeEntity();
  }

  @Override
  public void authorize() {
    super.authorize();
    if (super.isUsingForBackup()) {
      setValidationNeeded(true);
    }
  }

  /**
   * @return Returns the authority.
   */
  public boolean isAuthority() {
    return authority;
  }

  /**
   * @param authority The authority to set.
   */
  public void setAuthority(boolean authority) {
    this.authority = authority;
  }

  /**
   * @return Returns the hosted.
   */
  public boolean isHosted() {
    return hosted;
  }

  /**
   * True only for hosted targets whose id is in CLOUD_TARGETS. Other hosted targets report false.
   */
  public boolean isHostedCloud() {
    return hosted && LangUtils.in(getTargetId(), CLOUD_TARGETS);
  }

  public synchronized boolean isValidationNeeded() {
    return validationNeeded;
  }

  public synchronized int getValidationCount() {
    return validationCount;
  }

  /**
   * A request for validation only takes effect when the target is used for backup; otherwise the
   * flag is forced false. Setting it true while selected for backup stops that backup with
   * VALIDATION_NEEDED, so every caller that flags validation also ends the current run. Clearing
   * the flag never touches a running backup.
   */
  public synchronized void setValidationNeeded(boolean validationNeeded) {

    if (validationNeeded) {
      if (isUsingForBackup()) {
        this.validationNeeded = true;
        if (selectedForBackup) {
          log.debug(msg("Validation is needed...stopping backup"));
          stopBackup(BackupStopCode.VALIDATION_NEEDED);
        }
      } else {
        this.validationNeeded = false;
      }
    } else {
      this.validationNeeded = false;
    }
  }

  public synchronized boolean isReplacing() {
    return replacing;
  }

  /**
   * Acts only when the value changes. Going from replacing to not replacing fires a RescanEvent.
   * Repeated calls with the same value, such as doneValidating's call after an ordinary
   * validation, send nothing.
   */
  public synchronized void setReplacing(boolean replacing, Long backupSetId) {

    if (this.replacing != replacing) {
      if (replacing) {
        this.replacing = true;
      } else {
        this.replacing = false;
        sendEvent(new RescanEvent(this));
      }
    }
  }

  /**
   * Reads the state from the stats object; null stats count as not being maintained. isAvailable
   * uses this to block restores of this client's own source.
   */
  public boolean isCacheBeingMaintained() {
    ArchiveMaintenanceStats cacheMaintStats = getStats().getCacheMaintenanceStats();
    return cacheMaintStats != null && cacheMaintStats.isRunning();
  }

  /**
   * @param cacheMaintStats The cacheMaintStats to set.
   */
  public void setCacheMaintenanceStats(ArchiveMaintenanceStats cacheMaintStats) {
    getStats().setCacheMaintenanceStats(cacheMaintStats);
    sendEvent(new CacheMaintenanceEvent(this, cacheMaintStats));
  }

  /**
   * Flags validation as needed once a maintenance run that changed the reduce state has finished.
   */
  @Override
  public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
    if (stats != null && !stats.isRunning() && stats.isReduceStateChanged()) {
      log.info("Archive maintenance completed, validation needed. " + this);
      setValidationNeeded(true);
    }
    super.setArchiveMaintenanceStats(stats);
  }

  @Override
  public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {

    if (isUsingForBackup() && !usingForBackup) {
      if (log.isDebugEnabled()) {
        log.debug(msg("No longer using target for backup...stopping backup (if any)"));
      }
      stopBackup(BackupStopCode.NOT_USING);
    } else if (!isUsingForBackup() && usingForBackup) {
      if (log.isDebugEnabled()) {
        log.debug(msg("Start using target for backup..." + (okToDeleteManifest ? "clearing cache and " : "") + "flagging for validation needed"));
      }
      if (okToDeleteManifest) {
        getManifestMgr().clear();
      }
      setValidationNeeded(true);
    }

    boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);

    if (changed) {
      getStats().clearResumeTimes();
    }

    return changed;
  }

  private synchronized void selectedForBackup(Long backupSetId) {
    selectedForBackup = true;
    currentBackupSetId = backupSetId;
    getStats().getFileTodoStats(backupSetId).setSelectedForBackup(true);
  }

  private synchronized void clearSelectedForBackup() {
    selectedForBackup = false;
    getStats().clearSelectedForBackup();
  }

  /**
   * Mirrors the flag into the remote restore stats so the client and the stats stay in step.
   */
  private synchronized void setSelectedForRestore(boolean selected) {
    selectedForRestore = selected;
    getRemoteRestoreStats().setSelectedForRestore(selected);
  }

  public synchronized boolean isSelected() {
    return selectedForBackup || selectedForRestore;
  }

  public synchronized boolean isSelectedForBackup() {
    return selectedForBackup;
  }

  public synchronized boolean isSelectedForRestore() {
    return selectedForRestore;
  }

  /**
   * Stops both directions: the backup with the given code, then the restore with canceled = false.
   */
  public synchronized void stop(BackupStopCode stopReasonCode) {
    stopBackup(stopReasonCode);
    stopRestore(false);
  }

  /**
   * Checks run in order. An already-selected client returns at once. Next the BACKUP permission is
   * required, plus HOSTED for hosted targets. Then any restore is stopped and the remote side must
   * be ready. Only then is the client marked selected and validation requested. The queue starts
   * later, in doneValidating, so any early return here leaves nothing running.
   */
  public synchronized void startBackup(Long backupSetId) {

    assert backupSetId != null;

    if (finer()) {
      logEnter("startBackup", "selectedForBackup=" + selectedForBackup + ", backupSetId=" + backupSetId);
    }

    if (selectedForBackup) {
      if (finer()) {
        log.trace(msg("BackupClient backup already started. backupSetId=" + backupSetId));
      }
      return;
    }

    ILicense lic = getBackupManager().getLicense();
    if (!lic.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
      log.trace(msg("DENIED! Unable to start backup.  No permission: " + C42PermissionBackup.Backup.BACKUP + ", backupSetId=" + backupSetId));
      return;
    }

    if (isHosted() && !lic.isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
      log.trace(msg("DENIED! Unable to start backup to CPC.  No permission: " + C42PermissionBackup.Backup.HOSTED + ", backupSetId=" + backupSetId));
      return;
    }

    // The restore is stopped before the readiness check, so even a target that is not ready ends a
    // running restore.
    stopRestore(false);

    if (!isBackupReady()) {
      log.warn(msg("BackupClient's remote side is NOT ready for backup! backupSetId=" + backupSetId));
      return;
    }

    // Selection is recorded before validation so the ValidateManifestMessage carries
    // selectedForBackup = true and doneValidating knows to start the queue.
    selectedForBackup(backupSetId);

    // If a validation is already in progress, its completion in doneValidating starts the queue,
    // because the selection flag is now set.
    if (!isValidating()) {
      log.debug(msg("startBackup. backupSetId=" + backupSetId));
      validateManifest();
    } else {
      log.debug(msg("BackupClient already validating. backupSetId=" + backupSetId));
    }
  }

  /**
   * Does nothing unless selected, so when stops with different codes follow each other the queue
   * only receives the first code. The queue is told the reason before the flag is cleared, and a
   * stats-changed event follows.
   */
  public synchronized void stopBackup(BackupStopCode stopReasonCode) {

    if (finer()) {
      logEnter("stopBackup", "selectedForBackup=" + selectedForBackup + ", stopReasonCode=" + stopReasonCode);
    }

    if (!selectedForBackup) {
      if (finer()) {
        log.trace(msg("BackupClient already stopped."));
      }
      return;
    }

    log.debug(msg("stopBackup: stopReasonCode=" + stopReasonCode));

    backupQueue.stopBackup(stopReasonCode);

    clearSelectedForBackup();
    sendStatsChangedEvent();
  }

  @Override
  public void backupStarted(Long backupSetId) {
    super.backupStarted(backupSetId);

    BackupManager bm = getBackupManager();
    bm.getBackupSetsManager().setScanStatsInTarget(backupSetId, this);

    int numFilesBackedUp = getStats().getNumFilesBackedUp();
    boolean sendToAuthority = (numFilesBackedUp == 0);
    updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);

    sendInfo(new BackupStartedMessage());
  }

  @Override
  protected BackupStartedEvent getBackupStartedEvent(BackupClientStats stats, Long backupSetId) {
    FileTodoStats fts = stats.getFileTodoStats(backupSetId);
    int numFilesTodo = fts.getNumRemainingFilesToBackup();
    long numBytesTodo = fts.getNumRemainingSourceBytes();
    return new BackupStartedEvent(this, numFilesTodo, numBytesTodo, backupSetId);
  }

  @Override
  public void backupStopped(Long backupSetId, BackupStopCode stopReasonCode) {
    super.backupStopped(backupSetId, stopReasonCode);

    boolean done = false;

    if (stopReasonCode.isComplete()) {
      setNextBackupTimestamp(backupSetId, "Backup completed.");
      FileTodoStats fts = getStats().getFileTodoStats(backupSetId);
      int numFilesTodo = fts.getNumRemainingFilesToBackup();
      done = (numFilesTodo == 0);
    }

    BackupUsageStats overall = updateAndSendBackupUsageStats(true, done, backupSetId);
    sendEvent(new BackupStoppedEvent(this, stopReasonCode, backupSetId, getRetries()));
    sendInfo(new BackupStoppedMessage(stopReasonCode, overall.getLastBackupTimestamp(), overall
        .getLastCompletedBackupTimestamp()));

    cleanupAfterBackup();
  }

  /**
   * Sends on a best-effort basis. It does nothing while disconnected, and a MessageException is
   * logged rather than thrown, so a failed start or stop notice does not abort the caller.
   */
  private void sendInfo(IBackupMessage msg) {
    if (isConnected()) {
      try {
        sendMessage(msg);
      } catch (MessageException e) {
        log.warn(msg("Problem sending message...ignoring - msg=" + msg + ", e=" + e));
      }
    }
  }

  /**
   * The timestamps for the given sets are always updated and the overall usage returned. Sending
   * happens only with a session, authorization and use for backup. If this target is the authority
   * and the direct send worked, the event no longer asks for an authority send. backupUsageTime is
   * stamped on every attempt in that branch, even a failed one, which restarts the periodic
   * six-hour wait.
   */
  public BackupUsageStats updateAndSendBackupUsageStats(boolean sendToAuthority, boolean done, Long... backupSetIds) {

    BackupUsageStats usageStats = updateLastBackupTimes(done, ArrayUtils.asNullSafeList(backupSetIds));

    boolean sent = false;
    if (getSession() != null && isAuthorized() && isUsingForBackup()) {
      try {
        sendMessage(new BackupUsageStatsMessage(usageStats));
        sent = true;
      } catch (Throwable e) {
        log.trace(msg("Problem sending backup usage stats...e=" + e));
      }

      if (sendToAuthority && isAuthority() && sent) {
        sendToAuthority = false; // don't send again to authority if already sent to ourselves
      }

      backupUsageTime = System.currentTimeMillis();
      sendEvent(new BackupUsageStatsEvent(this, usageStats, sendToAuthority));
    }

    return usageStats;
  }

  private BackupUsageStats updateLastBackupTimes(boolean done, List<Long> backupSetIds) {

    boolean backupActivity = backupSetIds != null && backupSetIds.size() > 0;

    if (backupActivity) {
      long now = System.currentTimeMillis();
      for (Long backupSetId : backupSetIds) {

        BackupClientStats stats = getStats();

        FileTodoStats ftStats = stats.getFileTodoStats(backupSetId);
        ftStats.setLastBackupTimestamp(now);

        if (done) {
          ftStats.setLastCompletedBackupTimestamp(now);
        }

        // When the properties are null, only the in-memory stats change and nothing is persisted.
        BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
        if (props != null) {
          props.setLastBackupTimestamp(backupSetId.longValue(), now);
          if (done) {
            props.setLastCompletedBackupTimestamp(backupSetId.longValue(), now);
          }
          props.store();
        }
      }
    }

    boolean backupSystemStarted = getBackupManager().isStarted();
    BackupUsageStats overall = getStats().getOverallUsageStats(backupActivity, backupSystemStarted);

    // Only real activity pushes the overall last and last-completed times into the base entity.
    if (backupActivity) {
      super.updateLastBackupTimes(overall.getLastBackupTimestamp(), overall.getLastCompletedBackupTimestamp());
    }

    return overall;
  }

  private void clearLastBackupTimes(Long backupSetId) {

    BackupClientStats stats = getStats();

    FileTodoStats ftStats = stats.getFileTodoStats(backupSetId);
    ftStats.setLastBackupTimestamp(-1);
    ftStats.setLastCompletedBackupTimestamp(-1);

    BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
    if (props != null) {
      props.clearLastBackupTimestamp(backupSetId);
      props.clearLastCompletedBackupTimestamp(backupSetId);
      props.store();
    }
  }

  public void setNextBackupTimestamp(Long backupSetId, String msg) {
    BackupClientStats stats = getStats();
    long next = getBackupManager().calculateNextBackupTimestamp(backupSetId, isHosted());

    log.info(msg(msg + " - next time for backup: " + new Date(next) + ", backupSetId=" + backupSetId));

    stats.getFileTodoStats(backupSetId).setNextBackupTimestamp(next);

    try {
      BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
      if (props != null) {
        props.setNextBackupTimestamp(backupSetId, next).store();
      }
    } catch (Throwable e) {
      log.debug(msg("Exception setting next backup timestamp. backupSetId=" + backupSetId + ", " + msg + ", " + e));
    }
  }

  /**
   * Follows the same pattern as setNextBackupTimestamp: memory first, then a best-effort store
   * whose failure is only logged.
   */
  public void setResumeTimestamp(Long backupSetId, long resumeTimestamp) {
    BackupClientStats stats = getStats();

    log.info(msg("Resume time for backup: " + new Date(resumeTimestamp) + ", backupSetId=" + backupSetId));

    stats.getFileTodoStats(backupSetId).setResumeTime(resumeTimestamp);

    try {
      BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
      if (props != null) {
        props.setResumeTimestamp(backupSetId, resumeTimestamp).store();
      }
    } catch (Throwable e) {
      log.debug(msg("Exception setting resume timestamp. backupSetId=" + backupSetId + ", " + e));
    }
  }

  @Override
  public void backupReady(BackupNotReadyCode notReadyCode) {
    super.backupReady(notReadyCode);

    if (notReadyCode == BackupNotReadyCode.CAPACITY_REDUCED) {
      setValidationNeeded(true);
    }

    OutOfSpaceStats oss = getStats().getOutOfSpace();
    if (oss == null || !oss.isAuthorityDrivenQuota()) {
      setOutOfSpace(null);
    }

    sendEvent(new BackupReadyEvent(this));
  }

  @Override
  public void backupNotReady(BackupNotReadyCode notReadyCode) {

    BackupNotReadyCode existing = isBackupReady() ? null : getStats().getBackupNotReadyCode();

    super.backupNotReady(notReadyCode);
    stop(BackupStopCode.TARGET_NOT_READY);

    if (existing == null || existing != notReadyCode) {
      sendEvent(new BackupNotReadyEvent(this, notReadyCode));
    }

    if (notReadyCode == BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED) {
      try {
        if (log.isInfoEnabled()) {
          log.info(msg("backupNotReady(): MANIFEST_MIGRATION_NEEDED, sending migrate message..."));
        }
        sendMessage(new MigrateManifestMessage(getSourceId()));
      } catch (Throwable e) {
        logAndClose("Exception sending migrate manifest message!", e);
      }
    }
  }

  /**
   * Public entry point; it starts a fresh validation, so validationCount goes back to 1.
   */
  public void validateManifest() {
    validateManifest(false);
  }

  /**
   * Sends the local checksums for the remote side to compare; the verdict comes back in
   * validateManifestResult. It returns without sending when already validating (clearing the
   * needed flag), when the queue is running, or when no manifest opens. The validating flag is set
   * before the use-for-backup check, so the not-in-use path goes through doneValidating to clear
   * it again. Any exception closes the connection, and the opened manifest is closed in every
   * case.
   */
  private void validateManifest(boolean revalidate) {
    if (isValidating()) {
      log.trace(msg("Manifest already being validated."));
      setValidationNeeded(false);
      return; // already validating
    }

    // A running queue blocks validation. The request is dropped rather than deferred, and
    // validationNeeded is left as it was.
    if (backupQueue.isRunning()) {
      log.warn(msg("BackupQueue running during validate manifest!"));
      return;
    }

    Manifest manifest = getManifestMgr().openManifest();
    if (manifest == null) {
      log.warn(msg("Manifest is not initialized during validate manifest!"));
      return;
    }

    setValidating(true);
    setValidationNeeded(false);
    setValidateTime();

    if (!revalidate) {
      validationCount = 0;
    }
    validationCount++;

    try {

      if (!isUsingForBackup()) {
        if (log.isDebugEnabled()) {
          log.debug(msg("SYNC:: Not using so skip validation."));
        }
        doneValidating(); // reset some other state
        return;
      }

      sendEvent(new ManifestValidationStartedEvent(this));

      manifest.getSourceBlockManifest().resetNewBlockNumber();

      long lastBlockNum = manifest.getBlockManifest().getLastBlockNum();
      MD5Value txChecksum = manifest.getTxLog().getChecksum();
      BackupSourceIdentityProperties sourceProps = getBackupManager().getBackupSourceIdentityProperties(getTargetId());
      MD5Value propertiesChecksum = sourceProps.getChecksum();
      long pathsLastModifiedSum = getBackupManager().getConfig().backupSets.getBackupSetPathsLastModifiedSum();

      if (log.isDebugEnabled()) {
        log.debug(msg("SYNC:: Validating manifest... txChecksum=" + txChecksum + ", lastBlockNum=" + lastBlockNum + ", propertiesChecksum=" + propertiesChecksum + ", pathsLastModifiedSum=" + pathsLastModifiedSum + ", syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));
      }

      // The remote reply judges these values separately and returns them as the txValid, bmfValid,
      // propsValid and pathsValid flags of validateManifestResult.
      sendMessage(new ValidateManifestMessage(txChecksum, lastBlockNum, propertiesChecksum, pathsLastModifiedSum, selectedForBackup));

    } catch (Throwable e) {
      logAndClose("Exception validating manifest!", e);
    } finally {
      getManifestMgr().closeManifest(manifest);
    }
  }

  /**
   * Forces the validating flag off so validateManifest(true) does not return as already
   * validating. The attempt count keeps rising instead of resetting.
   */
  public synchronized void revalidateManifest() {
    setValidating(false);
    validateManifest(true);
  }

  /**
   * Handles the remote verdict. cancelValidating drops the attempt and closes the sync handler
   * without syncing. If every check passed and no replace was asked for, resume points are zeroed,
   * stats reinitialised, syncCount reset and validation finished. Otherwise the sync handler is
   * opened with the per-part results and either syncs or replaces. Past the cancel check, the
   * manifest is closed and unused files released on every path.
   */
  public synchronized void validateManifestResult(boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid, long serverLastBlockNum, long syncTimestamp, boolean replace, boolean cancelValidating) {

    if (cancelValidating) {
      log.info(msg("SYNC:: ...cancel validating. syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));
      setValidating(false);
      closeSyncHandler();
      sendStatsChangedEvent();
      return;
    }

    Manifest manifest = getManifestMgr().openManifest();

    try {
      setValidateTime();

      if (!replace && txValid && bmfValid && propsValid && pathsValid) {

        if (log.isInfoEnabled()) {
          log.info(msg("SYNC:: ...manifest is valid. syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));
        }

        BackupClientProperties p = getManifestMgr().getClientProperties();
        p.setFmfEntryNumber(0).setBmfRecordNumber(0L).store();

        getManifestMgr().initStats();

        syncCount = 0;

        manifest.manifestValidated(syncTimestamp);

        // block numbers are limited to 48 bits
        if (serverLastBlockNum > 281474976710655L) {
          // The check runs after the manifest is marked validated. 281474976710655 is 2^48 − 1.
          // backupNotReady stops the backup and clears the selection, so doneValidating below does
          // not start the queue.
          log.info(msg("SYNC:: INVALID BLOCK NUMBER: Backup not ready! - serverLastBlockNum=" + serverLastBlockNum));
          backupNotReady(BackupNotReadyCode.INVALID_BLOCK_NUMBER);
        }

        doneValidating();

      } else {

        // Counts failed validations since the last good one or since the connection began. The
        // fourth failure in a row (syncCount = 4) turns a sync into a forced replace.
        syncCount++;

        if (log.isInfoEnabled()) {
          log.info(msg("SYNC:: Manifest validation failed. txValid=" + txValid + ", bmfValid=" + bmfValid + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid + ", replace=" + replace + "; Synchronizing... syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));
        }

        ClientSyncHandler syncHandler = getSyncHandler();

        syncHandler.open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid);
        syncHandler.setServerLastBlockNum(serverLastBlockNum);

        if (!replace) {
          if (syncCount > 3) {
            BackupClientProperties p = getManifestMgr().getClientProperties();
            log.warn(msg("SYNC:: ERROR!! Replacing local manifest files with remote! Sync retry count reached syncCount=" + syncCount + ". Clearing FMF & BMF resume points, currentBackupSetId=" + currentBackupSetId));
            p.setFmfEntryNumber(0).setBmfRecordNumber(0L).store();
            replace = true;
          } else if (!txValid && manifest.getTxLog().getNumRecords() == 0L) {
            log.warn(msg("SYNC:: Replacing empty local target manifest files with remote server files!! currentBackupSetId=" + currentBackupSetId));
            replace = true;
          }
        } else {
          BackupClientProperties p = getManifestMgr().getClientProperties();
          log.warn(msg("SYNC:: Remote server told us to replace our local manifest files!! Clearing FMF & BMF resume points. currentBackupSetId=" + currentBackupSetId));
          p.setFmfEntryNumber(0).setBmfRecordNumber(0L).store();
        }

        // Replacing sets the replacing flag now, so doneValidating's setReplacing(false) later
        // fires the RescanEvent.
        if (replace) {
          setCacheMaintenanceStats(null);
          setReplacing(true, currentBackupSetId);
          syncHandler.replaceManifest();
        } else {
          syncHandler.syncManifest();
        }
      }

    } catch (Throwable e) {
      logAndClose("SYNC:: Exception handling validate manifest result!", e);
    } finally {
      getManifestMgr().closeManifest(manifest);
      getManifestMgr().closeFilesIfUnused();
    }
  }

  /**
   * Finishes a validation: clears the flag, closes the sync handler, announces completion and ends
   * replacing. If still selected for backup, the keep-block state is set from the properties when
   * the archive is reducing, or to 0 when it is not, and the queue starts for currentBackupSetId.
   * It is declared to throw so that its callers' catch blocks close the connection on failure.
   */
  private void doneValidating() throws Exception {

    setValidating(false);

    if (log.isDebugEnabled()) {
      log.debug(msg("SYNC:: ...done validating. " + (replacing ? "*REPLACE* " : "") + "syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));
    }

    closeSyncHandler();

    sendEvent(new ManifestValidationDoneEvent(this));

    setReplacing(false, currentBackupSetId);

    if (selectedForBackup) {
      BackupArchiveProperties props = getManifestMgr().getProperties();
      if (props.isReducing()) {
        byte keepBlockState = props.getKeepBlockState();
        setKeepBlockState(keepBlockState, "doneValidating(): reducing");
        if (log.isInfoEnabled()) {
          log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
        }
      } else {
        setKeepBlockState((byte) 0, "doneValidating(): not reducing");
      }
      backupQueue.startBackup(currentBackupSetId);
    }

    sendStatsChangedEvent();
  }

  /**
   * Stops the backup, clears the local transaction log and validates the manifest again.
   */
  public void replaceManifest() {
    // A failure to clear the tx log is only logged, and validation is requested anyway.
    log.info(msg("REPLACE MANIFEST CALLED!"));
    stopBackup(BackupStopCode.VALIDATION_NEEDED);
    setCacheMaintenanceStats(null);

    Manifest manifest = getManifestMgr().openManifest();
    try {
      manifest.getTxLog().clear();
    } catch (Exception e) {
      DebugException d = new DebugException("replaceManifest(): Exception clearing tx log! " + e, e);
      log.warn(d.getMessage(), d);
    } finally {
      getManifestMgr().closeManifest(manifest);
    }

    validateManifest();
  }

  @Override
  public void clearManifest() {
    try {
      log.info(msg("Sending CLEAR MANIFEST!!!"));
      sendMessage(new ClearManifestMessage(getSourceId()));
    } catch (Throwable e) {
      logAndClose("Exception sending clear manifest!", e);
    }
  }

  /**
   * On success the local manifest is wiped, syncCount reset, stats reinitialised and a rescan
   * requested. On failure a validation-failed event fires and the session is closed through the
   * base class.
   */
  public void clearManifestResult(boolean ok) {
    if (ok) {
      log.warn(msg("CLEARING MANIFEST!!! "));
      getManifestMgr().clear();
      syncCount = 0;

      getManifestMgr().initStats();
      sendEvent(new RescanEvent(this));
    }

    if (!ok) {
      sendEvent(new ManifestValidationFailedEvent(this));
      log.error(msg("Problem clearing remote manifest! Disconnecting..."));
      super.closeSession();
    }
  }

  /**
   * Notifies the remote side only when a checksum is given and the target is used for backup.
   * While disconnected, the change is logged, not queued. A send failure closes the connection.
   */
  void dataKeyChanged(MD5Value dataKeyChecksum) {
    try {

      if (dataKeyChecksum != null && isUsingForBackup()) {
        if (isConnected()) {
          log.info(msg("Sending data key changed - dataKeyChecksum=" + dataKeyChecksum));
          sendMessage(new DataKeyChangedMessage(dataKeyChecksum));
        } else {
          log.info(msg("BackupClient disconnected. Unable to send data key changed - dataKeyChecksum=" + dataKeyChecksum));
        }
      }
    } catch (Throwable e) {
      logAndClose("Exception sending data key changed - dataKeyChecksum=" + dataKeyChecksum, e);
    }
  }

  public void addForRetry(SecureBackupFile sbf) throws CryptoException {

    BackupManager bm = getBackupManager();
    ICipherPair cipher128 = bm.getDefaultCipherPair128();

    if (cipher128 != null) {

      BackupFile backupFile = sbf.toBackupFile(cipher128);

      log.debug(getIdPair() + "...added for retry - " + backupFile);

      File sourceFile = backupFile.getSourceFile();
      for (FileTodoStats fts : getStats().getAllFileTodoStats()) {
        bm.getBackupSetsManager().addRetry(fts.getBackupSetId(), sourceFile, isHosted());
      }
    } else {
      log.warn(msg("Data key MISSING when adding file for retry! " + sbf));
    }
  }

  public void addForRefresh(SecureBackupFile sbf) throws IOException, CryptoException {

    BackupManager bm = getBackupManager();
    ICipherPair cipher128 = bm.getDefaultCipherPair128();

    if (cipher128 != null) {

      BackupFile backupFile = sbf.toBackupFile(cipher128);

      log.debug(getIdPair() + "...added for refresh - " + backupFile);

      File sourceFile = backupFile.getSourceFile();
      List<BackupSetConfig> sets = getBackupManager().getConfig().backupSets.values();

      for (BackupSetConfig set : sets) {

        if (!set.isDestination(getRemoteId())) {
          continue;
        }

        getBackupQueue().addRefreshFileTodoIndex(set.getId(), backupFile, sourceFile.length());
        return;
      }
    } else {
      log.warn(msg("Data key MISSING when adding file for refresh! " + sbf));
    }
  }

  /**
   * Sends the request with the required flag; a send failure closes the connection.
   */
  public void maintainArchive(boolean required) {
    try {
      if (log.isInfoEnabled()) {
        log.info(msg("Sending MaintainArchive. required=" + required));
      }
      sendMessage(new MaintainArchiveMessage(getSourceId(), required));
    } catch (Throwable e) {
      logAndClose("Exception sending maintain archive!", e);
    }
  }

  /*
   * RESTORE
   */
  public boolean hasRestoreJob() {
    return getRestoreJob() != null;
  }

  public RestoreJob getRestoreJob() {
    return restoreControl.getRestoreJob();
  }

  public void setRestoreJob(RestoreJob job) {
    restoreControl.setRestoreJob(job);
  }

  /**
   * Drops the restore selection before clearing the job, so the restore stats stop showing it as
   * selected.
   */
  private void clearRestoreJob() {
    setSelectedForRestore(false);
    restoreControl.clearRestoreJob();
  }

  /**
   * Requires a job, no restore already claimed, and either the RESTORE or the BACKUP permission. A
   * hosted target restoring this client's own source id also needs HOSTED; without it the job is
   * discarded. Any backup is stopped with RESTORING, then selection is claimed, the restore id
   * recorded and the job sent wrapped as a SecureRestoreJob. Progress then arrives through
   * restoreStarted and the per-file callbacks.
   */
  public synchronized void startRestore() {

    RestoreJob restoreJob = restoreControl.getRestoreJob();

    if (finer()) {
      logEnter("startRestore", "selectedForRestore=" + selectedForRestore + ", restoreJob=" + restoreJob);
    }

    if (restoreJob == null) {
      log.info(msg("BackupClient MISSING restore job when trying to start restore!"));
      return;
    }

    if (selectedForRestore) {
      log.info(msg("BackupClient restore already started."));
      return;
    }

    ILicense lic = getBackupManager().getLicense();
    if (!lic.isAuthorized(C42PermissionBackup.Backup.RESTORE) && !lic.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
      log.trace(msg("DENIED! Unable to start restore.  No permission: " + C42PermissionBackup.Backup.RESTORE));
      return;
    }

    if (isHosted() && getSourceId() == restoreJob.getSourceId() && !lic.isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
      log.trace(msg("DENIED! Unable to restore from CPC. No permission: " + C42PermissionBackup.Backup.HOSTED));
      clearRestoreJob();
      return;
    }

    stopBackup(BackupStopCode.RESTORING);

    if (super.isRemoteRestoring()) {
      stopRestore(false);
    }

    assert restoreJob.isAvailable(null);

    setSelectedForRestore(true);
    // The stats carry the job's restore id from here on, so progress can be matched to this job.
    getRemoteRestoreStats().setRestoreId(restoreJob.getRestoreId());

    try {
      log.info(msg("Sending start restore message - job=" + restoreJob));
      sendMessage(new StartRestoreMessage(SecureRestoreJob.wrap(restoreJob)));
    } catch (Throwable e) {
      logAndClose("Exception starting remote restore!", e);
    }
  }

  /**
   * If the restore is not selected, only the job is cleared. If it is selected but the remote side
   * is not restoring, nothing happens. Otherwise the job is marked canceled or not, and a stop is
   * sent and awaited while connected. It then finishes through restoreStopped with the job's
   * session timestamp, or with -1 when there is no job; restoreStopped ignores that case because
   * it returns when no job exists.
   */
  public void stopRestore(boolean canceled) {

    logEnter("stopRestore", "selectedForRestore=" + selectedForRestore);

    if (!isSelectedForRestore()) {
      clearRestoreJob();
      return;
    }

    if (!super.isRemoteRestoring()) {
      log.trace(msg("Stop restore requested but NOT restoring."));
      return;
    }

    RestoreJob restoreJob = restoreControl.getRestoreJob();

    if (restoreJob != null) {
      restoreJob.setCanceled(canceled);
    }

    if (super.isConnected()) {
      try {
        sendMessage(new StopRestoreMessage(canceled));
        waitForRestoreToStop();
      } catch (Throwable e) {
        logAndClose("Exception stopping remote restore!", e);
      }
    }

    restoreStopped(false, false, restoreJob != null ? restoreJob.getSessionTimestamp() : -1);
  }

  /**
   * Polls every 100 ms for at most 2000 ms, about 20 checks, and returns early once the remote
   * restore flag drops. It never fails; it just stops waiting. waited holds the elapsed time at
   * the last check for the trace line.
   */
  private void waitForRestoreToStop() {
    long waitTime = 2000L;
    long start = System.currentTimeMillis();
    long waited = 0;
    while ((super.isRemoteRestoring()) && (waited = (System.currentTimeMillis() - start)) < waitTime) {
      ThreadUtils.delay(100L);
    }

    if (finer()) {
      log.trace("... stopping restore, waited=" + waited);
    }
  }

  /**
   * Starts one file. It skips the file if the job or environment was cleared. Otherwise it
   * decrypts the version with the job's cipher pair, records the current file and size, builds a
   * RestoreHandler and stores it in restoreControl so later data blocks reach it. A file with no
   * blocks, or one restored as a hardlink, finishes at once through restoreBackupData(null). Any
   * failure marks the file failed.
   */
  public void fileRestoreStarted(SecureFileVersion secureFileVersion, short ruleId, int numBlocks, RestoreMetadata restoreMetadata) {
    super.fileRestoreStarted(secureFileVersion);

    if (finer()) {
      logEnter("startRestoreBackupFile", "secureFileVersion=" + secureFileVersion + ", ruleId=" + ruleId + ", numBlocks=" + numBlocks + ", restoreMetadata=" + restoreMetadata);
    }

    RestoreJob restoreJob = restoreControl.getRestoreJob();
    RestoreEnv restoreEnv = restoreControl.getRestoreEnv();

    if (restoreJob == null || restoreEnv == null) {
      log.debug(msg("Restore job or env have been cleared...skipping - secureFileVersion=" + secureFileVersion));
      return;
    }

    FileVersion fileVersion = null;

    try {

      fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers().getDefaultCipherPair128());

      long numSourceBytes = fileVersion.getVersion().getSourceLength();

      getRemoteRestoreStats().setCurrentFile(fileVersion.getPath(), numSourceBytes);

      RestoreHandler h = new RestoreHandler(restoreEnv, restoreControl, restoreJob, secureFileVersion);
      IBackupRule rule = BackupRuleFactory.getRuleById(ruleId);
      h.initRestoreFile(fileVersion, numBlocks, restoreMetadata, rule);

      restoreControl.setRestoreHandler(h);

      // For a hardlink the remote side is told first; a failure to tell it is only logged and the
      // file still finishes locally.
      if (numBlocks <= 0 || h.isRestoreHardlinked()) {
        if (finer()) {
          log.trace(getTargetId() + ": No blocks.  Finish restore for " + h.getRestoreOutputFile());
        }
        if (h.isRestoreHardlinked()) {
          try {
            sendMessage(new RestoreHardlinkedMessage(fileVersion.getFileId()));
          } catch (Exception e) {
            DebugException d = new DebugException(msg("Exception sending Restore Hardlinked message for " + fileVersion + ", " + e), e);
            log.warn(d.getMessage(), d);
          }
        }
        restoreBackupData(null);
      } else {
        if (finer()) {
          log.trace(getTargetId() + ": Start receiving restore data for " + h.getRestoreOutputFile());
        }
      }
    } catch (Throwable e) {

      log.warn(msg("Exception restoring file - " + (fileVersion != null ? fileVersion : secureFileVersion) + ", e=" + e), e);

      fileRestoreFailed(secureFileVersion);
    }
  }

  /**
   * Passes a null result so the two-argument form builds an unknown-problem result.
   */
  public void fileRestoreFailed(SecureFileVersion secureFileVersion) {
    fileRestoreFailed(secureFileVersion, null);
  }

  @Override
  public void fileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) {
    super.fileRestoreFailed(secureFileVersion, result);

    IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreFailed");

    if (result == null) {
      result = new RestoreResult(false, fileVersion.getBackupFile().getSourcePath());
      result.setProblemUnknown();
    }

    if (getRemoteRestoreStats().addProblemResult(result)) {
      sendEvent(new FileRestoreFailedEvent(this, fileVersion));
    }
  }

  /**
   * Falls back to the still-encrypted version when there is no job or decryption throws
   * CryptoException, so callers always have a version to put in events. msg only labels the log
   * line.
   */
  private IFileVersion decryptFileVersionForRestore(SecureFileVersion secureFileVersion, String msg) {
    IFileVersion fileVersion = secureFileVersion;
    try {
      RestoreJob restoreJob = restoreControl.getRestoreJob();
      if (restoreJob != null) {
        fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers().getDefaultCipherPair128());
      }
    } catch (CryptoException e) {
      DebugException d = new DebugException("CryptoException decrypting secure file version: " + msg + ", " + secureFileVersion + ", " + e, e);
      log.warn(d.getMessage(), d);
    }
    return fileVersion;
  }

  @Override
  public void restoreBackupData(BackupData backupData) {

    if (finer()) {
      logEnter("restoreBackupData", "backupData=" + backupData);
    }

    RestoreJob restoreJob = restoreControl.getRestoreJob();
    RestoreEnv restoreEnv = restoreControl.getRestoreEnv();
    RestoreHandler restoreHandler = restoreControl.getRestoreHandler();

    if (restoreJob == null) {
      log.warn(msg("BACKUP DATA IGNORED! RestoreJob is null! backupData=" + backupData));
      return;
    }

    if (restoreEnv == null) {
      log.warn(msg("BACKUP DATA IGNORED! RestoreEnv is null!! backupData=" + backupData));
      return;
    }

    if (restoreHandler == null) {
      log.warn(msg("BACKUP DATA IGNORED! Restore BackupHandler is null!! backupData=" + backupData));
      return;
    }

    if (backupData != null && restoreHandler.isRestoreHardlinked()) {
      if (log.isTraceEnabled()) {
        log.trace("BACKUP DATA IGNORED! Restore file was hardlinked!! fileId=" + restoreHandler.getSecureFileVersion().getFileId() + ", backupData=" + backupData);
      }
      return;
    }

    if (backupData != null) {
      super.restoreBackupData(backupData);
    }

    RestoreResult result = restoreHandler.restoreBackupData(backupData);

    if (result != null) {
      restoreHandler.close();

      File restoreOutputFile = restoreHandler.getRestoreOutputFile();

      if (finer()) {
        log.trace(getTargetId() + ": Restore done for " + restoreOutputFile);
      }

      if (result.isOk()) {
        fileRestoreDone(restoreHandler.getSecureFileVersion());
      } else {
        fileRestoreFailed(restoreHandler.getSecureFileVersion(), result);
      }

      if (restoreOutputFile instanceof ResourceFile) {
        MetadataItem last = restoreEnv.getLastDeferredRestoreMetadata((ResourceFile) restoreOutputFile);
        if (last != null) {
          RestoreHandler.applyMetadata(restoreJob, last);
        }
      }
    }
  }

  /**
   * Creates a fresh restore environment for the current job before telling the base class. Without
   * a job nothing is created, and later file callbacks skip themselves.
   */
  public void restoreStarted() {

    if (finer()) {
      logEnter(msg("restoreStarted"));
    }

    RestoreJob restoreJob = restoreControl.getRestoreJob();
    if (restoreJob != null) {
      restoreControl.setRestoreEnv(new RestoreEnv(this, getManifestMgr(), null));
      super.restoreStarted(restoreJob);
    } else {
      log.warn(msg("RESTORE JOB MISSING in restoreStarted()!"));
    }
  }

  /**
   * Matches the stop to the current job by session timestamp, so a stale or repeated stop returns
   * without effect. Deferred metadata is applied first, then the job records completion with the
   * problem and failed-checksum counts, and an error adds a resume delay. Only after that is the
   * base class told, and the environment and job cleared.
   */
  public void restoreStopped(boolean completed, boolean error, long sessionTimestamp) {

    RestoreJob job = restoreControl.getRestoreJob();

    // ignore if we have already stopped and the restore job is cleared or is not for this session
    if (job == null || job.getSessionTimestamp() != sessionTimestamp) {
      return;
    }

    if (finer()) {
      logEnter(msg("restoreStopped"));
    }

    restoreControl.applyRemainingDeferredRestoreMetadata(job);

    RestoreStats rs = getRemoteRestoreStats();
    job.setCompleted(completed, rs.getProblemCount(), rs.getFailedChecksumCount());

    if (error) {
      log.info("Remote restore stopped due to error, delaying resume time by 1 hour");
      job.setErrorDelay();
    }

    super.restoreStopped(job);
    restoreControl.closeRestoreEnv();
    clearRestoreJob();
  }

  /**
   * Delays the job and stops it as neither completed nor errored, using the job's own timestamp so
   * restoreStopped accepts it and does not add a second delay.
   */
  public void restoreNotReady() {
    logEnter(msg("restoreNotReady"));
    RestoreJob restoreJob = restoreControl.getRestoreJob();
    if (restoreJob != null) {
      restoreJob.setErrorDelay();
      restoreStopped(false, false, restoreJob.getSessionTimestamp());
    }
  }

  @Override
  public void fileRestoreDone(SecureFileVersion secureFileVersion) {

    RestoreJob restoreJob = restoreControl.getRestoreJob();

    if (restoreJob == null || getRemoteRestoreStats() == null) {
      log.debug(msg("The restore instructions have been cleared...skipping - " + secureFileVersion));
      return;
    }

    super.fileRestoreDone(secureFileVersion);

    restoreJob.setNumBytesRestored(getRemoteRestoreStats().getNumBytesRestored());
    restoreJob.setNumFilesRestored(getRemoteRestoreStats().getNumFilesRestored());

    IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreDone");
    sendEvent(new FileRestoreDoneEvent(this, fileVersion));

    restoreControl.closeRestoreHandler();
    restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
  }

  /*
   * FILE VERSIONS
   */
  private boolean isLocal(long sourceId) {
    return isChild() || sourceId == 0 || sourceId == getSourceId();
  }

  /**
   * Local queries read one batch of child versions, bounded by the query's last file id and batch
   * size, and the event reports whether that batch finished the listing. Remote queries are
   * forwarded and answered later; a send failure closes the connection.
   */
  public void getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException {

    if (finer()) {
      logEnter("getChildrenFileVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
    }

    if (isLocal(backupQueryData.getSourceId())) {

      Manifest manifest = getManifestMgr().openManifest();
      try {
        FileVersionSetBatch batch = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(), backupQueryData.getBatchSize());
        SecureFileVersionSet set = manifest.getChildrenFileVersions(backupQueryData.getFileId(), backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), batch);
        sendEvent(new ChildrenFileVersionsEvent(this, backupQueryData, set, batch.isDone()));
      } finally {
        getManifestMgr().closeManifest(manifest);
      }

    } else {
      try {
        sendMessage(new GetChildrenFileVersionsMessage(backupQueryData));
      } catch (Throwable e) {
        logAndClose("Exception sending get children file versions!", e);
      }
    }
  }

  /**
   * Uses the same local-or-remote split as getChildrenFileVersions, but returns every version of
   * one file in a single event without batching.
   */
  public void getAllVersions(BackupQueryData backupQueryData) throws IOException {

    if (finer()) {
      logEnter("getAllVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
    }

    if (isLocal(backupQueryData.getSourceId())) {

      Manifest manifest = getManifestMgr().openManifest();
      try {
        VersionSet versionSet = manifest.getVersionSet(backupQueryData.getFileId());
        sendEvent(new AllVersionsEvent(this, backupQueryData, versionSet));
      } finally {
        getManifestMgr().closeManifest(manifest);
      }

    } else {
      try {
        sendMessage(new GetAllVersionsMessage(backupQueryData));
      } catch (Throwable e) {
        logAndClose("Exception sending get all versions!", e);
      }
    }
  }

  /**
   * Local sources are searched directly in the manifest. For any other source, the criteria are
   * stored on that source's paths file. A current file is searched now; otherwise the file is
   * cleared and rebuilt from the remote side, and the search runs when buildRelatedPathsFile gets
   * the final chunk. Failures on the remote path close the connection.
   */
  public void searchFileVersions(BackupQueryData backupQueryData, String searchRegex, ICipherPair cipher128, FileVersionSetBatch batch) throws IOException, CryptoException {

    if (finer()) {
      logEnter("searchFileVersions", "idPair=" + getIdPair() + ", searchRegex=" + searchRegex + ", backupQueryData=" + backupQueryData);
    }

    long sourceId = backupQueryData.getSourceId();

    if (isLocal(sourceId)) {

      Manifest manifest = getManifestMgr().openManifest();
      try {
        SecureFileVersionSet fileVersionSet = manifest.searchForFileVersions(searchRegex, backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), cipher128, batch);
        sendEvent(new SearchFileVersionsEvent(this, backupQueryData, fileVersionSet, batch.isDone()));
      } finally {
        getManifestMgr().closeManifest(manifest);
      }

    } else {

      try {

        RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
        relatedFiles.setCritiera(backupQueryData, searchRegex);
        SecureBackupFilePaths relatedPaths = relatedFiles.getPaths();

        if (relatedPaths.isCurrent()) {
          searchRelatedSourceFiles(relatedFiles, batch);
        } else {
          rebuildRelatedSourceFiles(relatedFiles);
        }

      } catch (Throwable e) {
        logAndClose("Exception in search file versions!", e);
      }
    }
  }

  /**
   * Does nothing until criteria have been set, and only warns when there is no cipher pair. File
   * ids whose source paths match are sent to the remote side to fetch their versions. No matches
   * produce an empty, finished result event instead. The paths file is closed again even if the
   * search throws.
   */
  private void searchRelatedSourceFiles(RelatedSourceFiles relatedFiles, FileVersionSetBatch batch) throws Exception {

    BackupQueryData backupQueryData = relatedFiles.getBackupQueryData();
    String searchRegex = relatedFiles.getSearchRegex();
    if ((backupQueryData != null) && (searchRegex != null)) {

      SecureBackupFilePaths paths = relatedFiles.getPaths();
      BackupManager bm = getBackupManager();
      ICipherPair cipher128 = bm.getDefaultCipherPair128();

      if (cipher128 != null) {

        try {
          paths.open();

          Collection<FileId> fileIds = paths.getFileIdsBySourcePath(searchRegex, true, cipher128, batch);

          if (fileIds.size() > 0) {
            sendMessage(new SearchFileVersionsMessage(backupQueryData, fileIds, batch.isDone()));
          } else {
            sendEvent(new SearchFileVersionsEvent(this, backupQueryData, new SecureFileVersionSet(), true));
          }
        } finally {
          paths.close();
        }
      } else {
        log.warn(msg("Data key MISSING when searching related source files! " + backupQueryData + ", searchRegex=" + searchRegex));
      }
    }
  }

  /**
   * Empties the local paths file and asks the remote side for that source's paths; the answer
   * arrives in chunks in buildRelatedPathsFile.
   */
  private void rebuildRelatedSourceFiles(RelatedSourceFiles relatedFiles) throws Exception {

    long sourceId = relatedFiles.getSourceId();
    SecureBackupFilePaths paths = relatedFiles.getPaths();
    try {
      paths.open();
      paths.clear();
      sendMessage(new GetRelatedPathsMessage(sourceId));
    } finally {
      paths.close();
    }
  }

  /**
   * Unlike the other queries, a send failure here propagates as MessageException instead of
   * closing the connection.
   */
  public void getFileContents(BackupQueryData backupQueryData) throws MessageException {

    if (finer()) {
      logEnter("getFileContents", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
    }

    if (isLocal(backupQueryData.getSourceId())) {
      getLocalFileContents(backupQueryData);
    } else {
      sendMessage(new GetFileContentsMessage(backupQueryData));
    }
  }

  /**
   * Counts contents on a separate thread so the caller is not blocked. It returns at once when
   * FileContentsThread reports this query as already processing. The thread opens and closes its
   * own manifest handle and posts the result as a FileContentsEvent.
   */
  private void getLocalFileContents(final BackupQueryData backupQueryData) {

    if (FileContentsThread.isProcessing(backupQueryData)) {
      return;
    }

    final BackupClient self = this;
    FileContentsThread thread = new FileContentsThread(backupQueryData) {

      @Override
      protected void sendResults(FileContents contents) {
        self.sendEvent(new FileContentsEvent(self, backupQueryData, contents));
      }

      @Override
      protected FileContents countFileContents() throws IOException {
        Manifest manifest = self.getManifestMgr().openManifest();
        try {
          return manifest.getFileContents(backupQueryData.getFileId(), backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), this);
        } finally {
          self.getManifestMgr().closeManifest(manifest);
        }
      }
    };
    thread.start();
  }

  /*
   * FILE SET LISTS - FILE TODOs
   */
  public void addBackupFileTodoSet(Long backupSetId, FileTodoSet anotherFileTodoSet) throws IOException {
    stopBackup(BackupStopCode.NORMAL);
    backupQueue.addBackupFileTodoSet(backupSetId, anotherFileTodoSet);
    if (anotherFileTodoSet != null) {
      clearLastBackupTimes(backupSetId);
    }
    sendStatsChangedEvent();
  }

  /**
   * Stops any backup with CLEAR_FILE_TODOS before the queue removes the set.
   */
  public void deleteBackupFileTodoSet(Long backupSetId) {
    stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
    backupQueue.deleteBackupFileTodoSet(backupSetId);
    sendStatsChangedEvent();
  }

  public void clearFileTodos(Long backupSetId) {
    stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
    backupQueue.clearFileTodos(backupSetId);
    sendStatsChangedEvent();
  }

  @Override
  public boolean setOutOfSpace(OutOfSpaceStats stats) {
    boolean changed = super.setOutOfSpace(stats);
    if (stats != null) {
      stopBackup(BackupStopCode.TARGET_OUT_OF_SPACE);
    }
    return changed;
  }

  /**
   * Only the remote manifest size is kept from the remote stats, in memory and, when properties
   * exist, persisted.
   */
  public void setRemoteBackupStats(BackupStats remoteStats) {
    if (fine()) {
      log.debug("REMOTE TARGET STATS:: " + remoteStats);
    }
    long remoteManifestSize = remoteStats.getManifestSize();
    getStats().setRemoteManifestSize(remoteManifestSize);
    BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
    if (props != null) {
      props.setRemoteManifestSize(remoteManifestSize).store();
    }
    sendStatsChangedEvent();
  }

  @Override
  public void performPeriodicCheck() {
    BackupClientStats stats = getStats();

    if (isUsingForBackup() && isConnected()) {
      ILicense lic = getBackupManager().getLicense();
      if (lic.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
        boolean valid = true;
        if (isHosted() && !lic.isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
          valid = false;
        }

        if (valid) {

          BackupUsageStats usage = stats.getOverallUsageStats();

          int numRemainingFilesToBackup = usage.getNumRemainingFilesToBackup();

          if (numRemainingFilesToBackup == 0) {
            // Example: with backupUsageTime 0 the duration is huge, so the first idle check sends.
            // A send at time T holds off the next one until T + 21,600,000 ms.
            long duration = System.currentTimeMillis() - backupUsageTime;
            if (duration >= BACKUP_USAGE_SND_DELAY) {
              log.info(msg("Periodic check: Nothing to do, indicate backup activity for all sets - stats=" + stats));
              Collection<Long> setIds = new ArrayList<>();
              for (FileTodoStats set : stats.getAllFileTodoStats()) {
                setIds.add(set.getBackupSetId());
              }
              updateAndSendBackupUsageStats(true, true, setIds.toArray(new Long[setIds.size()]));
            }
          }
        }
      }
    }

    if (stats.isOutOfSpace()) {
      long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
      if (duration >= 3600000L) { // 1 hour
        OutOfSpaceStats oss = stats.getOutOfSpace();
        if (oss == null || !oss.isAuthorityDrivenQuota()) {
          setOutOfSpace(null);
          setValidationNeeded(true);
        }
      }
    }

    if (isConnected()) {
      long duration = System.currentTimeMillis() - getReadyCheckTime();
      boolean expired = duration > READY_CHECK_CLIENT_DEFAULT_SND_DELAY;
      if (expired) {
        sendBackupReadyCheck();
      }
    }

    super.performPeriodicCheck();
  }

  /**
   * Sends the current not-ready code and restamps the ready-check time only after a successful
   * send. A MessageException closes the session instead.
   */
  public void sendBackupReadyCheck() {
    try {
      boolean ready = isBackupReady();
      BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
      log.info(msg("Sending backup readiness check - ready=" + ready + ", notReadyCode=" + notReadyCode));
      sendMessage(new BackupReadyCheckMessage(notReadyCode));
      setReadyCheckTime();
    } catch (MessageException e) {
      DebugException d = new DebugException(msg("Exception sending backup readiness check! Closing..." + e), e);
      log.warn(d.getMessage(), d);
      closeSession();
    }
  }

  /**
   * Checks run in order and stop at the first reason: no job when restoring, not connected,
   * blacklisted (backup only), not authorized, or already restoring. When the target is not ready,
   * BackupNotReadyRules must allow the not-ready code for this kind of restore, and a missing code
   * counts as UNKNOWN. Unless restoring another source, cache maintenance or validation then also
   * blocks, overwriting the reason.
   */
  public boolean isAvailable(StringBuilder b, boolean restore) {

    boolean available = true;
    String reason = null;

    RestoreJob job = getRestoreJob();

    if (restore && job == null) {
      reason = "no restore job";
      available = false;
    } else if (!isConnected()) {
      reason = "not connected";
      available = false;
    } else if (!restore && isBlacklisted()) {
      reason = "blacklisted";
      available = false;
    } else if (!isAuthorized()) {
      reason = "not authorized";
      available = false;
    } else if (isRemoteRestoring()) {
      reason = "restoring";
      available = false;
    } else {

      // Example: a job for source 55 on a client whose source is 12 gives true. A backup check
      // (restore = false) always gives false.
      boolean restoringRelated = restore && job.getSourceId() != getSourceId();

      if (!isBackupReady()) {
        BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
        if (notReadyCode != null) {
          boolean thisComputer = isThisComputer();
          boolean ok = BackupNotReadyRules.isOkForRestore(notReadyCode, restoringRelated, thisComputer);

          if (!ok) {
            reason = notReadyCode.toString();
            available = false;
          }
        } else {
          reason = "UNKNOWN";
          available = false;
        }

        if (!restoringRelated) {
          if (isCacheBeingMaintained()) {
            reason = "cacheBeingMaintained";
            available = false;
          } else if (isValidating() || isValidationNeeded()) {
            reason = "validating";
            available = false;
          }
        }
      }
    }

    if (!available && b != null) {
      // Example: reason "not connected", restore = true and target id 1005 append "    SKIP
      // RESTORE (not connected) - target=1005"; the # pattern prints the id without grouping
      // separators.
      b.append(MessageFormat.format("    SKIP " + (restore ? "RESTORE " : "") + "({0}) - target={1,number,#}\n", reason, Long.valueOf(getTargetId())));
    }

    return available;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString());
    if (authority) {
      sb.append(", authority=t");
    }
    sb.append(", hosted=").append(Bool.toChar(hosted));
    if (isHostedCloud()) {
      sb.append(", hostedCloud=").append(Bool.toChar(true));
    }
    sb.append(", replacing=").append(Bool.toChar(replacing));
    sb.append(", selectedForBackup=").append(Bool.toChar(selectedForBackup));
    sb.append(", selectedForRestore=").append(Bool.toChar(selectedForRestore));
    sb.append(", validationNeeded=").append(Bool.toChar(validationNeeded));
    sb.append(", backupUsageTime=").append(Time.getTimeString(backupUsageTime));
    sb.append(", restoreControl=").append(restoreControl);
    sb.append(", cacheMaintenanceState=").append(cacheMaintenanceState);
    sb.append(", ").append(backupQueue);
    sb.append(" ]");
    return sb.toString();
  }

  /**
   * Trace entries carry the class name, the method and this client's id pair; the second form
   * appends one extra value.
   */
  private void logEnter(String method) {
    log.trace("BackupClient", method, getIdPair());
  }

  private void logEnter(String method, Object obj) {
    log.trace("BackupClient", method, getIdPair() + ": " + obj);
  }

  /**
   * Creates and caches the entry on first use under the map lock, so two callers cannot create two
   * entries for one source. If creation throws, the error is logged and null is returned without
   * caching, so the next call tries again.
   */
  private RelatedSourceFiles getRelatedSourceFiles(long sourceId) {
    synchronized (relatedSourceFiles) {
      Long key = new Long(sourceId);
      RelatedSourceFiles related = relatedSourceFiles.get(key);
      if (related == null) {
        try {
          related = new RelatedSourceFiles(sourceId);
          relatedSourceFiles.put(key, related);
        } catch (Exception e) {
          DebugException d = new DebugException("Exception adding related backup file paths file " + e + ", " + this, e);
          log.warn(d.getMessage(), d);
        }
      }
      return related;
    }
  }

  /**
   * Closes every cached paths file but keeps the entries, so later searches reopen the same files.
   */
  private void closeRelatedBackupFilePaths() {
    synchronized (relatedSourceFiles) {
      for (RelatedSourceFiles related : relatedSourceFiles.values()) {
        related.getPaths().close();
      }
    }
  }

  /**
   * Receives the related paths in chunks, each appended to the source's file. On the final chunk
   * the pending search runs over everything with a batch of Integer.MAX_VALUE entries and no
   * starting id, and only then is the file stamped with its creation time. Any failure closes the
   * connection.
   */
  public void buildRelatedPathsFile(long sourceId, Collection<SecureBackupFilePaths.BackupFilePathData> data, boolean done) {
    try {
      RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
      SecureBackupFilePaths paths = relatedFiles.getPaths();
      paths.open();

      for (SecureBackupFilePaths.BackupFilePathData pathData : data) {
        paths.writePathData(pathData);
      }

      if (done) {
        FileVersionSetBatch batch = new FileVersionSetBatch(null, Integer.MAX_VALUE);
        searchRelatedSourceFiles(relatedFiles, batch);

        paths.setCreatedTimestamp(System.currentTimeMillis());
      }
    } catch (Throwable e) {
      logAndClose("Exception in building related paths file / search!", e);
    }
  }

  /**
   * Per-source state for searching another source's files: the local paths file plus the last
   * query and search text. They stay set until the next search replaces them, so a rebuild can
   * finish the search later.
   */
  private class RelatedSourceFiles {

    private final long sourceId;
    private final SecureBackupFilePaths paths;
    private BackupQueryData backupQueryData;
    private String searchRegex;

    public RelatedSourceFiles(long sourceId) throws IOException {
      this.sourceId = sourceId;
      // The file lives in the manifest directory with the source id appended as a suffix. Its
      // directory path is created before the paths object is built.
      String relatedPath = getManifestMgr().getManifestPath("cpsbfp." + sourceId);
      FileUtility.ensurePath(relatedPath);
      paths = new SecureBackupFilePaths(relatedPath);
    }

    public BackupQueryData getBackupQueryData() {
      return backupQueryData;
    }

    public String getSearchRegex() {
      return searchRegex;
    }

    /**
     * Overwrites earlier criteria, so if two searches overlap while a rebuild is pending, the
     * finished rebuild serves only the later one.
     */
    public void setCritiera(BackupQueryData backupQueryData, String searchRegex) {
      this.backupQueryData = backupQueryData;
      this.searchRegex = searchRegex;
    }

    public long getSourceId() {
      return sourceId;
    }

    public SecureBackupFilePaths getPaths() {
      return paths;
    }

  }

}
