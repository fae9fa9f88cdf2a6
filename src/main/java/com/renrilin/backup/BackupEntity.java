package com.renrilin.backup;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.ManifestCreatedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.Serializer;
import com.renrilin.lang.Bool;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.Time;

import java.io.IOException;

/**
 * This abstract class represents an entity that can be connected to for the purpose of backing up or restoring files.
 * An entity has a Session. A sync handler handles the work for backups or restores. A manifest manager manages the
 * manifest of this entity.
 */
public abstract class BackupEntity<S extends BackupStats, MM extends ManifestManager<S, ?, ?>, SH extends SyncHandler<?>> implements
        ManifestManager.IManifestManagerHandler, IBackupEntity<S> {

    private static final Logger log = LoggerFactory.getLogger(BackupEntity.class.getName());

    // Check with remote fairly often to evaluate whether backup is ready or not
    protected static final long READY_CHECK_CLIENT_DEFAULT_SND_DELAY = 6 * 60 * 60 * 1000; // 6 hrs

    // Check locally (myself) fairly often to evaluate whether backup can run or not
    protected static final long READY_CHECK_SERVER_RCV_DELAY = 24 * 60 * 60 * 1000; // 24 hrs

    private final boolean sameOwner;
    private final boolean sameIdentity;
    private final boolean child;

    private final TargetBackupManager backupManager;

    /**
     * Readers copy this into a local before the null check, so the check and the use see the same
     * reference even if disconnect() clears the field in between.
     */
    private Session session;

    private final MM manifestMgr;
    private SH syncHandler;

    private boolean authorized;
    private boolean usingForBackup;
    private boolean backupReady;
    private boolean backingUp;
    private RestoreStats remoteRestoreStats;
    private final RateChecker rateChecker;
    private boolean closing;
    private long connectTime;
    private boolean validating;
    private long validateTime;
    private final boolean isBackupClient;
    /**
     * Zero on construction and after every reset().
     */
    private byte keepBlockState = 0;
    /**
     * Zero lets the next maintenance check run at once; setOutOfSpace() puts it back to zero.
     */
    private long lastShouldRunMaintenanceTimestamp;
    private long readyCheckTime;

    /**
     * Constructor for a BackupEntity
     * 
     * @param context The BackupEntityContext which defines the source and target that are connected
     * @param isUsingForBackup True if this entity is started as usingForBackup
     */
    protected BackupEntity(BackupEntityContext context, boolean isUsingForBackup) {
        IBackupIdentity source = context.getSource();
        IBackupIdentity target = context.getTarget();

        // True only when source and target report the same GUID.
        this.sameIdentity = source.getGuid() == target.getGuid();
        this.sameOwner = source.getUserId() == target.getUserId();
        this.child = source.isChild() || target.isChild();

        this.backupManager = context.getBackupManager();
        // Also true for any subclass of BackupClient.
        this.isBackupClient = BackupClient.class.isInstance(this);

        BackupConfig bc = backupManager.getConfig();

        boolean softDeleteOfFiles = false;
        String manifestPath = context.getManifestPath();
        // Soft delete is read only on the server side; a backup client always passes false.
        if (!this.isBackupClient) {
            softDeleteOfFiles = bc.softDeleteOfFiles.getValue().booleanValue();
            if (softDeleteOfFiles) {
                log.info("Soft delete of files ENABLED");
            }
        }

        long blockArchiveDataFileSize = bc.blockArchiveDataFileSize.getValue().longValue();
        ManifestConfiguration config = new ManifestConfiguration(backupManager.getManifestManagerClass(this),
                manifestPath, source.getGuid(), target.getGuid(), this.isBackupClient, softDeleteOfFiles, blockArchiveDataFileSize);

        // Save some possible configurable parameters to be read during manifest initialization
        config.setWeakCacheLoadFactor(bc.weakBlockCacheLoadFactor.getValue().floatValue());
        config.setStrongCacheLoadFactor(bc.strongBlockCacheLoadFactor.getValue().floatValue());
        config.setStrongCacheMaxSize(bc.strongBlockCacheMaxSize.getValue().intValue());
        config.setVerifyBlocksLoadFactor(bc.verifyBlocksLoadFactor.getValue().floatValue());

        config.setHandler(this);
        config.setUsingForBackup(isUsingForBackup);

        // The manifest manager must exist before resetRestoreStats() and getStats() below, because
        // getSourceId(), getTargetId() and getStats() all delegate to it.
        this.manifestMgr = (MM) ManifestManager.getInstance(config);
        this.manifestMgr.setNewManifestPath(manifestPath);
        this.usingForBackup = isUsingForBackup;
        resetRestoreStats();
        this.rateChecker = new RateChecker();
        // Must run after the manifest manager exists, since the stats live there.
        getStats().setBackupSystemStarted(backupManager.isStarted());
    }

    /**
     * @return True if this entity is part of a backup client or part of a backup server
     */
    public boolean isBackupClient() {
        return this.isBackupClient;
    }

    /**
     * @return True if this entity's source is owned by the same user as the target
     */
    public boolean isSameOwner() {
        return this.sameOwner;
    }

    /**
     * @return True if this entity's source and target are in fact the same endpoint
     */
    public boolean isSameIdentity() {
        return this.sameIdentity;
    }

    /**
     * @return True if this entity's source or target is a child device
     */
    public boolean isChild() {
        return this.child;
    }

    /**
     * @return True if source and/or target is a child device or are the same identity
     */
    public boolean isThisComputer() {
        return this.isSameIdentity() || this.isChild();
    }

    /**
     * Resets the RestoreStats object for this entity
     */
    private void resetRestoreStats() {
        this.remoteRestoreStats = new RestoreStats(getSourceId(), getTargetId(), isBackupClient());
    }

    /**
     * Resets the current state of this entity
     */
    protected void reset() {
        this.authorized = false;
        // A non-null code makes backupReady false.
        setBackupReady(BackupNotReadyCode.NOT_AVAILABLE);
        setKeepBlockState((byte) 0, "reset()");
        this.closing = false;
        this.connectTime = 0;
        this.readyCheckTime = 0;
        setValidating(false);
        this.validateTime = 0;
        closeSyncHandler();
        getManifestMgr().release();
    }

    /**
     * Sets (initializes) the current session for this entity
     * 
     * @param session
     */
    void connect(Session session) {
        if (finer()) {
            logEnter("connect", "session=" + session);
        }

        // A closed session is ignored, and the entity's existing state is left as it was.
        if (session.isClosed()) {
            log.warn(msg("connect() called but session is CLOSED " + session));
            return;
        }

        // reset() runs before the new session is stored; it closes the old sync handler and
        // releases the manifest manager, then the fields below are filled for the new connection.
        reset();
        this.session = session;
        this.closing = false;
        this.connectTime = System.currentTimeMillis();
        // reset() just zeroed readyCheckTime; it now starts from the connect time.
        setReadyCheckTime();
        closeSyncHandler();
        // The old handler is closed first, then the subclass builds a new one for this session.
        this.syncHandler = initSyncHandler(this);
    }

    /**
     * Initialize the SyncHandler - to be implemented by derived classes
     */
    protected abstract SH initSyncHandler(BackupEntity be);

    /**
     * Disconnect session
     * 
     * @param session
     * @return True if disconnected; false means this is for a different session and it should not have been called
     */
    public final boolean disconnect(Session session) {
        Session mySession = this.session;
        // A null argument, or no current session, always disconnects; only two non-null sessions
        // with different ids are refused. closeEntity() relies on the null case.
        if (session != null && mySession != null && session.getSessionId() != mySession.getSessionId()) {
            log.warn(msg("Session doesn't match during disconnect. disconnected session=" + session));
            return false; // disconnect is not relevant for THIS session
        }
        // The session is cleared before reset() and the stats event, so the event reports the
        // disconnected state.
        this.session = null;
        reset();
        sendStatsChangedEvent();
        log.info(msg("DISCONNECTED. " + (session != null ? session : "")));
        return true;
    }

    /**
     * @return True if the session is site local
     */
    public boolean isSiteLocal() {
        Session session = getSession();
        if (session != null) {
            return session.isSiteLocal();
        }
        return false;
    }

    /**
     * @return True if the session is a direct connection
     */
    public boolean isDirect() {
        Session session = getSession();
        if (session != null) {
            return session.isDirect();
        }
        return false;
    }

    /**
     * @return True if the session is either direct or site local
     */
    public boolean isNear() {
        return isDirect() || isSiteLocal();
    }

    /**
     * Lower values are nearer. Direct is checked first, so a direct session that is also site
     * local counts as DIRECT, and no session counts as WAN.
     */
    public int getDistance() {
        if (isDirect()) {
            return Distance.DIRECT;
        } else if (isSiteLocal()) {
            return Distance.LAN;
        }
        return Distance.WAN;
    }

    public int compareDistance(BackupEntity other) {
        int thisDistance = this.getDistance();
        int otherDistance = other.getDistance();
        // Sorting with this puts nearer entities first; DIRECT against WAN gives -1.
        return thisDistance < otherDistance ? -1 : thisDistance == otherDistance ? 0 : 1;
    }

    /**
     * @return The time when this entity was last connected (initialized)
     */
    public long getConnectTime() {
        return connectTime;
    }

    protected long getReadyCheckTime() {
        return readyCheckTime;
    }

    protected void setReadyCheckTime() {
        readyCheckTime = System.currentTimeMillis();
    }

    /**
     * @return True if the remote endpoint is currently validating
     */
    public boolean isValidating() {
        return validating;
    }

    /**
     * Sets individual flag and stats
     * 
     * @param validating True if the remote endpoint is validating, false otherwise
     */
    public void setValidating(boolean validating) {
        this.validating = validating;
        getStats().setValidating(validating);
    }

    /**
     * @return The last time this entity validated
     */
    public long getValidateTime() {
        return validateTime;
    }

    /**
     * Sets the last time this entity validated to now
     */
    public void setValidateTime() {
        this.validateTime = System.currentTimeMillis();
    }

    /**
     * @return The timestamp of the last shouldRunMaintenance check for the entity
     */
    public long getLastShouldRunMaintenanceTimestamp() {
        return lastShouldRunMaintenanceTimestamp;
    }

    /**
     * Set the timestamp of the last shouldRunMaintenance check
     * 
     * @param lastShouldVerifyTimestamp long milliseconds
     */
    public void setLastShouldRunMaintenanceTimestamp(long lastShouldVerifyTimestamp) {
        this.lastShouldRunMaintenanceTimestamp = lastShouldVerifyTimestamp;
    }

    /**
     * Sets to backup running
     * 
     * @param backingUp
     */
    private void setBackingUp(boolean backingUp) {
        this.backingUp = backingUp;
        getStats().setBackingUp(backingUp);
    }

    /**
     * Close this object; Closes session, sync objects, and manifest files
     */
    public void closeEntity() {
        if (finer()) {
            logEnter("closeEntity");
        }

        // Only a direct session is closed here; for other sessions disconnect(null) below just
        // drops the reference.
        if (isDirect()) {
            closeSession(); // If this is locally a "Direct Connect" session, we need to close it
        }
        disconnect(null); // Disconnect the entity without passing in a session to mimic if session is dead

        manifestMgr.closeFiles();
        manifestMgr.release();

        if (fine()) {
            log.debug(msg("closeEntity."));
        }
    }

    /**
     * Dump manifest data, largely for testing
     * 
     * @param dumpTimestamp
     * @param includeDetails
     * @param decryptFiles
     * @return The dump timestamp
     */
    public long dumpManifest(long dumpTimestamp, boolean includeDetails, boolean decryptFiles) {
        getBackupManager().enqueueBackupWork(new DumpManifestWork(this, dumpTimestamp, includeDetails, decryptFiles));
        return dumpTimestamp;
    }

    /**
     * Verify (repair) the block manifest
     * 
     * @param deep if true verify everything, if false only block files
     */
    public void verifyBlockManifest(boolean deep) {
        getBackupManager().enqueueBackupWork(new VerifyBlockManifestWork(this, deep));
    }

    /**
     * Diagnose (repair) the block manifest
     * 
     * @param verifyChecksums if true verify checksums for all blocks
     * @param dumpToCSV dumps the search progress to a csv file for debugging purposes
     */
    public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV) {
        getBackupManager().enqueueBackupWork(new DiagnoseBlockManifestWork(this, verifyChecksums, dumpToCSV));
    }

    /**
     * Repair the file manifest
     */
    public void repairFileManifest() {
        getBackupManager().enqueueBackupWork(new RepairFileManifestWork(this));
    }

    /**
     * Cleans up manifest artifacts; Leaves a new blank manifest
     */
    public abstract void clearManifest();

    /**
     * @return True if this entity's session is connected and not closed
     */
    public boolean isConnected() {
        Session s = session;
        return s != null && !s.isClosed();
    }

    /**
     * @return Based on session blacklist
     */
    public boolean isBlacklisted() {
        Session s = session;
        return s != null && s.isBlacklisted();
    }

    /**
     * @return True if an attempt has been made to close this entity's session
     */
    public boolean isClosing() {
        return closing;
    }

    /**
     * Marks the backup as ready to run
     * 
     * @param notReadyCode The reason backup was previously not ready; only logged, can be null
     */
    public void backupReady(BackupNotReadyCode notReadyCode) {
        // A null code is what marks the backup as ready.
        setBackupReady(null);
        log.info(msg("= Backup ready! (Previously not ready: " + notReadyCode + ") " + getStats()));
    }

    /**
     * Marks the backup as not ready to run
     * 
     * @param code The reason backups are not ready
     */
    public void backupNotReady(BackupNotReadyCode code) {
        setBackupReady(code);
        // Not ready also ends any validation.
        setValidating(false);
        log.info(msg("= Backup NOT ready! " + getStats()));
    }

    /**
     * Set the flag and stats of whether the backup is ready or not
     * 
     * @param backupNotReadyCode code should be null if ready
     */
    private void setBackupReady(BackupNotReadyCode backupNotReadyCode) {
        this.backupReady = backupNotReadyCode == null;
        getStats().setBackupNotReadyCode(backupNotReadyCode);
    }

    /**
     * @return Status of backup status from remote
     */
    public boolean isBackupReady() {
        return backupReady;
    }

    /**
     * @return True once the backup set has been authorized
     */
    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Called when this backup set has been authorized
     */
    void authorize() {
        if (finer()) {
            logEnter("authorize");
        }
        authorized = true;
    }

    /**
     * @return True if this entity is being used for backup
     */
    public boolean isUsingForBackup() {
        return usingForBackup;
    }

    /**
     * Update the usingForBackup field
     * 
     * @param usingForBackup True if this entity is being used, false otherwise
     * @param okToDeleteManifest True if it is ok to delete the manifest if not being used for backup
     * @return True if usingForBackup field was changed
     */
    public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        // Nothing happens and false is returned when the value is unchanged. This method is
        // synchronized on the same monitor as setOutOfSpace(), so the nested call below re-enters
        // the lock.
        boolean changed = this.usingForBackup != usingForBackup;
        if (changed) {
            this.usingForBackup = usingForBackup;
            if (usingForBackup) {
                log.info("Using for backup - " + getIdPair() + ", initializing manifest.");
                // When switching on, the manifest is initialized before the event goes out.
                checkManifestInitialization();
            }
            // SEND EVENT immediately
            sendEventSynchronously(new UsingForBackupEvent(this, usingForBackup));
            if (!this.usingForBackup) {

                // Once the event has been sent, it is OK to delete the manifest
                if (okToDeleteManifest) {
                    log.info("Not using for backup - " + getIdPair() + ", deleting manifest.");
                    this.manifestMgr.delete();
                    // Out-of-space is cleared only when the manifest was actually deleted.
                    if (getStats().isOutOfSpace()) {
                        setOutOfSpace(null);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * @return True if the manifest was initialized, false if it was not
     */
    public boolean checkManifestInitialization() {
        // Returns false without touching the manifest when the entity is not used for backup.
        if (isUsingForBackup()) {
            return manifestMgr.initialize();
        }
        return false;
    }

    /**
     * Periodic check; closes manifest files if they are unused
     */
    public void performPeriodicCheck() {
        getManifestMgr().closeFilesIfUnused();
    }

    /**
     * Records throughput in this entity's statistics
     */
    public void gatherRate() {
        rateChecker.gatherRate();
    }

    /**
     * @return The backup stats
     */
    @SuppressWarnings("unchecked")
    public S getStats() {
        // Stats are owned by the manifest manager, and initStats() may replace the object, so
        // callers should not cache it across a backup stop.
        return getManifestMgr().getStats();
    }

    /**
     * Sends a stats changed event
     */
    protected void sendStatsChangedEvent() {
        sendEvent(new BackupStatsChangedEvent(this));
    }

    /**
     * @return The remote restore stats
     */
    public RestoreStats getRemoteRestoreStats() {
        return remoteRestoreStats;
    }

    /**
     * Asynchronously send a backup event
     * 
     * @param event
     */
    public void sendEvent(IBackupEvent event) {
        backupManager.sendEvent(event);
    }

    /**
     * Synchronously send a backup event via the backup manager
     * 
     * @param event
     */
    public void sendEventSynchronously(IBackupEvent event) {
        backupManager.sendEventSynchronously(event);
    }

    /**
     * @return This entity's session
     */
    public Session getSession() {
        return session;
    }

    /**
     * @return The id of the session associated with this entity
     */
    public long getSessionId() {
        Session mySession = session;
        // Returns 0 when there is no session.
        return mySession != null ? mySession.getSessionId() : 0L;
    }

    /**
     * Closes the session associated with this
     */
    public void closeSession() {
        if (finer()) {
            logEnter("closeSession");
        }
        Session mySession = session;
        if (mySession != null) {
            // The closing flag is set only when there is a session to close.
            closing = true;
            mySession.close();
        }
    }

    /**
     * Logs an error message, prints debug trace, then closes this entity
     * 
     * @param msg
     * @param e
     */
    public final void logAndClose(String msg, Throwable e) {
        logAndClose(msg, e, false);
    }

    /**
     * Logs an error message, prints debug trace, then closes this entity
     * 
     * @param msg
     * @param e
     */
    public final void logAndCloseWithManifestCheck(String msg, Throwable e) {
        logAndClose(msg, e, true);
    }

    private void logAndClose(String msg, Throwable e, boolean checkManifest) {
        boolean initialized = false;
        if (checkManifest) {
            try {
                // The short pause runs before the initialization check; an interrupt simply ends
                // the pause early.
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
            initialized = getManifestMgr().isInitializedWithoutConfirming();
        }

        // An uninitialized manifest or a MessageException is logged without a stack trace; every
        // other case logs a DebugException with its trace.
        if (checkManifest && !initialized) {
            log.warn(msg(msg + " ...closing, e=" + e));
        } else if (e instanceof MessageException) {
            log.warn(msg("MessageException: " + msg + ", e=" + e));
        } else {
            DebugException d = new DebugException(msg(msg + " ...closing, e=" + e), e);
            log.warn(d.getMessage(), d);
        }
        reset();
        // closeSession() runs after reset(), so the closing flag that reset() cleared is set back
        // to true and stays true after this call.
        closeSession();
        manifestMgr.closeFiles();
    }

    /**
     * Closes the archive files held open, so they are opened afresh.
     */
    public void clearArchiveFileCache() {
        manifestMgr.closeFiles();
    }

    /**
     * Send the message over this entity's session if the entity is connected and authorized
     * 
     * @param message
     * @throws MessageException
     */
    public void sendMessage(IMessage message) throws MessageException {
        Session mySession = session;
        // Both a session and authorization are required; an open but unauthorized session still
        // throws.
        if (mySession != null && authorized) {
            mySession.sendMessage(message);
        } else {
            String msg = msg("Attempting to send a message and BackupEntity is NOT connected or remote is NOT authorized! - message="
                    + message + ", authorized=" + authorized + ", session=" + mySession);
            throw new MessageException(msg);
        }
    }

    /**
     * @return The backup manager for this entity
     */
    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    /**
     * @return The backup id of this entity
     */
    public BackupId getBackupId() {
        return manifestMgr.getBackupId();
    }

    /**
     * @return The computer id of the source of this entity
     */
    public long getSourceId() {
        return manifestMgr.getSourceId();
    }

    /**
     * @return The computer id of the target of this entity
     */
    public long getTargetId() {
        return manifestMgr.getTargetId();
    }

    /**
     * @return A string representation of the source and target of this entity
     */
    public String getIdPair() {
        return getBackupId().toString();
    }

    /**
     * @return The id of the remote endpoint (if source is on this side, then this will be target and vice versa)
     */
    public long getRemoteId() {
        // On a client the remote is the target; on a server it is the source.
        return isBackupClient ? getTargetId() : getSourceId();
    }

    /**
     * @return The manifest manager for this entity
     */
    public MM getManifestMgr() {
        return manifestMgr;
    }

    /**
     * @return The sync handler for this entity
     */
    protected SH getSyncHandler() {
        return syncHandler;
    }

    /**
     * Closes this entity's sync handler
     */
    protected final void closeSyncHandler() {
        // The handler is null until the first connect().
        if (syncHandler != null) {
            syncHandler.close();
        }
    }

    /**
     * @return True if this entity is validating, backing up, or remote is restoring
     */
    public boolean isInUse() {
        return isValidating() || isBackingUp() || isRemoteRestoring();
    }

    /**
     * @return True if this entity is currently backing up
     */
    public boolean isBackingUp() {
        return backingUp;
    }

    /**
     * Marks the backup as started and sends the started event
     * 
     * @param backupSetId
     */
    public void backupStarted(Long backupSetId) {
        if (finer()) {
            logEnter("backupStarted", "backingUp=" + backingUp);
        }
        setBackingUp(true);

        S stats = getStats();
        log.info(msg("== Backup STARTED! " + stats.toProgressString(backupSetId) + ", throttler=" + backupManager.getThrottler().getInfo()));
        gatherRate();
        sendEvent(getBackupStartedEvent(stats, backupSetId));
    }

    /**
     * @param stats
     * @param backupSetId
     * @return A started event of the correct type
     */
    protected abstract BackupStartedEvent getBackupStartedEvent(S stats, Long backupSetId);

    /**
     * Marks the backup as stopped
     * 
     * @param backupSetId
     * @param stopReasonCode
     */
    public void backupStopped(Long backupSetId, BackupStopCode stopReasonCode) {
        if (finer()) {
            logEnter("backupStopped", "backingUp=" + backingUp + ", isConnected=" + isConnected() + ", stopReasonCode=" + stopReasonCode);
        }

        setBackingUp(false);

        // A null stop code is treated like any non-disconnect stop.
        boolean disconnect = stopReasonCode != null && stopReasonCode == BackupStopCode.DISCONNECT;
        // On DISCONNECT the current stats object is kept as is; any other code, including null,
        // rebuilds it through initStats(), so references to the old stats object are no longer
        // updated.
        S stats = disconnect ? getManifestMgr().getStats() : getManifestMgr().initStats(); // If not disconnect, re-initialize for
                                                                                      // changes in intended size

        // Gather final stats
        gatherRate();
        log.info(msg("== Backup "
                + (stopReasonCode == BackupStopCode.NONE ? "COMPLETED" : "STOPPED (" + stopReasonCode + ")") + "! "
                + stats.toProgressString(backupSetId)));
    }

    protected void cleanupAfterBackup() {
        // Close manifest files that are no longer in use
        manifestMgr.closeFilesIfUnused();
    }

    protected void updateLastBackupTimes(long lastBackupTimestamp, long lastCompletedBackupTimestamp) {
        // A timestamp of 0 or less means no backup activity and nothing is recorded; the completed
        // time is written only when it is also positive.
        boolean backupActivity = lastBackupTimestamp > 0;
        if (backupActivity) {
            S stats = getStats();
            stats.setLastBackupTimestamp(lastBackupTimestamp);
            if (lastCompletedBackupTimestamp > 0) {
                stats.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
            }

            // Persist the times in the archive properties so they survive restarts
            BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                props.setLastBackupTimestamp(lastBackupTimestamp);
                if (lastCompletedBackupTimestamp > 0) {
                    props.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
                }
                props.store();
            }
        }
    }

    /**
     * @return TRUE if there are archive maintenance stats and they indicate that maintenance is currently running
     */
    public boolean isArchiveBeingMaintained() {
        ArchiveMaintenanceStats maintStats = getStats().getArchiveMaintenanceStats();
        return maintStats != null && maintStats.isRunning();
    }

    /**
     * This is the setter for the archive maintenance stats. It is called during an archive maintenance to update the
     * progress.
     * 
     * @param maintenanceStats The archive maintenance stats to save; null resets them
     */
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats maintenanceStats) {

        if (finer()) {
            log.trace(msg("setArchiveMaintenanceStats(): stats=" + maintenanceStats));
        }

        // Set or reset the maintenance stats in the backup stats instance
        getStats().setArchiveMaintenanceStats(maintenanceStats);

        // Write any picked up compaction stats into the properties so that they can be reported
        if (maintenanceStats != null) {
            CompactStats compactStats = maintenanceStats.getCompactStats();
            if (compactStats != null) {
                // Report compact stats too
                getStats().setCompactStats(compactStats);
                // A failure to store the properties is only logged; the in-memory compact stats
                // are already set.
                try {
                    BackupArchiveProperties props = getManifestMgr().getProperties();
                    props.setReportCompactStats(compactStats).store();
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception setting compact stats! " + e), e);
                    log.warn(d.getMessage(), d);
                }
            }
        }

        // Send the event as a copy so we don't pass the same object while the source keeps updating its state
        try {
            // If copying fails, the exception is logged and no event is sent; the stats set above
            // are kept.
            ArchiveMaintenanceStats copy = (maintenanceStats != null ? (ArchiveMaintenanceStats) Serializer.copy(maintenanceStats)
                    : null);
            sendEvent(new ArchiveMaintenanceEvent(this, copy));
        } catch (Exception e) {
            DebugException d = new DebugException(msg("Exception sending maint stats event! " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * @return The state of the KEEP FLAG at the point in backup to determine if we attempt to update or not
     */
    public final byte getKeepBlockState() {
        return keepBlockState;
    }

    /**
     * Every change is logged at info level with the caller-supplied location.
     */
    public final void setKeepBlockState(byte state, String where) {
        log.info(msg("Setting keepBlockState=" + state + " during " + where));
        this.keepBlockState = state;
    }

    /**
     * Sets the out of space flag and stats (and generates event)
     * 
     * @param outOfSpaceStats
     * @return True if the out of space state changed
     */
    public synchronized boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
        S stats = getStats();

        OutOfSpaceStats current = stats.getOutOfSpace();
        // Only a transition between null and non-null counts as a change. Replacing one non-null
        // OutOfSpaceStats with another returns false and leaves the stored stats and the event
        // untouched.
        boolean changed = (current != null && outOfSpaceStats == null) || (current == null && outOfSpaceStats != null);
        if (changed) {

            log.info(msg(outOfSpaceStats != null ? "Out of space - " + outOfSpaceStats : "Not out of space"));

            setValidating(false);

            stats.setOutOfSpace(outOfSpaceStats);
            sendEvent(new OutOfSpaceEvent(this, outOfSpaceStats));
            // Zero lets the maintenance check run immediately after either transition.
            setLastShouldRunMaintenanceTimestamp(0); // Allows checks for maintenance to start again immediately
        }

        return changed;
    }

    public boolean isRemoteRestoring() {
        RestoreStats remoteRestoreStats = getRemoteRestoreStats();
        // With no restore stats, no restore is running.
        return remoteRestoreStats != null ? remoteRestoreStats.isRestoring() : false;
    }

    public void restoreStarted(RestoreJob job) {
        if (job != null) {
            // A new RestoreStats object replaces the old one, so holders of the previous object
            // keep its final values. With a null job the old stats are left in place.
            resetRestoreStats(); // This creates a new set of restore stats for the job being run
            remoteRestoreStats.init(job);
            gatherRate();
            log.info(msg("-->> Remote Restore STARTED! " + remoteRestoreStats.toProgressString() + ", " + job + ", throttler="
                    + backupManager.getThrottler().getInfo()));
            sendEvent(new RestoreStartedEvent(this, job));
        } else {
            log.info("Remote Restore started but already cancelled, instructions are null! " + this);
        }
    }

    public void restoreStopped(RestoreJob job) {

        // We must have this variable be checked before we call remoteRestoreStats.stopped() below
        boolean alreadyStopped = remoteRestoreStats.isStopped();

        remoteRestoreStats.stopped(job);
        log.info(msg("-->> Remote Restore " + (job.isCompleted() ? "COMPLETED" : "STOPPED") + "! " + remoteRestoreStats.toProgressString()
                + ", " + job));
        gatherRate();

        // No event for a direct, local connection to a child backup set (not a backup client, direct and child)
        boolean directSource = !isBackupClient && isDirect() && isChild();

        // Don't send the event again if the restore was already stopped
        if (!directSource && !alreadyStopped) {
            sendEvent(new RestoreStoppedEvent(this, remoteRestoreStats, job));
        }

        manifestMgr.closeFilesIfUnused();

        // Explicit collection happens only when this is not a hosted destination.
        if (!backupManager.isHostedDestination()) {
            // Call garbage collection explicitly at the completion of a restore
            SystemProperties.gc("BE.restoreStopped");
        }
    }

    public void fileRestoreStarted(SecureFileVersion fileVersion) {
        gatherRate();
    }

    public void restoreBackupData(BackupData backupData) {
        remoteRestoreStats.restoreBackupData(backupData);
        gatherRate();
    }

    public void fileRestoreDone(SecureFileVersion fileVersion) {
        remoteRestoreStats.fileRestoreDone(fileVersion);
        gatherRate();
    }

    public void fileRestoreFailed(SecureFileVersion fileVersion, RestoreResult result) {
        log.warn("File restore failed! - fileVersion=" + fileVersion + ", result=" + result);
        gatherRate();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(isBackupClient ? "BC[" : "BS[").append(getIdPair());
        if (sameIdentity || child) {
            sb.append(",");
            if (isDirect()) {
                sb.append(" DIRECT");
            }
            if (sameIdentity) {
                sb.append(" SAME");
            }
            if (child) {
                sb.append(" CHILD");
            }
        }
        sb.append(", sameOwner=").append(Bool.toChar(sameOwner));
        sb.append(", backupConnected=").append(Bool.toChar(isConnected()));
        sb.append(", authorized=").append(Bool.toChar(authorized));
        sb.append(", usingForBackup=").append(Bool.toChar(usingForBackup));
        sb.append(", backupReady=").append(Bool.toChar(backupReady));
        sb.append(", backingUp=").append(Bool.toChar(backingUp));
        sb.append(", validating=").append(Bool.toChar(validating));
        sb.append(", closing=").append(Bool.toChar(closing));
        sb.append(", keepBlockState=").append(keepBlockState);
        sb.append(", con=").append(Time.getTimeString(connectTime));
        sb.append(", val=").append(Time.getTimeString(validateTime));
        sb.append(", readyCheckTime=").append(Time.getTimeString(readyCheckTime));
        // Restore stats appear only while a remote restore is running.
        if (remoteRestoreStats != null && remoteRestoreStats.isRestoring()) {
            sb.append(", remoteRestoreStats=").append(remoteRestoreStats);
        }
        sb.append(", ").append(manifestMgr);
        sb.append(", session=").append(session);
        sb.append(", syncHandler=").append(syncHandler);
        return sb.toString();
    }

    private class RateChecker {
        private static final long RATE_INTERVAL = 10000L; // 10 seconds

        /**
         * Starts at construction time, so the first call made while a session exists samples
         * immediately.
         */
        private long nextCheck = System.currentTimeMillis();
        private int checkCount;

        public RateChecker() {
        }

        public final void gatherRate() {
            Session mySession = session;
            if (mySession != null) {
                long now = System.currentTimeMillis();
                // Samples at most once per RATE_INTERVAL. With calls at 0 s, 3 s and 10 s, only
                // the calls at 0 s and 10 s read the sender.
                if (now >= nextCheck) {
                    nextCheck = now + RATE_INTERVAL;

                    double send = 0, rcv = 0, avgSend = 0, avgRcv = 0;
                    IMessageSender sender = mySession.getMessageSender();
                    // With no sender all four rates stay 0, and zeros are written into the stats.
                    if (sender != null) {
                        send = sender.getWriteRateInBytesPerSec();
                        rcv = sender.getReadRateInBytesPerSec();
                        avgSend = sender.getAverageWriteRateInBytesPerSec();
                        avgRcv = sender.getAverageReadRateInBytesPerSec();
                    }
                    S stats = getStats();
                    // Only the average rates are stored; the current rates are used just for the
                    // trace line.
                    stats.setSendRateInBytesPerSec(avgSend);
                    stats.setReceiveRateInBytesPerSec(avgRcv);

                    // Backup and restore stats receive the same figures, since both share the one
                    // session.
                    remoteRestoreStats.setSendRateInBytesPerSec(avgSend);
                    remoteRestoreStats.setReceiveRateInBytesPerSec(avgRcv);

                    checkCount++;
                    // With a 10 s interval, every sixth sample traces about once a minute, and the
                    // counter resets even when tracing is off.
                    if (checkCount >= 6) { // Log the trace every sixth check
                        if (log.isTraceEnabled()) {
                            log.trace("RATE:: " + getIdPair() + " send(cur:avg)=" + send + ":" + avgSend + ", rcv(c:a)=" + rcv + ":" + avgRcv);
                        }
                        checkCount = 0;
                    }
                }
            }
        }
    }

    public boolean shouldHidePrivateInfo() {
        // Private info is hidden only on a server side that is not a hosted destination.
        return !this.isBackupClient && !this.backupManager.isHostedDestination();
    }

    protected final boolean fine() {
        return log.isDebugEnabled();
    }

    protected final boolean finer() {
        return log.isTraceEnabled();
    }

    /**
     * msg() appends the full toString(), including manifest manager, session and sync handler;
     * msgShort() gives just the prefix.
     */
    protected final String msg(String msg) {
        return msgShort(msg + "; " + this);
    }

    protected final String msgShort(String msg) {
        // For example, "x" becomes "BC[" + id pair + ":: x; " on a client.
        return (isBackupClient ? "BC[" : "BS[") + getIdPair() + ":: " + msg + "; ";
    }

    private void logEnter(String method) {
        if (finer()) {
            log.trace(getLogName(), method, getIdPair());
        }
    }

    private void logEnter(String method, Object obj) {
        if (finer()) {
            log.trace(getLogName(), method, getIdPair() + ": " + obj);
        }
    }

    private String getLogName() {
        return LangUtils.getClassShortName(getClass()) + "->BE";
    }

    public static interface Distance {
        public static final int DIRECT = 0;
        public static final int LAN = 1;
        public static final int WAN = 2;
    }

    public class DumpManifestWork extends ABackupWork {
        private final long dumpTimestamp;
        private boolean includeDetails;
        private boolean decryptFiles;

        public DumpManifestWork(BackupEntity backupEntity, long dumpTimestamp, boolean includeDetails, boolean decryptFiles) {
            super(backupEntity);
            this.dumpTimestamp = dumpTimestamp;
            this.includeDetails = includeDetails;
            this.decryptFiles = decryptFiles;
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE; // Always use lowest priority
        }

        @Override
        public void performWork() {
            // Work is skipped when the manifest cannot be opened; otherwise it is always closed in
            // the finally block.
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    log.info(msg("Dumping manfest - dumpTimestamp=" + dumpTimestamp + ", includeDetails=" + includeDetails));
                    ICipherPair cipher128 = null;
                    // The cipher stays null unless decryption was asked for on a backup client.
                    if (decryptFiles && isBackupClient()) {
                        BackupManager bm = (BackupManager) getBackupManager();
                        cipher128 = bm.getDefaultCipherPair128();
                    }
                    manifest.dump(dumpTimestamp, includeDetails, cipher128);
                } catch (IOException e) {
                    log.warn(msg("Exception dumping manifest " + e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during dump...skipping");
            }
        }
    }

    public class VerifyBlockManifestWork extends ABackupWork {
        private final boolean deep;

        public VerifyBlockManifestWork(BackupEntity backupEntity, boolean deep) {
            super(backupEntity);
            this.deep = deep;
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE; // Always use lowest priority
        }

        @Override
        public void performWork() {
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    final ThrottlerManager.ThrottlerInstance ti = getThrottlerInstance();

                    // Verification is paced through the throttler instance's check(); increment()
                    // does nothing.
                    ProgressControl c = new ProgressControl() {
                        public void increment() throws ControlException {
                            // Progress increments are ignored; only check() is used
                        }

                        public void check() throws ControlException {
                            ti.check();
                        }
                    };

                    long numBlocksRemoved = manifest.getBlockManifest().verify(deep, c);
                    // The BMF cache is cleared and its record number reset to 0 only on a client
                    // and only when blocks were actually removed.
                    if (numBlocksRemoved > 0 && isBackupClient) {
                        log.warn(msg("Clearing BMF cache becauses blocks were removed during repair! numBlocksRemoved=" + numBlocksRemoved));
                        manifest.getBlockManifest().clear(); // eliminate any potentially deleted files from BMF
                                                                   // cache
                        ((BackupClientProperties) getManifestMgr().getProperties()).setBmfRecordNumber(0).store(); // Reset
                                                                                                                    // recordNumber
                    }
                } catch (IOException e) {
                    log.warn(msg("Exception repairing block manifest " + e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                    // Once the manifest is closed, files that are no longer used are closed too.
                    getManifestMgr().closeFilesIfUnused();
                }
            } else {
                log.info("Failed to open Manifest during BMF repair...skipping");
            }
        }
    }

    public class DiagnoseBlockManifestWork extends ABackupWork {
        private final boolean verifyChecksums;
        private final boolean dumpToCSV;

        public DiagnoseBlockManifestWork(BackupEntity backupEntity, boolean verifyChecksums, boolean dumpToCSV) {
            super(backupEntity);
            this.verifyChecksums = verifyChecksums;
            this.dumpToCSV = dumpToCSV;
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE; // Always use lowest priority
        }

        @Override
        public void performWork() {
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    manifest.diagnoseBlockManifest(verifyChecksums, dumpToCSV, getThrottlerInstance());
                } catch (IOException e) {
                    log.warn(msg("Exception diagnosing block manifest " + e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during BMF diagnose...skipping");
            }
        }
    }

    /**
     * Worker class to repair the file manifest
     */
    public class RepairFileManifestWork extends ABackupWork {
        public RepairFileManifestWork(BackupEntity backupEntity) {
            super(backupEntity);
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE; // Always use lowest priority
        }

        @Override
        public void performWork() {
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    manifest.getFileManifest().repair(getThrottlerInstance());
                    // The repair-needed flag is cleared only when repair() returns without an
                    // IOException; on failure it stays set.
                    getManifestMgr().getProperties().setFmfRepairNeeded(false).store();
                } catch (IOException e) {
                    log.warn(msg("Exception repairing file manifest " + e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during FMF repair...skipping");
            }
        }
    }

    public void manifestDirCreated(ManifestManager mgr) {
        sendEvent(new ManifestCreatedEvent(this, mgr.getManifestPath()));
    }

    public ThrottlerManager.ThrottlerInstance getThrottlerInstance() {
        return this.backupManager.getThrottler().getInstance();
    }
}
