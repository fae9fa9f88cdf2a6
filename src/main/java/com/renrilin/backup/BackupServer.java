package com.renrilin.backup;

import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupClearedEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.backup.DataKeyChangedEvent;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.BlockDebugging;
import com.renrilin.backup.manifest.CapacityManager;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.ServerManifestManager;
import com.renrilin.backup.manifest.ServerSyncHandler;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupNotReadyMessage;
import com.renrilin.backup.message.BackupReadyMessage;
import com.renrilin.backup.message.BackupServerMessageReceiver;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.BackupServerStatsMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.manifest.sync.IBackupClientSyncMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.LocalRestoreQueue;
import com.renrilin.backup.restore.PushRestorePacket;
import com.renrilin.backup.restore.RemoteRestoreQueue;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileTooLargeException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The receiving side of a backup: stores incoming backup data in the manifest, answers restore and manifest queries,
 * and reports readiness to the remote client through messages.
 */
public class BackupServer extends BackupEntity<BackupServerStats, ServerManifestManager, ServerSyncHandler> implements IClientBackupServer {

    // ==========================================================================
    // Attributes
    // ==========================================================================
    private static final Logger log = LoggerFactory.getLogger(BackupServer.class.getName());

    /**
     * The longest time, in ms, that backup writes may keep being refused before the session is
     * closed.
     */
    private static final long NOT_OK_DURATION = 10000L; // 10 seconds
    /**
     * The wait, in ms, given to each restore queue thread when a restore is stopped without an
     * explicit wait time.
     */
    private static final long RESTORE_QUEUE_STOP_DELAY = 5000L; // 5 seconds

    // Only one remote restore at a time.
    private RemoteRestoreQueue remoteRestoreQueue;
    /**
     * Null when no local restore exists. Set by startLocalRestore() and cleared only by
     * stopLocalRestore().
     */
    private LocalRestoreQueue localRestoreQueue;

    /**
     * Keyed by the id pair of a related source guid and this target. Guarded by synchronizing on
     * the map itself.
     */
    private final Map<String, RelatedSource> relatedSources = new HashMap<String, RelatedSource>();
    /**
     * Set only for push restores. Closed with the related sources but never stored in the map.
     */
    private RelatedSource pushRestoreRelatedSource;

    private final CapacityManager capacityManager;

    /**
     * 0 means no not-ok period is running. Otherwise it holds the ms time of the first refusal.
     */
    private long notOkToBackupTimestamp;

    private Manifest backupManifest; // AKA datafile on server.
    /**
     * Ensures only one MigrateManifestWork is enqueued per connection.
     */
    private boolean migrationEnqueued;
    /**
     * Copied from config at each backupStarted().
     */
    private boolean checksumIncomingBackupData;

    // ==========================================================================
    // Constructors
    // ==========================================================================

    BackupServer(BackupEntityContext context, boolean isUsingForBackup) {
        super(context, isUsingForBackup);
        capacityManager = new CapacityManager(this, super.getBackupManager().isHostedDestination());
    }

    // ==========================================================================
    // Public Methods
    // ==========================================================================

    /**
     * @see BackupEntity#initSyncHandler(BackupEntity)
     */
    @Override
    protected ServerSyncHandler initSyncHandler(BackupEntity backupEntity) {
        return new ServerSyncHandler(this);
    }

    /**
     * Registers the message receivers for client and sync messages on the session.
     */
    @Override
    void connect(Session session) {
        // The base connect runs first. Client messages and sync messages then each get their own
        // receiver on the session.
        super.connect(session);
        session.setMessageReceiver(new MessageReceiverProxy(new BackupServerMessageReceiver(this)),
            IBackupClientMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(getSyncHandler()), IBackupClientSyncMessage.class);
    }

    /**
     * Reset the BackupServer so the related BackupClient can reconnect.
     * 
     * @see com.renrilin.backup.BackupEntity#reset()
     */
    @Override
    protected void reset() {
        // For restores, the socket is being closed to cancel the restore.
        stopRemoteRestore(false);
        // but, make sure the backup is stopped
        backupStopped(null, BackupStopCode.DISCONNECT);
        // Cleared so the next connection can enqueue a migration again.
        migrationEnqueued = false;
        // backupStopped() closes the manifest only while backing up. This closes it in every case
        // before reconnecting.
        closeBackupManifest();
        super.reset();
    }

    @Override
    public void closeEntity() {
        // Restores stop before the related managers close, since a restore queue may use a related
        // manager.
        stopRemoteRestore(false);
        stopLocalRestore(false);
        closeRelatedSources();
        super.closeEntity();
    }

    /**
     * After successful auth, do tasks related to BackupServer.
     */
    @Override
    void authorize() {
        super.authorize();
    }

    @Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        super.setArchiveMaintenanceStats(stats);
        try {
            if (stats.isSendRemote() && isConnected()) {
                boolean direct = isDirect();
                // In a direct session a serialized copy is sent, so the message does not share the
                // instance that is updated afterwards. PruneFileHistoriesWork changes the same
                // stats object after publishing it.
                if (direct) {
                    stats = (ArchiveMaintenanceStats)Serializer.copy(stats);
                }
                sendMessage(new ArchiveMaintenanceMessage(stats));
            }
        } catch (MessagingClosed e) {
            log.trace(msg("Session closed sending maintaining message. " + stats));
        } catch (Throwable e) {
            log.debug(msg("Exception sending maintaining message! " + stats + ", " + e));
        }
    }

    /**
     * Turns using this source for backup on or off.
     * 
     * @return True if the backup status changed.
     */
    @Override
    public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
        if (changed) {
            if (!usingForBackup) {
                log.info(msg("No longer using for backup, stopping any current backup..."));
                // backupStopped() does nothing when no backup is running, so turning off backup
                // while idle only updates the last backup times with -1.
                backupStopped(null, BackupStopCode.NOT_USING, -1L, -1L);
            } else {
                // check for lockdowns etc.
                boolean isLockedDown = getBackupManager().isLockedDown(getRemoteId());
                // Lockdown and blocking both report LICENSE_LIMIT_REACHED. When neither applies,
                // no ready message is sent here.
                if (isLockedDown) {
                    log.debug(msg("setUsingForBackup(): Server is locked down."));
                    backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
                } else {
                    boolean isBlocked = getBackupManager().isBlocked(getRemoteId());
                    if (isBlocked) {
                        backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * For restores from some other source - this is the queue local to the target (to which files are being restored).
     * 
     * @return the RemoteRestoreQueue
     */
    public RemoteRestoreQueue getRemoteRestoreQueue() {
        return remoteRestoreQueue;
    }

    /** Convenience. If no longer restoring then returns null. */
    public RestoreJob getRestoreJob() {
        if (localRestoreQueue != null) {
            return localRestoreQueue.getRestoreJob();
        }
        return null;
    }

    @Override
    public boolean isInUse() {
        return super.isInUse() || isLocalRestoring();
    }

    /** TRUE if not backing up, restoring, or maintaining. */
    public boolean isOkToRemove() {
        if (!isInUse() && !isArchiveBeingMaintained()) {
            // Don't remove if a migration in queue
            BackupNotReadyCode code = getStats().getBackupNotReadyCode();
            if (code != null) {
                // A MANIFEST_MOVED code counts as a migration in progress, which blocks removal.
                boolean migrating = code.equals(BackupNotReadyCode.MANIFEST_MOVED);
                if (migrating) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** TRUE if a restore is in process. */
    public boolean isLocalRestoring() {
        return localRestoreQueue != null && localRestoreQueue.isQueueRunning();
    }

    /** TRUE if this BackupSource has a LocalRestoreQueue. */
    public boolean isRestoreJob() {
        // True while a queue object exists, even after it stops running, until stopLocalRestore()
        // clears it.
        return localRestoreQueue != null;
    }

    /** Convenience. If no longer restoring then returns null. */
    public RestoreStats getLocalRestoreStats() {
        if (localRestoreQueue != null) {
            return localRestoreQueue.getLocalRestoreStats();
        }
        return null;
    }

    public LocalRestoreQueue getLocalRestoreQueue() {
        return localRestoreQueue;
    }

    /**
     * <i>Overridden for specific actions are that are ready/non-ready specific.</i>
     * 
     * @see BackupEntity#checkManifestInitialization()
     * @see #backupReady(BackupNotReadyCode)
     * @see #backupNotReady(BackupNotReadyCode)
     */
    @Override
    public boolean checkManifestInitialization() {
        boolean initialized = super.checkManifestInitialization();
        if (initialized) {
            // If initialization is reached while NOT being ready we do the backupReady() status update
            // to force info to the remote side.
            if (!isBackupReady()) {
                // Keep MANIFEST_MIGRATION_NEEDED, otherwise use MANIFEST_NOT_INITIALIZED.
                BackupNotReadyCode code = getStats().getBackupNotReadyCode();
                // MANIFEST_MIGRATION_NEEDED is kept so the client keeps seeing that a migration is
                // pending. Every other code, or none, becomes MANIFEST_NOT_INITIALIZED.
                if (code == null || !BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED.equals(code)) {
                    code = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
                }
                // Goes through backupReady(), which checks the rules again and may still send
                // not-ready.
                backupReady(code);
            }
        } else {
            // There was a problem. Backup not ready...
            backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
            // On a failed initialization the manifest files are closed so none stay open on an
            // archive that can't be used.
            getManifestMgr().closeFiles();
        }
        return initialized;
    }

    /**
     * For BackupServers we do some extra housekeeping: check the manifest initialization, the out of space state,
     * the time since the last backup ready check, and enqueue any reduce job.
     * 
     * @see com.renrilin.backup.BackupEntity#performPeriodicCheck()
     */
    @Override
    public void performPeriodicCheck() {
        boolean usable = getManifestMgr().isUsable();
        // An unusable manifest manager skips the whole check, including
        // super.performPeriodicCheck().
        if (!usable) {
            return;
        }

        if (isUsingForBackup()) {
            BackupStats stats = getStats();

            boolean initialized = getManifestMgr().isInitializedWithoutConfirming();
            BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            boolean migrationNeeded = props != null && props.isMigrationNeeded();

            // If a migration is needed, don't check the manifest.
            if (!migrationNeeded) {
                BackupNotReadyCode code = stats.getBackupNotReadyCode();
                boolean notInitializedCode = code != null
                    && BackupNotReadyCode.MANIFEST_NOT_INITIALIZED.equals(code);
                // Check again if not initialized or if we already marked it as MANIFEST_NOT_INITIALIZED.
                if (!initialized || notInitializedCode) {
                    log.debug("Checking manifest initialization for source " + getSourceId());
                    checkManifestInitialization();
                }
            }

            // Check for out of space... (every 30 minutes)
            if (stats.isOutOfSpace()) {
                long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
                // 1800000 ms is 30 minutes. Clearing and then checking again sets the out-of-space
                // state again if space is still short.
                if (duration >= 1800000L) {
                    setOutOfSpace(null); // this will reset the stats and timeout
                    checkCapacity();
                }
            }
        }

        if (isConnected()) {
            long duration = System.currentTimeMillis() - getReadyCheckTime();
            // We set this to 24 hours since we can go idle with an active connection.
            boolean expired = (duration > READY_CHECK_SERVER_RCV_DELAY);
            if (expired) {
                // The client should have sent us a ready check by now.
                log.info(msg("Failed to receive backup ready check, disconnecting..." + "duration=" + duration));
                closeSession();
                ThreadUtils.delay(100L);
            }
        }

        // Non-priority here. backupStopped() and restoreStopped() enqueue with priority.
        enqueueReduceJob(false);

        // The base class check runs after the server checks.
        super.performPeriodicCheck();
    }

    /** Enqueue a maintenance job if the archive properties say it is reducing. */
    public void enqueueReduceJob(boolean priority) {
        if (isUsingForBackup()) {
            BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                boolean reducing = props.isReducing();
                if (reducing) {
                    boolean userRequested = props.isUserRequested();
                    // Only do required maintenance on BackupServerProperties
                    boolean required = (props instanceof BackupServerProperties)
                        && ((BackupServerProperties)props).isMaintenanceRequired();
                    getBackupManager().getMaintenanceManager().addMaintJob(
                        getSourceId(),
                        getTargetId(),
                        userRequested,
                        priority,
                        required,
                        null);
                }
            }
        }
    }

    /**
     * Compares the readiness reported by the client with the actual readiness here. On a mismatch the actual
     * readiness is sent via {@link #backupReady(boolean, BackupNotReadyCode)}.
     */
    public void checkBackupReadiness(BackupNotReadyCode notReadyCode) {
        boolean ready = (notReadyCode == null);
        // Special server code.
        BackupNotReadyCode actualNotReadyCode = BackupNotReadyRules.getBackupNotReadyCode(this);
        boolean actualReady = (actualNotReadyCode == null);
        boolean match;
        // Match rules: both ready, or both not ready with the same code. Example: client null with
        // actual BUSY is a mismatch, and backupReady(false, BUSY) is sent.
        if (ready && actualReady) {
            match = true;
        } else if (!ready && !actualReady && notReadyCode == actualNotReadyCode) {
            // Both not ready with the same code.
            match = true;
        } else {
            match = false;
        }
        // This tells us that the status was checked.
        setReadyCheckTime();
        if (log.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder(getIdPair());
            sb.append(" Backup readiness check ").append((match ? "OK" : "MISMATCH"));
            sb.append(", ready=").append(ready);
            if (!ready) {
                sb.append(", notReadyCode=").append(notReadyCode);
            }
            if (!match) {
                sb.append(", actualReady=").append(actualReady);
                sb.append(", actualNotReadyCode=").append(actualNotReadyCode);
            }
            log.info(match ? msgShort(sb.toString()) : msg(sb.toString()));
        }
        if (!match) {
            // Example: the client says BUSY but this side is ready.
            // BackupReadyMessage(NOT_AVAILABLE) is sent rather than a null code.
            if (actualNotReadyCode == null) {
                // Set a default code so we know it was checked.
                actualNotReadyCode = BackupNotReadyCode.NOT_AVAILABLE;
            }
            backupReady(actualReady, actualNotReadyCode);
        }
    }

    /**
     * Send the backup is ready message.<br>
     * <b>This method is private to reinforce usage through the other defined methods.</b>
     */
    private void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
        try {
            if (ready) {
                // A ready request is checked again against the rules. Any rule code turns it into
                // not-ready with that code.
                BackupNotReadyCode actual = BackupNotReadyRules.getBackupNotReadyCode(this);
                if (actual != null) {
                    ready = false;
                    notReadyCode = actual;
                }
            } else {
                // The child override applies only to a not-ready code passed in by the caller. A
                // code found by the rule check in the ready branch is never overridden.
                if (isChild() && notReadyCode != null) {
                    if (notReadyCode == BackupNotReadyCode.DISABLED || notReadyCode == BackupNotReadyCode.BUSY) {
                        // Only these codes can be overridden for child backups.
                        // All other codes force a non-ready state.
                        ready = true;
                    }
                }
            }
            log.info(msg("Informing of backup readiness - ready=" + ready + ", notReadyCode=" + notReadyCode));
            IBackupServerMessage msg;
            // On an overridden child, or in checkBackupReadiness() with NOT_AVAILABLE, the ready
            // message still carries a non-null code.
            if (ready) {
                super.backupReady(notReadyCode);
                // The manager or potentially other objects listen to events
                sendEvent(new BackupReadyEvent(this));
                msg = new BackupReadyMessage(notReadyCode);
            } else {
                super.backupNotReady(notReadyCode);
                // If a restore was in progress, kill it
                stopRemoteRestore(false);
                // The manager or potentially other objects listen to events
                sendEvent(new BackupNotReadyEvent(this, notReadyCode));
                msg = new BackupNotReadyMessage(notReadyCode);
            }
            // This can be called soon in the authorization process before we've been authorized
            if (isAuthorized()) {
                sendMessage(msg);
            } else {
                log.debug(msg("backupReady(): BackupServer not authorized, "
                    + "ready=" + ready + ", notReadyCode=" + notReadyCode));
            }
        } catch (MessagingClosed e) {
            log.debug(msg("Session closed sending backup (not)ready message. " + "ready=" + ready + ", notReadyCode="
                + notReadyCode));
        } catch (Throwable e) {
            logAndClose("Exception sending backup (not)ready message! " + "ready=" + ready + ", notReadyCode="
                + notReadyCode, e);
        }
    }

    /**
     * <i>Overridden for specific actions are that are ready/non-ready specific.</i>
     * 
     * @see BackupEntity#backupNotReady(BackupNotReadyCode)
     */
    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        // These two codes stop any maintenance job before the not-ready state is sent.
        if (notReadyCode == BackupNotReadyCode.MANIFEST_NOT_INITIALIZED
            || notReadyCode == BackupNotReadyCode.MANIFEST_MOVED) {
            interruptMaintaining();
        }
        backupReady(false, notReadyCode);
    }

    /**
     * <i>Overridden for specific actions are that are ready/non-ready specific.</i>
     * 
     * @see BackupEntity#backupReady(BackupNotReadyCode)
     */
    @Override
    public void backupReady(BackupNotReadyCode notReadyCode) {
        // A stopped backup manager turns every ready request into not-ready with the same code.
        // Example: with the manager not started, backupReady(MANIFEST_NOT_INITIALIZED) sends
        // BackupNotReadyMessage(MANIFEST_NOT_INITIALIZED).
        backupReady(getBackupManager().isStarted(), notReadyCode);
    }

    /**
     * Determine if the sync needs to happen then either request it or send out the backup ready message. <div
     * class="msg"> Send:
     * <ul>
     * <li>BackupNotReadyMessage</li>
     * <li>ValidateManifestResultMessage</li>
     * <li>BackupReadyMessage</li>
     * <li>OutOfSpaceMessage</li>
     * </ul>
     * </div>
     */
    public void validateManifest(MD5Value sourceTxLogChecksum, long sourceLastBlockNum,
                                 MD5Value sourcePropertiesChecksum, long sourcePathsLastModifiedSum,
                                 boolean selectedForBackup) {
        log.info(msg("SYNC:: Received validate manifest request..." + "sourceTxLogChecksum=" + sourceTxLogChecksum
            + ", sourceLastBlockNum=" + sourceLastBlockNum + ", sourcePropertiesChecksum="
            + sourcePropertiesChecksum + ", sourcePathsLastModifiedSum=" + sourcePathsLastModifiedSum
            + ", selectedForBackup=" + selectedForBackup));

        try {
            ServerManifestManager mgr = getManifestMgr();

            checkManifestInitialization();
            // Each early exit sends cancelValidating() so the client always gets a
            // ValidateManifestResultMessage, even when nothing was compared.
            if (!isBackupReady()) {
                log.info(msg("SYNC:: NOT READY after initialization check: Skipping validate manifest"));
                backupNotReady(getStats().getBackupNotReadyCode());
                cancelValidating();
                return;
            }

            // Make sure we aren't maintaining the archive...
            // Only pause if we are in steps 2 or 3 (Prune or Compact)...
            if (isArchiveBeingMaintained()) {
                // Reduce steps 2 and 3 (prune and compact) are never interrupted. The client is
                // told MANIFEST_MAINTENANCE instead. Other steps are interrupted so validation can
                // go on.
                BackupArchiveProperties.ReduceState reduceState = mgr.getProperties().getReduceState();
                if ((reduceState == BackupArchiveProperties.ReduceState.STEP_2_PRUNE_BLOCKS)
                    || (reduceState == BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES)) {
                    log.info(msg("SYNC:: REDUCE is on STEP_2 or STEP_3, backup not ready! " + "reduceState="
                        + reduceState));
                    backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
                    cancelValidating();
                    return;
                }
                boolean ok = interruptMaintaining();
                if (!ok) {
                    cancelValidating();
                    return;
                }
            }

            // Validate the file manifests against what the client says they have.
            long now = System.currentTimeMillis();
            boolean txValid = true, bmfValid = true, propsValid = true, pathsValid = true;

            Manifest manifest = mgr.openManifest();
            if (manifest == null) {
                log.info(msg("SYNC:: Failed to get open manifest: Skipping validate manifest!"));
                backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
                cancelValidating();
                return;
            }

            try {
                setValidating(true);

                long targetLastBlockNum = manifest.getBlockManifest().getLastBlockNum();
                MD5Value targetTxLogChecksum = manifest.getTxLog().getChecksum();
                MD5Value targetPropertiesChecksum = mgr.getServerProperties().getBackupSourceIdentityProperties()
                    .getChecksum();
                long targetPathsLastModifiedSum = mgr.getProperties().getBackupPathsLastModifiedSum();

                // A null source checksum throws here and ends in the outer catch, which logs and
                // closes with a manifest check.
                txValid = sourceTxLogChecksum.equals(targetTxLogChecksum);
                if (txValid) {
                    // The replace flag forces txValid to false even when the checksums match. The
                    // invalid branch below then reads the flag again and asks the client to
                    // replace the manifest.
                    boolean replaceManifest = mgr.getServerProperties().isReplaceManifest();
                    if (replaceManifest) {
                        log.info(msg("SYNC:: Replace manifest INDICATED."));
                        txValid = false;
                    }
                }
                bmfValid = (sourceLastBlockNum == targetLastBlockNum);
                propsValid = sourcePropertiesChecksum.equals(targetPropertiesChecksum);
                pathsValid = (sourcePathsLastModifiedSum == targetPathsLastModifiedSum);
                // Make sure the server has the backup paths and retention policy.
                if (pathsValid) {
                    boolean hasRemoteBackupPaths = mgr.hasSecurePathSets();
                    boolean hasRemoteRetentionPolicy = mgr.hasRemoteRetentionPolicy();
                    if (!hasRemoteBackupPaths || !hasRemoteRetentionPolicy) {
                        log.info(msg("SYNC:: Missing remote paths or policy..." + "hasRemoteBackupPaths="
                            + hasRemoteBackupPaths + ", hasRemoteRetentionPolicy=" + hasRemoteRetentionPolicy));
                        pathsValid = false;
                    }
                }
                log.info(msg("SYNC:: Validating file manifest result..." + "txValid=" + txValid + ", bmfValid="
                    + bmfValid + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid
                    + ", targetLastBlockNum=" + targetLastBlockNum));

                boolean replace = false;
                if (txValid && bmfValid && propsValid && pathsValid) {
                    // Cleared before manifestValidated() so the checks below see a finished
                    // validation.
                    setValidating(false);
                    manifest.manifestValidated(now);
                    // Close the sync handler if it is around.
                    closeSyncHandler();
                    // Set the block state appropriately.
                    BackupArchiveProperties props = mgr.getProperties();
                    if (props.isReducing()) {
                        byte keepBlockState = props.getKeepBlockState();
                        setKeepBlockState(keepBlockState, "validateManifest(): reducing");
                        log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
                    } else {
                        // With no reduce in progress, the keep-block state is reset to 0 for the
                        // coming backup. saveBackupFile() passes it to the manifest.
                        setKeepBlockState((byte) 0, "validateManifest(): not reducing");
                    }
                } else {
                    log.info(msg("SYNC:: Manifest invalid, init sync "
                        + (!txValid ? "; sourceTxLogChecksum=" + sourceTxLogChecksum + ", targetTxLogChecksum="
                            + targetTxLogChecksum : "")
                        + (!bmfValid ? "; sourceLastBlockNum=" + sourceLastBlockNum + ", targetLastBlockNum="
                            + targetLastBlockNum : "")
                        + (!propsValid ? "; sourcePropertiesChecksum=" + sourcePropertiesChecksum
                            + ", targetPropertiesChecksum=" + targetPropertiesChecksum : "")
                        + (!pathsValid ? "; sourcePathsLastModifiedSum=" + sourcePathsLastModifiedSum
                            + ", targetPathsLastModifiedSum=" + targetPathsLastModifiedSum : "")));
                    // validating stays true on this path. This skips the capacity check below and
                    // keeps the manifest files open in the finally block while the sync runs.
                    getSyncHandler().open(now, txValid, bmfValid, propsValid, pathsValid);
                    if (!txValid) {
                        // An empty transaction log (0 records) always asks the client to replace
                        // the manifest. Otherwise only the server's replace flag does. replace is
                        // never set while the transaction log is valid.
                        if (manifest.getTxLog().getNumRecords() == 0L) {
                            log.warn(msg("SYNC:: Empty local manifest! Telling remote source to replace manifest!"));
                            replace = true;
                        } else {
                            boolean replaceManifest = mgr.getServerProperties().isReplaceManifest();
                            if (replaceManifest) {
                                log.info(msg("SYNC:: Replace manifest INDICATED. "
                                    + "Telling remote source to replace manifest!"));
                                replace = true;
                            }
                        }
                    }
                }

                sendMessage(new ValidateManifestResultMessage(txValid, bmfValid, propsValid, pathsValid,
                    targetLastBlockNum, now, replace));

                sendBackupStatsToRemote();

                // Check for out of space so the user knows FAST and can fix the problem ASAP.
                if (!isValidating()) {
                    OutOfSpaceStats oos = capacityManager.checkCapacity(true);
                    if (oos != null) {
                        log.info(msg("SYNC:: OUT OF SPACE"));
                        setOutOfSpace(oos);
                    }
                }
            } catch (FileLockException e) {
                String msg = msg("SYNC:: FileLockException during validateManifest, sending backup NOT ready! " + e);
                log.warn(msg, new DebugException(msg, e));
                backupNotReady(BackupNotReadyCode.EXCEPTION);
                cancelValidating();
            } finally {
                mgr.closeManifest(manifest);
                // A manifest opened only to validate (not selected for backup, no sync pending)
                // has its files closed if nothing else uses them.
                if (!isValidating() && !selectedForBackup) {
                    // We opened this manifest on a validate only
                    mgr.closeFilesIfUnused();
                }
            }
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("SYNC:: Exception validating manifest!", e);
        }
    }

    /**
     * Every aborted validation uses this message. A send failure reaches the outer catch of
     * validateManifest() and closes the session.
     */
    private void cancelValidating() throws MessageException {
        sendMessage(new ValidateManifestResultMessage(true));
    }

    /**
     * Attempt to interrupt the maintaining job with which this BackupServer is associated.
     * 
     * @return True if done and false otherwise. There was a problem. Note that we only fail if isArchiveBeingMaintained
     * is still TRUE.
     */
    public boolean interruptMaintaining() {
        boolean ok = true;
        if (isArchiveBeingMaintained()) {
            log.info(msg("Maintaining, interrupting..."));
            getBackupManager().getMaintenanceManager().interruptMaintJob(getSourceId(), getTargetId());
            log.info(msg("Maintaining, interrupted"));
            // If the maintenance stats state didn't change there was a problem.
            if (isArchiveBeingMaintained()) {
                DebugException d = new DebugException(msg(
                    "SYNC:: Still marked as maintaining after interrupt, setting to false!"));
                logAndClose(d.getMessage(), d);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Clean up and recover from a problem with the manifest.
     */
    @Override
    public void clearManifest() {
        try {
            log.warn(msg("CLEARING MANIFEST!!!"));
            boolean ok = getManifestMgr().clear();
            // Inform success or failure back to the client.
            sendMessage(new ClearManifestResultMessage(ok));
        } catch (MessageException e) {
            log.info(msg("Client disconnected when clearing manifest"));
        } catch (Throwable e) {
            logAndClose("Exception clearing manifest!", e);
        }
        // The cleared event fires whether or not clearing or sending succeeded.
        sendEvent(new BackupClearedEvent(this));
    }

    /**
     * The client's data key has changed. Compares the client's key checksum with ours and deletes the archive if they
     * don't match.
     */
    public void dataKeyChanged(MD5Value clientKeyChecksum) {
        try {
            BackupServerProperties props = getManifestMgr().getServerProperties();
            MD5Value serverKeyChecksum = props.getDataKeyChecksum();
            // Without a server checksum nothing is compared or deleted, and no event is sent.
            if (serverKeyChecksum != null) {
                boolean match = clientKeyChecksum.equals(serverKeyChecksum);
                if (match) {
                    log.info(msg("dataKeyChanged: data key checksums *MATCH*. " + "clientKeyChecksum="
                        + clientKeyChecksum + ", serverKeyChecksum=" + serverKeyChecksum));
                } else {
                    // NUKE THE MANIFEST.
                    log.info(msg("dataKeyChanged: data key checksums *DON'T MATCH*. " + "Deleting archive! "
                        + "clientKeyChecksum=" + clientKeyChecksum + ", serverKeyChecksum=" + serverKeyChecksum));
                    // A mismatch deletes the whole archive. The event below still reports the
                    // manifest path.
                    getManifestMgr().delete();
                }
                sendEvent(new DataKeyChangedEvent(this, match, getManifestMgr().getManifestPath()));
            } else {
                log.info(msg("dataKeyChanged: Missing *server* data key checksum. "
                    + "clientKeyChecksum=" + clientKeyChecksum));
            }
        } catch (IOException e) {
            log.warn(msg("IOException confirming data key change - " + "clientKeyChecksum=" + clientKeyChecksum));
        } catch (Throwable e) {
            logAndClose("Exception sending a data key changed - " + "clientKeyChecksum=" + clientKeyChecksum, e);
        }
    }

    /**
     * Maintain archive at the direction of the client by enqueueing a user requested maintenance job.
     */
    public void maintainArchive(boolean required) {
        try {
            // Requests are ignored when this source is not used for backup.
            if (isUsingForBackup()) {
                if (required) {
                    log.info(msg("REQUIRED MAINTENANCE REQUESTED"));
                }
                getBackupManager().getMaintenanceManager().addUserRequestedMaintJob(getSourceId(), getTargetId(),
                    required);
            } else {
                log.info(msg("Archive maintenance requested but NOT USING!"));
            }
        } catch (Throwable e) {
            logAndClose("Exception maintaining archive!", e);
        }
    }

    // ------------------------------------------------------------------------
    //
    // Backup action measurement methods
    //
    // ------------------------------------------------------------------------

    /** Opens the backup manifest, resets the run stats and checks the capacity. */
    @Override
    public void backupStarted(Long backupSetId) {
        try {
            super.backupStarted(backupSetId);
            // The manifest is opened once here and left open across the backup run until
            // backupStopped() is called.
            backupManifest = getManifestMgr().openManifest();
            // Cleared so a not-ok period from an earlier run does not count toward closing this
            // one.
            resetNotOkToBackupTimestamp();
            BackupStats stats = getStats();
            stats.resetBackupRunStats();
            capacityManager.checkCapacity(false);
            sendBackupStatsToRemote();
            // Read once per run. A config change takes effect at the next backupStarted().
            checksumIncomingBackupData = getBackupManager().getConfig().checksumIncomingBackupData.getValue()
                .booleanValue();
            if (checksumIncomingBackupData) {
                log.info(msgShort("Checksum incoming backup data is TRUE"));
            }
        } catch (Throwable e) {
            // Any failure while starting closes the session after a manifest check.
            logAndCloseWithManifestCheck("Exception starting backup!", e);
        }
    }

    /**
     * Overridden to send the remaining number of files and bytes to back up.
     * 
     * @see BackupEntity#getBackupStartedEvent(BackupStats, Long)
     */
    @Override
    protected BackupStartedEvent getBackupStartedEvent(BackupServerStats stats, Long backupSetId) {
        int numFilesTodo = stats.getNumRemainingFilesToBackup();
        long numBytesTodo = stats.getNumRemainingSourceBytes();
        return new BackupStartedEvent(this, numFilesTodo, numBytesTodo);
    }

    /**
     * Overridden method to capture a provided lastBackupTimestamp/lastCompletedBackupTimestamp.
     */
    public void backupStopped(Long backupSetId, BackupStopCode stopReasonCode, long lastBackupTimestamp,
        long lastCompletedBackupTimestamp) {
        // The last backup times are updated before the guard in backupStopped(), so they change
        // even when no backup is running.
        updateLastBackupTimes(lastBackupTimestamp, lastCompletedBackupTimestamp);
        backupStopped(backupSetId, stopReasonCode);
    }

    /**
     * Stops the session stopwatch, informs listeners and the remote side, and closes the backup manifest.
     */
    @Override
    public void backupStopped(Long backupSetId, BackupStopCode stopReasonCode) {
        // Be robust to multiple calls.
        if (isBackingUp()) {
            BackupServerStats stats = getStats();
            stats.getSessionStopwatch().stop();
            stats.setEstimatedFreeSpace(-1L);
            super.backupStopped(backupSetId, stopReasonCode);
            sendEvent(new BackupStoppedEvent(this, stopReasonCode));
            sendBackupStatsToRemote();
            // Enqueued with priority while the backup manifest is still open.
            // closeBackupManifest() follows.
            enqueueReduceJob(true);
            closeBackupManifest();
            cleanupAfterBackup();
        }
    }

    /**
     * The file manifest is committed before close so entries saved during the run are kept.
     * backupManifest is always null afterwards.
     */
    private void closeBackupManifest() {
        if (backupManifest != null) {
            FileManifest fmf = backupManifest.getFileManifest();
            if (fmf != null) {
                fmf.commit();
            }
        }
        getManifestMgr().closeManifest(backupManifest);
        backupManifest = null;
    }

    @Override
    public void restoreStopped(RestoreJob job) {
        super.restoreStopped(job);
        enqueueReduceJob(true);
    }

    /**
     * Sets the out of space stats for the server and sends a OutOfSpaceMessage.
     * 
     * @param outOfSpaceStats the stats to set.
     * @return True if the out of space stats changed as a result of setting.
     * @see BackupEntity#setOutOfSpace(OutOfSpaceStats)
     */
    @Override
    public boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
        boolean changed = super.setOutOfSpace(outOfSpaceStats);
        // A non-null state is always sent, even when unchanged. A clear (null) is sent only when
        // it changed something. Nothing is sent while disconnected.
        if (changed || (outOfSpaceStats != null)) {
            try {
                if (isConnected()) {
                    sendMessage(new OutOfSpaceMessage(outOfSpaceStats));
                }
            } catch (Throwable e) {
                logAndClose("Exception sending out of space msg!", e);
            }
        }
        return changed;
    }

    /** Send the stats to the remote source. */
    public void sendBackupStatsToRemote() {
        try {
            // Send failures are only traced. Stats are best effort and never close the session.
            sendMessage(new BackupServerStatsMessage(getStats()));
        } catch (Throwable e) {
            log.trace(msg("Problem sending remote stats..." + "e=" + e));
        }
    }

    /**
     * Sets some stats from the client.
     * @param usageStats the stats.
     */
    public void setBackupUsageStats(BackupUsageStats usageStats) {
        // Only set the stats here if they are for this BackupServer (same sourceGuid and targetGuid).
        if (getSourceId() == usageStats.getSourceGuid() && getTargetId() == usageStats.getTargetGuid()) {
            BackupServerStats stats = getStats();
            stats.setBackupSystemStarted(usageStats.isBackupSystemStarted());
            boolean scanning = usageStats.isScanning();
            boolean scanningChanged = (stats.isScanning() != scanning);
            stats.setScanning(scanning);
            stats.setNumFilesScanned(usageStats.getNumFilesScanned());
            stats.setNumBytesScanned(usageStats.getNumBytesScanned());
            stats.setNumRemainingFilesToBackup(usageStats.getNumRemainingFilesToBackup());
            stats.setNumRemainingSourceBytes(usageStats.getNumRemainingSourceBytes());
            stats.setSessionSourceBytesCompleted(usageStats.getSessionSourceBytesCompleted());
            stats.setSessionCompletedRateInBytesPerSec(usageStats.getSessionCompletedRate());
            // Set the stats on the property object so we can maintain the info even if the
            // manifest isn't initialized.
            BackupServerProperties p = getManifestMgr().getPropertiesWithoutInitializing();
            if (p != null) {
                p.setNumFilesScanned(usageStats.getNumFilesScanned());
                p.setNumBytesScanned(usageStats.getNumBytesScanned());
                p.setNumRemainingFiles(usageStats.getNumRemainingFilesToBackup());
                p.setNumRemainingBytes(usageStats.getNumRemainingSourceBytes());
                p.setLastBackupTimestamp(usageStats.getLastBackupTimestamp());
                p.setLastCompletedBackupTimestamp(usageStats.getLastCompletedBackupTimestamp());
                p.storePeriodically();
            }

            // Output a little more stats to the log...
            if (scanningChanged) {
                log.info(stats.toProgressString());
            }
        } else {
            log.info("Reporting other usage stats. " + usageStats);
        }
        sendEvent(new BackupUsageStatsEvent(this, usageStats));
    }

    /**
     * Save one block of backup data for a file. <div class="msg">
     * Send:
     * <ul>
     * <li>BackupNotReadyMessage</li>
     * <li>OutOfSpaceMessage</li>
     * </ul>
     * </div>
     */
    public void saveBackupData(BackupData backupData) {
        try {
            long start = System.currentTimeMillis();
            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping save backup data - backupData=" + backupData));
                return;
            }
            // Check for potential data corruption
            if (checksumIncomingBackupData) {
                ByteBuffer buf = backupData.getDataBuffer();
                byte[] confirm = MD5.generateChecksum(buf);
                if (!ByteArray.equals(confirm, backupData.getBackupChecksum().array())) {
                    // We've got a problem.
                    boolean dumpBlock = SystemProperties.getOptionalBoolean("c42.dumpFailedIncomingBlock", false);
                    if (dumpBlock) {
                        BlockDebugging.dumpBlockForDebugging(getManifestMgr(), backupData, ", confirmChecksum="
                            + confirm + ", s=" + getSessionId());
                    }
                    int bufLen = buf.remaining();
                    throw new DebugException("saveBackupData: backup checksum FAILED! " + "calculatedChecksum="
                        + new MD5Value(confirm) + ", backupData=" + backupData + ", bufLen=" + bufLen + ", lenMatch="
                        + (bufLen == backupData.getBackupLength()) + ", s=" + getSessionId());
                }
            }
            backupManifest.saveBackupData(backupData);
            gatherRate();
            BackupServerStats stats = getStats();
            // Source bytes count toward the received total. The stored backup length is used for
            // the receive rate.
            stats.adjustNumSourceBytesReceived(backupData.getSourceLength());
            stats.getReceiveDuration().addTimeAndBytes(System.currentTimeMillis() - start, backupData.getBackupLength());
        } catch (DataFileTooLargeException e) {
            long dataSize = getManifestMgr().initStats().getDataSize();
            String msg = msg("Data file TOO LARGE during saveBackupData! " + "Indicating OUT OF SPACE! - dataSize="
                + dataSize + ", backupData=" + backupData + ", " + e);
            log.warn(msg, new DebugException(msg, e));
            OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.DATA_FILE_TOO_LARGE);
            setOutOfSpace(oos);
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file closed during saveBackupData! " + "- backupData=" + backupData + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception saving backup data!", e);
        }
    }

    /**
     * Sets the timestamp to 0.
     * 
     * @see #isOkToBackup()
     */
    private void resetNotOkToBackupTimestamp() {
        notOkToBackupTimestamp = 0L;
    }

    /**
     * Checks the capacity manager and the backupManifest.
     * 
     * @return TRUE if ok to backup, and FALSE if no space, no manifest, backup not started, etc.
     * @see #resetNotOkToBackupTimestamp()
     * @see #notOkToBackup()
     */
    private boolean isOkToBackup() {
        boolean ok = true;
        if (!isBackingUp()) {
            ok = false;
        } else if (!capacityManager.hasSpace()) {
            log.debug(msg("OUT OF SPACE!"));
            ok = false;
        } else if (backupManifest == null) {
            log.debug(msg("NULL BACKUP MANIFEST! " + backupManifest));
            ok = false;
        }
        // Every refusal moves the not-ok timer forward, including the quiet case where no backup
        // is running.
        if (!ok) {
            // check to see if we've maxed out the not ok to backup duration
            notOkToBackup();
        }
        return ok;
    }

    /**
     * Update a timestamp and if too long exceptionally log and close the session.
     */
    private void notOkToBackup() {
        long now = System.currentTimeMillis();
        // The timer starts at the first not-ok call and is cleared only here after closing, or by
        // backupStarted(). A successful call in between does not clear it, so failures add up
        // across one run. Example: a failure at t=0 ms, successes, then another failure at t=11000
        // ms closes the session.
        if (notOkToBackupTimestamp == 0L) {
            notOkToBackupTimestamp = now;
        } else if ((now - notOkToBackupTimestamp) > NOT_OK_DURATION) {
            String msg = "Not OK to backup duration exceeded. " + "duration(ms)=" + (now - notOkToBackupTimestamp)
                + " - CLOSING SESSION!";
            logAndClose(msg, new DebugException(msg));
            // reset
            resetNotOkToBackupTimestamp();
        }
    }

    /**
     * Save the completed backup file in the manifest.
     * 
     * @param fileVersion the version of the file that was backed up.
     * @param versionData the data of the version.
     */
    public void saveBackupFile(SecureFileVersion fileVersion, VersionData versionData) {
        if (finer()) {
            logEnter("saveBackupFile", "fileVersion=" + fileVersion + ", versionData=" + versionData);
        }
        try {
            long start = System.currentTimeMillis();
            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping save backup file - fileVersion=" + fileVersion));
                return;
            }
            // Uses the keep-block state set by validateManifest() for this session.
            backupManifest.saveBackupFile(fileVersion, versionData, getKeepBlockState());
            if (finer()) {
                log.trace(getSourceId() + " Saved: " + fileVersion.getFileId() + "(" + versionData.getSourceLength()
                    + " bytes)");
            }
            gatherRate();
            BackupServerStats stats = getStats();
            // Only a saved file lowers the remaining-files count. Deletes and removes leave it as
            // is.
            stats.adjustNumRemainingFilesToBackup(-1);
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file(s) closed during saveBackupFile! - " + "fileVersion=" + fileVersion + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception saving a completed backup file! - fileVersion=" + fileVersion, e);
        }
    }

    /**
     * Delete the backup file.
     * 
     * @see #saveBackupFile(SecureFileVersion, VersionData)
     */
    public void deleteBackupFile(SecureFileVersion fileVersion) {
        if (finer()) {
            logEnter("deleteBackupFile", "fileVersion=" + fileVersion);
        }
        try {
            long start = System.currentTimeMillis();
            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping delete backup file - fileVersion=" + fileVersion));
                return;
            }
            backupManifest.deleteBackupFile(fileVersion);
            gatherRate();
            BackupServerStats stats = getStats();
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file(s) closed during deleteBackupFile! - " + "fileVersion=" + fileVersion + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception deleting a backup file - fileVersion=" + fileVersion, e);
        }
    }

    /**
     * Remove the file from the manifest at the request of the backup source.
     * 
     * @see #saveBackupFile(SecureFileVersion, VersionData)
     */
    public void removeBackupFile(FileId fileId, long timestamp) {
        if (finer()) {
            logEnter("removeBackupFile", "fileId=" + fileId);
        }
        try {
            long start = System.currentTimeMillis();
            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping remove backup file - fileId=" + fileId));
                return;
            }
            backupManifest.removeBackupFile(fileId, timestamp, true);
            gatherRate();
            BackupServerStats stats = getStats();
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file(s) closed during removeBackupFile! - fileId=" + fileId + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception during removeBackupFile - fileId=" + fileId, e);
        }
    }

    // ------------------------------------------------------------------------
    //
    // Restore action methods
    //
    // ------------------------------------------------------------------------

    /**
     * Start a local restore.
     */
    public void startLocalRestore(RestoreJob job) {
        job.setSessionTimestamp(System.currentTimeMillis());
        log.info(msg("Starting a local restore. " + job));
        try {
            // Stop the current local queue if one exists.
            stopLocalRestore(false);
            // The source id may name this source or a related one. The manager comes back
            // initialized, or null.
            ManifestManager manager = getManifestManager(job.getSourceId());
            if (manager != null) {
                boolean ok = interruptMaintaining();
                // A failed interrupt is only logged, and the restore still starts.
                if (!ok) {
                    // If we can't interrupt then the manifest is being maintained.
                    log.warn(msg("Local Restore: Failed to interrupt maintaining job!"));
                }
                localRestoreQueue = new LocalRestoreQueue(this, manager, job);
                localRestoreQueue.start();
            } else {
                log.warn("Local Restore: No ManifestManager found! " + job);

            }
        } catch (Throwable e) {
            log.error(msg("Exception starting local restore! - e=" + e), e);
        }
    }

    /**
     * Stop a local restore.
     * 
     * @param cancelled TRUE means cancelled, and FALSE means done.
     */
    public void stopLocalRestore(boolean cancelled) {
        stopLocalRestore(cancelled, RESTORE_QUEUE_STOP_DELAY);
    }

    /**
     * Stop a local restore.
     * 
     * @param cancelled TRUE means cancelled, and FALSE means done.
     * @param waitTime how long to wait for each thread in the restore process
     */
    public void stopLocalRestore(boolean cancelled, long waitTime) {
        if (localRestoreQueue != null) {
            log.info(msg("Stopping a local restore. waitTime=" + waitTime));
            localRestoreQueue.stop(cancelled, waitTime);
            localRestoreQueue = null;
        }
    }

    /**
     * <h2>Remote Restore</h2> Start a remote restore.
     */
    public void startRemoteRestore(SecureRestoreJob job) {
        try {
            // Check that source is authorized for the restore
            boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(job.getSourceId());
            if (!hostedPerm) {
                // Not authorized. Don't restore anything.
                log.warn(msg("HOSTED permission missing when starting restore - " + job));
                // This is the message that tells the source not to restore.
                sendMessage(new RestoreNotReadyMessage());
                return;
            }
            log.info(msg("Starting a remote restore. " + job));
            job.setLocalRestore(false);
            // Stop the current remote queue if one exists.
            stopRemoteRestore(false);
            ManifestManager manager = getManifestManagerForRestore(job);
            if (manager != null) {
                boolean ok = interruptMaintaining();
                if (!ok) {
                    log.warn(msg("Remote Restore: Failed to interrupt maintaining job!"));
                }
                // Set before the queue starts.
                getBackupManager().setCurrentBackupEntitySiteLocal(isSiteLocal(), "Outbound restore for " + this);
                remoteRestoreQueue = new RemoteRestoreQueue(this, manager, job);
                remoteRestoreQueue.start();
            } else {
                log.warn(msg("Remote Restore: No ManifestManager found! " + "Remote restore NOT READY! " + job));
                // The client is told not ready whenever no manager can be found, including a push
                // restore that fails validation.
                sendMessage(new RestoreNotReadyMessage());
            }
        } catch (Throwable e) {
            log.error(msg("Exception starting remote restore! - e=" + e), e);
        }
    }

    /** Get the manifest manager which this entity should use for a restore. */
    private ServerManifestManager getManifestManagerForRestore(RestoreJob job) {
        ServerManifestManager manager;
        PushRestorePacket pushRestorePacket = job.getPushRestorePacket();
        if (pushRestorePacket == null) {
            manager = getManifestManager(job.getSourceId());
        } else {
            // Validate the push restore job, and if it checks out, use the manager of the other identity.
            IBackupIdentity otherIdentity = getBackupManager().validatePushRestoreJob(job);
            if (otherIdentity != null) {
                closePushRestoreRelatedSource();
                pushRestoreRelatedSource = new RelatedSource(otherIdentity);
                // May be null when the other identity has no manifest path. Unlike
                // getManifestManager(), no initialize() is called here.
                manager = pushRestoreRelatedSource.getManager();
            } else {
                manager = null;
            }
        }
        return manager;
    }

    /**
     * Stop a remote restore.
     * 
     * @param cancelled TRUE means cancelled, and FALSE means done.
     */
    public void stopRemoteRestore(boolean cancelled) {
        stopRemoteRestore(cancelled, RESTORE_QUEUE_STOP_DELAY);
    }

    /**
     * Stop a remote restore.
     * 
     * @param cancelled TRUE means cancelled, and FALSE means done.
     * @param waitTime how long to wait for each thread in the restore process
     */
    public void stopRemoteRestore(boolean cancelled, long waitTime) {
        // The field is read once, so the null check and stop() act on the same queue even if the
        // field is changed meanwhile.
        RemoteRestoreQueue rrq = remoteRestoreQueue;
        if (rrq != null) {
            log.info(msg("Stopping a remote restore. waitTime=" + waitTime));
            rrq.stop(cancelled, waitTime);
            remoteRestoreQueue = null;
        }
    }

    public void remoteRestoreFileHardlinked(FileId fileId) {
        RemoteRestoreQueue rrq = remoteRestoreQueue;
        if (rrq != null) {
            rrq.remoteRestoreFileHardlinked(fileId);
        }
    }

    /**
     * Passes through to the capacity manager.
     * @param allotted how much space
     * @param allRelated true to set allotted for all BackupServers
     */
    public void setAllottedCapacity(long allotted, boolean allRelated) {
        capacityManager.setAllottedCapacity(allotted, allRelated);
    }

    /** Direct pass through to the capacity manager. */
    public void checkCapacity() {
        capacityManager.checkCapacity();
    }

    /** Direct pass through to the capacity manager. */
    public long getEstimatedFreeSpace() {
        return capacityManager.getEstimatedFreeSpace();
    }

    // Changes the manifest path only if it differs from the current one.
    public void updateManifestPath(String manifestPath) throws IOException {
        String oldManifestPath = getManifestMgr().getManifestPath();
        // java.io.File equality compares the path strings, not canonical paths. Example: "a/b" and
        // "a/./b" differ, so the path is set again.
        if (!(new File(oldManifestPath).equals(new File(manifestPath)))) {
            setManifestPath(manifestPath);
        } else {
            log.trace("Manifest path is the same...no change necessary. - this=" + this);
        }
    }

    /**
     * First set this source to "not ready", set the new path on the manager, re-initialize it if using for backup,
     * reset the out of space state and then get "ready" again. The ready/not ready updates are skipped when the old
     * path was "NULL_MANIFEST_PATH" and a new path is given.
     * 
     * @throws IOException
     * @see #getManifestMgr()
     */
    public void setManifestPath(String manifestPath) throws IOException {
        ManifestManager mm = getManifestMgr();
        String oldManifestPath = mm.getManifestPath();
        log.info("Changing the manifest path. " + "manifestPath=" + manifestPath + ", oldManifestPath="
            + oldManifestPath + ", this=" + this);
        // Moving from the "NULL_MANIFEST_PATH" marker to a real path skips the not-ready and ready
        // updates. Every other change goes through both.
        boolean skip = "NULL_MANIFEST_PATH".equals(oldManifestPath) && LangUtils.hasValue(manifestPath);
        if (!skip) {
            // The "not ready" changes the stats as well (so the UI can get that info).
            backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
        }
        // This sets the new manifestPath and performs other housekeeping on the manager...
        mm.setNewManifestPath(manifestPath);
        if (isUsingForBackup()) {
            // if this source is using for backup, move through initialization steps
            log.debug(msg("New manifest path; re-initializing."));
            // The new path is initialized only when this source is used for backup.
            mm.initialize();
        }
        // Out-of-space state belongs to the old path, so it is cleared for the new one.
        setOutOfSpace(null);
        if (!skip) {
            // backupReady() checks the rules again, so the result may still be not ready.
            backupReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
        }
    }

    // REMOTE ADMIN METHODS

    /** Enqueues a job that prunes the file histories. */
    public boolean pruneFileHistories() {
        if (isUsingForBackup()) {
            // Returns true once enqueued. The work itself skips pruning when a reduce is running.
            getBackupManager().enqueueBackupWork(new PruneFileHistoriesWork(this));
            return true;
        }
        return false;
    }

    /**
     * Gets the SecureDataKey from the server properties.
     * @return SecureDataKey
     */
    public SecureDataKey getSecureDataKey() {
        try {
            BackupServerProperties props = getManifestMgr().getServerProperties();
            SecureDataKey key = props.getSecureDataKey();
            if (key != null) {
                return key;
            }
            log.info(msg("No secureDataKey!"));
        } catch (Throwable e) {
            String msg = msg("Exception getting secure data key! " + e);
            log.warn(msg, new DebugException(msg, e));
        }
        // Null means no key or any failure reading it. Failures are logged, never thrown.
        return null;
    }

    // VIEW MANIFEST METHODS

    private ServerManifestManager getManifestManager(long sourceId) {
        ServerManifestManager mgr = null;
        // This source uses its own manager. Any other id must already be registered through
        // addRelatedSource().
        if (getSourceId() == sourceId) {
            mgr = super.getManifestMgr();
        } else {
            mgr = getRelatedManifestManager(sourceId);
        }
        if (mgr != null) {
            // A manager that fails to initialize is treated like a missing one.
            if (!mgr.initialize()) {
                log.warn(msg("ManifestManager is NOT initialized for sourceId=" + sourceId));
                return null;
            }
        }
        return mgr;
    }

    /**
     * Add the related sources to the local collection.
     * @param sources the related sources.
     * @see #addRelatedSource(IBackupIdentity)
     */
    public void addRelatedSources(Collection<IBackupIdentity> sources) throws IOException {
        for (IBackupIdentity source : sources) {
            addRelatedSource(source);
        }
    }

    /**
     * Create a RelatedSource on this BackupServer, keyed by the source's guid and this target.
     * @param source the source to which this BackupServer is related
     */
    public void addRelatedSource(IBackupIdentity source) throws IOException {
        // Relate to this target, NOT ourself!
        String key = BackupId.getIdPair(source.getGuid(), getTargetId());
        synchronized (relatedSources) {
            if (finer()) {
                log.trace(msg("Adding a related source=" + source));
            }
            relatedSources.put(key, new RelatedSource(source));
        }
    }

    /**
     * Get an already created related archive manager. The related source has the same sourceId and our targetGuid. If no
     * such manager then return null.
     */
    private ServerManifestManager getRelatedManifestManager(long sourceId) {
        // Relate to this target, NOT ourself!
        String key = BackupId.getIdPair(sourceId, getTargetId());
        // A related key must never be this server's own pair. Callers handle their own source
        // before reaching here. Checked only when assertions are on.
        assert (!getIdPair().equals(key));
        ServerManifestManager manager;
        synchronized (relatedSources) {
            RelatedSource entry = relatedSources.get(key);
            // getManager() creates the manager lazily, under the map lock.
            manager = ((entry != null) ? entry.getManager() : null);
        }
        return manager;
    }

    private void closeRelatedSources() {
        // Closing walks a copy, so the map lock is not held while managers release.
        Collection<RelatedSource> copy = getRelatedSources();
        for (RelatedSource related : copy) {
            related.closeManager();
        }
        // The push-restore source is not in the map and is closed separately.
        closePushRestoreRelatedSource();
    }

    private void closePushRestoreRelatedSource() {
        RelatedSource rs = pushRestoreRelatedSource;
        if (rs != null) {
            rs.closeManager();
        }
    }

    /** Returns a copy of the related sources. */
    public Collection<RelatedSource> getRelatedSources() {
        Collection<RelatedSource> list;
        synchronized (relatedSources) {
            // A copy is returned so callers can iterate without holding the lock.
            list = new ArrayList<RelatedSource>(relatedSources.values());
        }
        return list;
    }

    /**
     * Gets a sum of the size of all related manifests.
     */
    public long getSizeOfAllRelatedManifests() throws IOException {
        // Calling getManager() creates a manager for every related source that lacks one. A source
        // with no manifest path adds 0.
        long total = getManifestMgr().getManifestSize();
        Collection<RelatedSource> copy = getRelatedSources();
        for (RelatedSource related : copy) {
            ManifestManager relatedMgr = related.getManager();
            if (relatedMgr != null) {
                total += relatedMgr.getManifestSize();
            }
        }
        return total;
    }

    /** Gets the first level file versions for a BackupQueryData.getFileId() & timestamp. */
    public SecureFileVersionSet getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException {
        return getChildrenFileVersions(backupQueryData, null);
    }

    /**
     * @param batch if not null then limits this method call to number of records (if backupQueryData.getBatchSize() is
     * > 0).<br/>
     * If used, subsequent calls will return next batch using the object until the set size delivered is < batchSize,
     * then the client should discard the object and start anew for a different directory.
     */
    public SecureFileVersionSet getChildrenFileVersions(BackupQueryData backupQueryData, FileVersionSetBatch batch)
        throws IOException {
        if (finer()) {
            logEnter("getChildrenFileVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {

                    // Check that source is authorized for the restore
                    if (FileId.ROOT_ID.equals(backupQueryData.getFileId())) {
                        boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(
                            backupQueryData.getSourceId());
                        if (!hostedPerm) {
                            // Not authorized. Don't return anything.
                            log.info(msg("HOSTED permission missing when viewing restore tree - " + backupQueryData));
                            backupQueryData.setErrorCode(BackupQueryErrorCode.EXPIRED);
                            return new SecureFileVersionSet();
                        }
                    }
                    
                    return manifest.getChildrenFileVersions(backupQueryData.getFileId(),
                        backupQueryData.getTimestamp(),
                        backupQueryData.isIncludeDeleted(),
                        batch);
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }
        // Reached when the manager is missing or uninitialized, or the manifest can't be opened.
        // The caller always gets an empty set with NOT_INITIALIZED, never null.
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new SecureFileVersionSet(); // can not return null
    }

    /**
     * Get all versions of the file given by {@link BackupQueryData#getFileId()}.
     * @param backupQueryData
     * @return VersionSet
     * @throws IOException
     */
    public VersionSet getAllVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getAllVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getVersionSet(backupQueryData.getFileId());
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new VersionSet();
    }

    public VersionSet getAllEarlierVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getAllEarlierVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        VersionSet vs = new VersionSet();
        // assume find all earlier versions if no timestamp provided
        long timestamp = (backupQueryData.getTimestamp() == 0L) ? Long.MAX_VALUE : backupQueryData.getTimestamp();
        // When the lookup fails, the empty set is filtered and backupQueryData carries
        // NOT_INITIALIZED.
        VersionSet tempSet = getAllVersions(backupQueryData);
        for (Version v : tempSet.getVersions()) {
            if (v.getTimestamp() <= timestamp) {
                vs.add(v);
            }
        }
        return vs;
    }

    /**
     * Get the FileContents for the provided file (FileId) at the query's timestamp.
     */
    public FileContents getFileContents(BackupQueryData backupQueryData) throws IOException {
        return getFileContents(backupQueryData, null);
    }

    /**
     * Callback for incremental processing of a FileContents object.
     * 
     * @see com.renrilin.backup.manifest.FileContents.ProgressCallback
     */
    public FileContents getFileContents(BackupQueryData backupQueryData, FileContents.ProgressCallback callback)
        throws IOException {
        if (finer()) {
            logEnter("getFileContents", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getFileContents(backupQueryData.getFileId(),
                        backupQueryData.getTimestamp(),
                        backupQueryData.isIncludeDeleted(),
                        callback);
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new FileContents(backupQueryData.getFileId()); // can not return null
    }

    /**
     * Get the closest file version for each of the provided file ids.
     */
    public SecureFileVersionSet getClosestFileVersionForAll(
                                                            BackupQueryData backupQueryData,
                                                            Collection<FileId> fileIds) throws IOException {
        if (finer()) {
            logEnter("getClosestFileVersionsForAll", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData
                + ", #fileIds=" + fileIds.size());
        }
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getClosestFileVersion(fileIds, backupQueryData.getTimestamp(),
                        backupQueryData.isIncludeDeleted());
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new SecureFileVersionSet(); // can not return null
    }

    /**
     * Gets the latest file version for the specified manifest.
     * @param fileId The fileId
     * @param sourceId The id of the manifest from which to retrieve the file. This can be the source id, or a related
     *            source id.
     * @return The server values of a SecureBackupFileVersion
     * @throws IOException
     */
    public SecureFileVersion getLatestFileVersion(FileId fileId, long sourceId) throws IOException {
        if (finer()) {
            logEnter("getLatestFileVersion", "idPair=" + getIdPair() + ", fileId=" + fileId + ", sourceId=" + sourceId);
        }
        return getFileVersion(fileId, sourceId, 0L);
    }

    /**
     * Gets the file version for the specified manifest and timestamp.
     * @param sourceId The id of the manifest from which to retrieve the file. This can be the source id, or a related
     *            source id.
     * @throws IOException
     */
    public SecureFileVersion getFileVersion(FileId fileId, long sourceId, long timestamp) throws IOException {
        if (finer()) {
            logEnter("getLatestFileVersion", "idPair=" + getIdPair() + ", fileId=" + fileId + ", sourceId=" + sourceId);
        }
        // Unlike the query methods above, a missing manager or manifest returns null with no error
        // code.
        ManifestManager m = getManifestManager(sourceId);
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getClosestFileVersion(fileId, timestamp);
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }
        return null;
    }

    /**
     * Search the manifest for files matching the query.
     * @param backupQueryData
     * @param searchRegex
     * @param cipher the cipher needed to find the backup path blocks that store the full paths
     * @param batch the last batch result (or null) for paging
     * @return a set of SecureFileVersion that match the search.
     * @throws IOException
     * @throws CryptoException
     */
    public SecureFileVersionSet searchFileVersions(BackupQueryData backupQueryData, String searchRegex,
        ICipherPair cipher, FileVersionSetBatch batch) throws IOException, CryptoException {
        if (finer()) {
            logEnter("searchFileVersions", "idPair=" + getIdPair() + ", searchRegex=" + searchRegex + ", backupQueryData=" + backupQueryData);
        }

        // Always searches this server's own manifest. The query's source id is used only for the
        // permission check.
        Manifest manifest = getManifestMgr().openManifest();
        if (manifest != null) {
            try {
                // Check that source is authorized for the restore
                boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(backupQueryData.getSourceId());
                if (!hostedPerm) {
                    // Not authorized. Don't return anything.
                    log.info(msg("HOSTED permission missing when searching restore tree - " + backupQueryData));
                    backupQueryData.setErrorCode(BackupQueryErrorCode.EXPIRED);
                    return new SecureFileVersionSet();
                }

                SecureFileVersionSet set = manifest.searchForFileVersions(searchRegex, backupQueryData.getTimestamp(),
                    backupQueryData.isIncludeDeleted(), cipher, batch);
                return set;
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new SecureFileVersionSet();
    }

    /**
     * Iterates over the manifest sending the related paths data.
     */
    public void sendRelatedPaths(long sourceId) {
        try {
            boolean sendEmpty = true;
            // Only related sources are served. This server's own id finds no entry, and an empty
            // final message is sent.
            ManifestManager mgr = getRelatedManifestManager(sourceId);
            if (mgr != null) {
                // Only do this on a V4+ manifest!
                if (mgr.getProperties().getManifestVersion() < 4) {
                    log.info("sendRelatedPaths(): " + "Manifest is NOT version 4...return empty list - " + this);
                } else {
                    Manifest manifest = mgr.openManifest();
                    if (manifest != null) {
                        try {
                            Stopwatch st = new Stopwatch();
                            log.debug(msg("Sending related paths for sourceId=" + sourceId));
                            FileManifest fileManifest = manifest.getFileManifest();
                            int count = 0;
                            long batchLen = 0L;
                            Collection<SecureBackupFilePaths.BackupFilePathData> data = new ArrayList<SecureBackupFilePaths.BackupFilePathData>(2000);
                            IOIterator<FileManifest.FileManifestEntry> iter = fileManifest.fileManifestEntryIterator();
                            while (iter.hasNext()) {
                                // A disconnect ends the walk at once, with no final message.
                                if (!isConnected()) {
                                    log.info(msg("sendRelatedPaths: disconnected!"));
                                    return;
                                }
                                FileManifest.FileManifestEntry entry = iter.next();
                                count++;
                                SecureBackupFile backupFile = entry.getSecureFileVersion().getBackupFile();
                                // Only files that aren't resource files get their paths sent.
                                if (!backupFile.isResourceFile()) {
                                    FileId fileId = backupFile.getFileId();
                                    byte[] encPathBytes = backupFile.getEncPathBytes();
                                    // The batch size counts file id bytes plus encrypted path
                                    // bytes.
                                    batchLen += (fileId.length() + encPathBytes.length);
                                    data.add(new SecureBackupFilePaths.BackupFilePathData(fileId, encPathBytes));
                                    // 512K of batching...don't put too much load on the message receiver.
                                    if (batchLen >= (512L * 1024L)) {
                                        log.debug(msg("Sending batch of related paths - sourceId=" + sourceId
                                            + ", count=" + count + ", batchLen=" + batchLen));
                                        sendMessage(new RelatedPathsDataMessage(data, false, sourceId));
                                        data.clear();
                                        batchLen = 0L;
                                    }
                                }
                            }
                            // this will flush the data saved up (or be empty)
                            sendMessage(new RelatedPathsDataMessage(data, true, sourceId));
                            sendEmpty = false;
                            log.debug(msg("DONE sending related paths - time(ms)=" + st.stop() + ", sourceId="
                                + sourceId + ", #fileIds=" + count));
                        } finally {
                            mgr.closeManifest(manifest);
                        }
                    }
                }
            }
            // If the related paths weren't sent then send an empty set.
            if (sendEmpty) {
                sendMessage(new RelatedPathsDataMessage(new ArrayList(0), true, sourceId));
            }
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception sending related paths! - e=" + e, e);
        }
    }

    /** Enqueue a job to migrate the manifest. */
    public synchronized void migrateManifest() {
        // Only the first call per connection enqueues. The flag is cleared only by reset(), not
        // when the work finishes.
        if (!migrationEnqueued) {
            getBackupManager().enqueueBackupWork(new MigrateManifestWork(this));
            migrationEnqueued = true;
        }
    }

    /** Displays the CapacityManager, restore queues and, when tracing, the related source keys. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        // This data shouldn't be shown if we are on the hosted destination!
        if (!super.getBackupManager().isHostedDestination()) {
            sb.append(", capacityManager=").append(capacityManager);
        }
        if (remoteRestoreQueue != null) {
            sb.append(", remoteRestoreQueue=").append(remoteRestoreQueue);
        }
        if (localRestoreQueue != null) {
            sb.append(", localRestoreQueue=").append(localRestoreQueue);
        }
        // Related source keys are listed only at trace level, under the map lock.
        if (log.isTraceEnabled()) {
            synchronized (relatedSources) {
                sb.append(", ").append(relatedSources.keySet());
            }
        }
        sb.append("]");
        return sb.toString();
    }

    // ==========================================================================
    // Private/Protected Methods
    // ==========================================================================

    /**
     * Trace logs entering a method.
     */
    private void logEnter(String method, Object obj) {
        log.trace("BackupServer", method, getIdPair() + ": " + obj);
    }

    // ==========================================================================
    // VIEW MANIFEST CLASSES
    // ==========================================================================

    /**
     * Inner class that can be used to hold an entry for a manifest that is related to a device connected here. The
     * manager is created lazily.
     */
    public class RelatedSource {
        private final IBackupIdentity source;
        private ServerManifestManager manager;

        protected RelatedSource(IBackupIdentity source) {
            this.source = source;
        }

        public IBackupIdentity getSource() {
            return source;
        }

        /**
         * Created on first use from this server's manager class and config, with the related
         * source's guid and this target. Without a manifest path it returns null, logs, and tries
         * again on the next call.
         */
        public ServerManifestManager getManager() {
            if (manager == null) {
                // Create the manifest manager
                String manifestPath = getBackupManager().buildManifestPath(source);
                if (LangUtils.hasValue(manifestPath)) {
                    Class<? extends ManifestManager> cl = getManifestMgr().getConfig().getManifestManagerClass();
                    boolean softDeleteOfFiles = getBackupManager().getConfig().softDeleteOfFiles.getValue().booleanValue();
                    long blockArchiveDataFileSize = getBackupManager().getConfig().blockArchiveDataFileSize.getValue();
                    ManifestConfiguration config = new ManifestConfiguration(cl, manifestPath, source.getGuid(),
                        getTargetId(), false, softDeleteOfFiles, blockArchiveDataFileSize);
                    manager = (ServerManifestManager)ManifestManager.getInstance(config);
                } else {
                    log.warn(msg("Related source doesn't have a manifestPath! " + this));
                }
                log.debug(msg("Created related manager manager - " + this));
            }
            return manager;
        }

        /**
         * A manager never created has nothing to release.
         */
        public void closeManager() {
            if (manager != null) {
                // This may never be initialized.
                if (log.isDebugEnabled()) {
                    log.debug(msg("Closing related manifest manager - " + this));
                }
                manager.release();
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("RS[");
            sb.append(source.getGuid());
            if (manager != null) {
                sb.append(", ").append(manager);
            }
            sb.append("]");
            return sb.toString();
        }
    }

    // ==========================================================================
    //
    // BACKUP WORK CLASSES
    //
    // ==========================================================================

    /**
     * Performs a compaction of the file manifest...runs like the compact step of Reduce.
     */
    public class PruneFileHistoriesWork extends ABackupWork {
        public PruneFileHistoriesWork(BackupEntity backupEntity) {
            super(backupEntity);
        }

        @Override
        public int getPriority() {
            // The smallest int value. MigrateManifestWork uses 150.
            return Integer.MIN_VALUE;
        }

        @Override
        public void performWork() {
            ManifestManager mgr = BackupServer.this.getManifestMgr();
            Manifest manifest = mgr.openManifest();
            if (manifest != null) {
                try {
                    // Don't prune if reducing!
                    if (mgr.getProperties().isReducing()) {
                        BackupServer.log.warn("ALREADY REDUCING! Skipping FMF Pruning! " + BackupServer.this);
                        return;
                    }
                    ArchiveMaintenanceStats stats = new ArchiveMaintenanceStats(BackupServer.this.getSourceId(),
                        BackupServer.this.getTargetId());
                    stats.setRunning(true);
                    stats.setReduceState(BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES);
                    // Maintenance stats are published as compact step 3 while running and reset to
                    // OFF once compaction completes.
                    BackupServer.this.setArchiveMaintenanceStats(stats);
                    FileManifest.CompactFileManifestNowRule rule = new FileManifest.CompactFileManifestNowRule();
                    FileManifest fmf = manifest.getFileManifest();
                    // Pick up the throttling
                    final ThrottlerManager.ThrottlerInstance ti = BackupServer.this.getThrottlerInstance();
                    ProgressControl c = new ProgressControl() {
                        // Only check() matters. It hands pacing to this entity's throttler, and a
                        // ControlException from it ends the compaction.
                        public void increment() throws ControlException {
                            // Ignore
                        }

                        public void check() throws ControlException {
                            ti.check();
                        }
                    };
                    fmf.compact(rule, c);
                    stats.setRunning(false);
                    stats.setReduceState(BackupArchiveProperties.ReduceState.OFF);
                    BackupServer.this.setArchiveMaintenanceStats(stats);
                } catch (Throwable e) {
                    DebugException d = new DebugException("Exception Pruning FMF! " + e + ", " + BackupServer.this, e);
                    BackupServer.log.warn(d.getMessage(), d);
                } finally {
                    mgr.closeManifest(manifest);
                    // Files are closed after pruning only if nothing else is using them.
                    mgr.closeFilesIfUnused();
                }
            } else {
                BackupServer.log.info("Failed to open the Manifest for Pruning FMF...skipping. " + BackupServer.this);
            }
        }
    }

    /** Re-checks the manifest initialization. */
    public class MigrateManifestWork extends ABackupWork {
        public MigrateManifestWork(BackupEntity backupEntity) {
            super(backupEntity);
        }

        @Override
        public int getPriority() {
            return 150;
        }

        @Override
        public void performWork() {
            // All migration logic runs through checkManifestInitialization(), which also sends the
            // readiness result.
            BackupServer.this.checkManifestInitialization();
        }
    }
}
