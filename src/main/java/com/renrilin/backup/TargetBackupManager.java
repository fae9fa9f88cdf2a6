/*
 * Keeps a registry of backup entities keyed by direction and source/target guids, creates
 * BackupServer entries for source identities, attaches incoming sessions to them, and pushes
 * start/stop, enable/disable and readiness changes to every registered server. setUp must run
 * first: until it does, the publisher and both work queues are null, so enqueueing work, sending
 * events and adding listeners silently do nothing. All access to the entity map is synchronized on
 * entitiesMonitor, and callers get copied lists so per-entity work runs outside that lock.
 * tearDown undoes setUp by unsubscribing config listeners, stopping the volume watcher and closing
 * the publisher, entities and queues. Subclasses supply identity properties, related-source
 * lookup, hosting mode and restore authorization.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.ServerManifestManager;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.queue.ABackgroundWork;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.ThrottlerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controls backup manifest maintenance and archive backup.
 */
public abstract class TargetBackupManager implements IBackupManager {

    /**
     * Static so that the static fine() and finer() checks can read its level without an instance.
     */
    private static final Logger log = LoggerFactory.getLogger(TargetBackupManager.class.getName());

    private final IMessageProvider provider;
    private final IBackupIdentity self;
    private final BackupConfig backupConfig;
    /**
     * Keys come from getKey, for example "BS42|7" for a BackupServer with source 42 and target 7;
     * reads and writes must hold entitiesMonitor because a plain HashMap is used.
     */
    private final Map<String, BackupEntity> entities = new HashMap<String, BackupEntity>();
    /**
     * Used only as a lock object for the entities map; it is protected so subclasses can
     * synchronize on the same monitor when they touch entities.
     */
    protected final Object entitiesMonitor[] = new Object[0];

    private QueuePublisher publisher;
    private boolean started;
    /**
     * Written only by enableBackup; a non-null value is the reason passed to every server's
     * backupNotReady.
     */
    private BackupNotReadyCode backupNotReadyCode; // null = backup enabled
    private ILicense license;
    /**
     * Starts idle; setActive and setIdle flip it, and idleCheck uses it to decide which throttle
     * rate to reapply.
     */
    private boolean idle = true;
    /**
     * True only between a completed setUp and tearDown; it is set as the last step of setUp.
     */
    private boolean setUp;
    /**
     * Both queues stay null until setUp, and enqueueBackupWork and enqueueReplaceWork drop work
     * while they are null.
     */
    private BackgroundWorkQueue workQueue;
    private BackgroundWorkQueue replaceQueue;

    /**
     * Changed only through setCurrentBackupEntitySiteLocal, which ignores hosted destinations.
     */
    private boolean currentBackupEntitySiteLocal;
    private final ArchiveMaintenanceManager maintenanceManager;
    private final VolumeWatcher volumeWatcher;
    private final ThrottlerManager throttler;
    /**
     * Wraps this manager so config change events reach the handleEvent overloads further down.
     */
    private final IListener listener = new Listener(this);

    protected TargetBackupManager(BackupManagerContext context) {
        this.provider = context.getProvider();
        this.self = context.getSelf();
        this.backupConfig = context.getBackupConfig();
        this.volumeWatcher = context.getVolumeWatcher();
        // The run duration of this throttler is later set by setActive and setIdle from the
        // configured rates.
        throttler = new ThrottlerManager(1000);
        maintenanceManager = context.getMaintenanceManager();
        // init receives this before any subclass constructor body has run, so subclass fields are
        // not yet assigned when it executes.
        this.maintenanceManager.init(this);
    }

    public final BackupConfig getConfig() {
        return backupConfig;
    }

    /**
     * Default used for every entity; subclasses may override it to pick a manifest manager per
     * entity.
     */
    public Class<? extends ManifestManager> getManifestManagerClass(BackupEntity entity) {
        return ServerManifestManager.class;
    }

    public final ArchiveMaintenanceManager getMaintenanceManager() {
        return maintenanceManager;
    }

    public final VolumeWatcher getVolumeWatcher() {
        return volumeWatcher;
    }

    /**
     * Empty hook; subclasses override it to perform their own checks.
     */
    public void performBackupEntityCheck() {
    }

    public final ThrottlerManager getThrottler() {
        return throttler;
    }

    public final IBackupIdentity getSelf() {
        return self;
    }

    /**
     * @return null if no keyInfo, the entity is not a BackupServer, or the key type does not match the available
     * key source
     */
    public DataKey getDataKey(BackupEntity backupEntity, DataKeyInfo dataKeyInfo) {
        // Only a BackupServer with key info yields a key: with a secure key, a PrivatePassword
        // type is resolved through that key; without one, a CustomKey type wraps the info
        // directly. Every other combination, such as a secure key with a CustomKey type, falls
        // through to null.
        if (dataKeyInfo != null && backupEntity instanceof BackupServer) {
            SecureDataKey secureDataKey = ((BackupServer) backupEntity).getSecureDataKey();
            if (secureDataKey != null) {
                if (SecurityKeyType.PrivatePassword.equals(dataKeyInfo.getType())) {
                    return secureDataKey.getDataKey(dataKeyInfo.getInfo());
                }
            } else if (SecurityKeyType.CustomKey.equals(dataKeyInfo.getType())) {
                return new DataKey(dataKeyInfo.getInfo());
            }
        }
        return null;
    }

    public abstract BackupSourceIdentityProperties getBackupSourceIdentityProperties(long guid);

    public abstract boolean isHostedRestoreAuthorized(long guid);

    public abstract IBackupIdentity validatePushRestoreJob(RestoreJob restoreJob);

    /**
     * Work enqueued before setUp is lost, because the queue does not exist yet.
     */
    public final void enqueueBackupWork(ABackupWork work) {
        if (workQueue != null) {
            workQueue.enqueue(work);
        }
    }
    
    /**
     * Same rule as enqueueBackupWork, applied to the separate replace queue.
     */
    public final void enqueueReplaceWork(ABackupWork work) {
        if (replaceQueue != null) {
            replaceQueue.enqueue(work);
        }
    }
    
    /**
     * Clears the work queues and closes the sessions of the BackupEntities whose work was cleared.
     */
    public final void resetWorkQueues() {
        log.info("Resetting work queue");
        // Keyed by id pair, so an entity with many queued items across both queues is recorded,
        // and its session closed, only once.
        HashMap<String, BackupEntity> cleared = new HashMap<String, BackupEntity>();
        if(workQueue != null) {
            clearWorkQueue(workQueue, cleared);
        }
        if(replaceQueue != null) {
            clearWorkQueue(replaceQueue, cleared);
        }
        log.info("Resetting work queue- num to disconnect=" + cleared.size());
        // Sessions are closed only after both queues have been emptied, so no pending item for
        // these entities is left to run.
        for (BackupEntity be : cleared.values()) {
            log.info("Resetting work queue: disconnecting " + be.getIdPair());
            be.closeSession();
        }
    }

    private void clearWorkQueue(BackgroundWorkQueue queue, HashMap<String, BackupEntity> cleared) {
        // clear hands back the removed items; items that are not ABackupWork are dropped without
        // any session being closed.
        ABackgroundWork[] items = queue.clear();
        for (int i = 0; i < items.length; i++) {
            ABackgroundWork item = items[i];
            if (item instanceof ABackupWork) {
                ABackupWork bw = (ABackupWork) item;
                BackupEntity be = bw.getBackupEntity();
                cleared.put(be.getIdPair(), be);
            }
        }
    }

    /**
     * Null by default, meaning no retention policy; subclasses may override.
     */
    public RetentionPolicy getRetentionPolicy(BackupEntity backupEntity) {
        return null;                      
    }
    
    public void setUp(ILicense license, Collection<IBackupIdentity> sourceIdentities, IBackupListener backupListener) {
        // These checks run only when assertions are enabled; otherwise null arguments are not
        // caught here.
        assert license != null;
        assert backupListener != null;
        assert sourceIdentities != null;

        this.license = license;
        publisher = new QueuePublisher("BackupMgr");

        // Worker counts are read from config once, here, when the queues are built.
        workQueue = new BackgroundWorkQueue("Backup", backupConfig.numBackupWorkers.getValue().intValue());
        replaceQueue = new BackgroundWorkQueue("Replace", backupConfig.numReplaceWorkers.getValue().intValue());
        
        // Must come after the publisher is created, because addBackupListener ignores calls while
        // the publisher is null.
        addBackupListener(backupListener);

        // create BackupEntities
        for (IBackupIdentity source : sourceIdentities) {
            try {
                // Passing false skips registering the new source with related servers' lists; a
                // failure for one source is logged and the loop carries on with the rest.
                createBackupServer(source, false);
            } catch (BackupException e) {
                log.warn("Exception creating backup source! source=" + source + ", - e=" + e, e);
            }
        }

        // Subscribes to both throttle-rate settings so a change reapplies the throttler through
        // idleCheck.
        addConfigListeners();
        volumeWatcher.start();

        // Set last, so isSetUp reports true only after entities, queues and listeners all exist.
        setUp = true;
    }

    public void tearDown() {
        // unsubscribe from config and settings changes
        removeConfigListeners();
        volumeWatcher.stop();

        if (publisher != null) { publisher.close(); }

        // release any system resources being used by registered BackupEntities
        closeBackupEntities(); 

        if (workQueue != null) {
            workQueue.close();
        }
        if (replaceQueue != null) {
            replaceQueue.close();
        }
        setUp = false;        
        // Closes shared static state in FileContentsThread, not something owned by this instance.
        FileContentsThread.close();

        SystemOut.info(getClass(), "tearDown", "Backup torn down.");
    }

    private void addConfigListeners() {
        // Each setting is subscribed for exactly one event type, which is dispatched to the
        // matching handleEvent overload.
        backupConfig.idleThrottleRate.addListener(listener,
                BackupConfig.Events.IdleThrottleRateModifiedEvent.class);
        backupConfig.activeThrottleRate.addListener(listener,
                BackupConfig.Events.ActiveThrottleRateModifiedEvent.class);
    }

    private void removeConfigListeners() {
        backupConfig.idleThrottleRate.removeListener(listener);
        backupConfig.activeThrottleRate.removeListener(listener);
    }

    public final boolean isSetUp() {
        return setUp;
    }

    public void start() {
        // The check and set happen under the lock so that only one of several concurrent callers
        // performs the transition; the entity notifications after it run outside the lock.
        boolean changed = false;
        synchronized (this) {
            if (!isStarted()) {
                started = true;
                changed = true;
                maintenanceManager.start();
            }
        }
        if (changed) {
            // Stats are updated first, then every server is marked ready with NOT_AVAILABLE as the
            // code.
            setBackupSystemStarted(true);
            backupReady(true, BackupNotReadyCode.NOT_AVAILABLE);
        }
    }

    public void stop() {
        // Mirrors start: only the caller that actually flips started from true to false notifies
        // the entities.
        boolean changed = false;
        synchronized (this) {
            if (isStarted()) {
                started = false;
                changed = true;
                maintenanceManager.stop();
            }
        }
        if (changed) {
            setBackupSystemStarted(false);
            backupReady(false, BackupNotReadyCode.NOT_AVAILABLE);
        }
    }
    
    private void setBackupSystemStarted(boolean started) {
        // Works on a copied list, so the per-entity calls do not hold entitiesMonitor.
        List<BackupEntity> entites = getBackupEntities();
        for(BackupEntity entity : entites) {
            entity.getStats().setBackupSystemStarted(started);
        }
    }

    public final boolean isBackupEnabled() {
        return (backupNotReadyCode == null);
    }

    public final BackupNotReadyCode getBackupNotReadyCode() {
        return backupNotReadyCode;
    }

    /**
     * Uses the same lock as start and stop. Enabling restarts maintenance only if the manager is
     * started, while disabling stops it either way. For example, enableBackup(false, code) leaves
     * isBackupEnabled false and sends backupNotReady(code) to each server.
     */
    public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
        logEnter("enableBackup", "previous backupNotReadyCode=" + backupNotReadyCode + ", enable=" + enable
                + ", notReadyCode=" + notReadyCode);
        
        if (enable) {
            backupNotReadyCode = null;
            if(started) {
                maintenanceManager.start();
            }
        } else {
            backupNotReadyCode = notReadyCode;
            maintenanceManager.stop();
        }

        // Checks the invariant that a null code means enabled and a non-null code means disabled.
        assert enable ? backupNotReadyCode == null : backupNotReadyCode != null;
        // On enable, the passed code is still forwarded to each server's backupReady.
        backupReady(enable, notReadyCode);
    }

    /* ****************************** Events ****************************** */

    public final void addBackupListener(IBackupListener listener) {
        if (publisher != null) {
            // Each listener is wrapped and subscribed for IBackupEvent, so it receives every event
            // sent through sendEvent or sendEventSynchronously.
            publisher.addListener(new Listener(listener), IBackupEvent.class);
        }
    }

    public final boolean isStarted() {
        return started;
    }

    /**
     * @return the license
     */
    public final ILicense getLicense() {
        return license;
    }

    /* ****************************** Backup Sources ****************************** */

    /**
     * @return Whether this backup target allows source computers to backup to it.
     */
    public boolean isSourceBackupAllowed() {
        return true;
    }

    /**
     * @param license
     *            The license to set
     */
    public void setLicense(ILicense license) {
        this.license = license;
    }

    public final boolean isCurrentBackupEntitySiteLocal() {
        return currentBackupEntitySiteLocal;
    }

    public final void setCurrentBackupEntitySiteLocal(boolean currentBackupEntitySiteLocal, String msg) {
        // Hosted destinations never change the flag; for others, only an actual change is logged
        // and reapplies the throttle rate through idleCheck.
        if (!isHostedDestination() && this.currentBackupEntitySiteLocal != currentBackupEntitySiteLocal) {
            this.currentBackupEntitySiteLocal = currentBackupEntitySiteLocal;
            log.info("Setting site local to " + currentBackupEntitySiteLocal + "; " + msg);
            idleCheck();
        }
    }

    /**
     * Triggers a backup event that will be forwarded to all backup listeners.
     * <P>
     * NOTE: event will be processed on an asynchronous queue.
     * 
     * @param event
     *            The backup event.
     */
    public final void sendEvent(IBackupEvent event) {
        // Events sent before setUp are dropped.
        if (publisher != null) {
            publisher.send(event);
        }
    }

    /**
     * Triggers a backup event that will be forwarded to all backup listeners.
     * <P>
     * NOTE: event will be dispatched synchronously.
     * 
     * @param event
     *            The backup event.
     */
    public final void sendEventSynchronously(IBackupEvent event) {
        // Unlike sendEvent, this is dispatched on the caller's thread; it is also dropped when no
        // publisher exists.
        if (publisher != null) {
            publisher.sendSynch(event);
        }
    }

    /* ****************************** Connections ****************************** */

    /**
     * Convienience method that creates a BackupServer and adds it to the relatedSources
     */
    public final BackupServer createBackupServer(IBackupIdentity source) throws BackupException {
        // Passing true also adds the new source to the related lists of servers already registered
        // for its related sources.
        return createBackupServer(source, true);
    }

    /**
     * Creates backup server, regardless of whether it's child or not. An existing BackupServer for the same
     * source/target pair is reused rather than overwritten.
     */
    private BackupServer createBackupServer(IBackupIdentity source, boolean addToRelated) throws BackupException {
        if (finer()) {
            logEnter("createBackupServer", "source" + source + ", addToRelated=" + addToRelated);
        }
        try {
            // These values are read from the identity as passed in, before the child swap below,
            // so a child's own manifest path and allotment are used.
            String manifestPath = buildManifestPath(source);
            long allottedCapacity = source.getAllotted();
            boolean allottedForAllRelated = source.isAllottedForAllRelated();
            boolean isUsingForBackup = source.isSource();
            boolean child = source.isChild();

            BackupServer backupSource;
            boolean created = false;
            IBackupIdentity target;
            // For a child the roles are swapped: the entity key becomes self as source and the
            // child as target.
            if (child) {
                // if it's a child, we flip client & server: the client is some child client, and this is the source!
                log.debug("Child server, flipping to be the client. " + source);
                target = source;
                source = self;
            } else {
                target = self;
            }

            // Lookup and insert share one lock, so concurrent calls for the same pair create one
            // server and later calls reuse it.
            synchronized (entitiesMonitor) {
                backupSource = getBackupServer(source.getGuid(), target.getGuid());
                if (backupSource == null) {
                    BackupEntityContext ctx = new BackupEntityContext(this, manifestPath, source, target);
                    backupSource = new BackupServer(ctx, isUsingForBackup);
                    addBackupEntity(backupSource);
                    created = true;
                    log.debug("Backup server created - " + backupSource);
                }
            }

            // set the allotted cap
            backupSource.setAllottedCapacity(allottedCapacity, allottedForAllRelated);

            // Manifest setup and related-source wiring happen only for a server created by this
            // call.
            if (created) {
                ManifestManager mgr = backupSource.getManifestMgr();
                // The manifest is initialized only if it is available and the server is either
                // used for backup or already has properties; a pending migration skips
                // initialization.
                if (mgr.isAvailable() && (backupSource.isUsingForBackup() || mgr.propertiesExists())) {
                    try {
                        // Don't auto migrate of source when creating a backup server!
                        if (!mgr.getProperties().isMigrationNeeded()) {
                            mgr.initialize();
                        } else {
                            log.info("Migration needed, skipping initialize when creating backup server! "
                                    + backupSource);
                        }
                    } catch (IOException e) {
                        log.info("Exception getting properties when creating backup server! " + backupSource + ", " + e);
                    }
                }

                if (!child) {
                    // set relatedSources
                    boolean isOverridingSource = source.getSourceGuid() != null;
                    // for overriding, use the 'sourceGuid' to get the 'other' guid. relatedSources implies other
                    // identities associated with the SAME source.
                    long actualSourceGuid = (isOverridingSource) ? source.getSourceGuid() : source.getGuid();
                    // if we're overriding we want to form the 'other', so we DO include self. If we aren't
                    // then we have to register our source with all the others...
                    boolean includeSelfInRelatedIdentities = isOverridingSource;
                    // For example, identity 5 overriding source 3 looks up the identities of 3
                    // including self; a plain identity 5 looks up its own related identities
                    // excluding itself.
                    Collection<IBackupIdentity> relatedSources = getRelatedSourceIdentities(actualSourceGuid,
                        includeSelfInRelatedIdentities);
                    if (relatedSources != null) {
                        backupSource.addRelatedSources(relatedSources);

                        // Back-registration happens only on the public path and only for
                        // non-overriding sources.
                        if (addToRelated && !isOverridingSource) {
                            for (IBackupIdentity relatedSource : relatedSources) {
                                // add the current source to the related source's BackupServer's related sources
                                BackupServer relatedBackupSource = getBackupServer(relatedSource.getGuid(),
                                    target.getGuid());
                                if (relatedBackupSource != null) {
                                    relatedBackupSource.addRelatedSource(source);
                                } else {
                                    log.trace("BackupServer NOT FOUND for relatedSource=" + relatedSource);
                                }
                            }
                        }
                    }
                }
            }
            return backupSource;

        } catch (Exception e) {
            // Any exception, including runtime ones, is rethrown as BackupException with the
            // original as its cause.
            throw new BackupException("Exception creating backup server! source=" + source + ", - e=" + e, e);
        }
    }

    protected String buildManifestPath(IBackupIdentity source) {
        return source.getManifestPath();
    }

    public abstract boolean isHostedDestination();

    protected abstract Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceGuid,
            boolean includeSelfInRelatedIdentities) throws Exception;

    /**
     * Returns false for a null session. If no server is registered yet, it waits one second and
     * looks once more; a second miss also returns false.
     */
    public final boolean connectServer(long sourceGuid, long targetGuid, Session session) {
        if (finer()) {
            logEnter("connectServer", "sourceGuid=" + sourceGuid + ", session=" + session);
        }
        if (session == null) {
            log.warn("Session is null while connecting sourceGuid=" + sourceGuid);
            return false;
        }
        BackupServer backupSource = null;

        backupSource = getBackupServer(sourceGuid, targetGuid);
        if (backupSource == null) {
            log.warn("Backup server not found, wait 1s & retry for sourceGuid=" + sourceGuid);
            ThreadUtils.delay(1000);
            backupSource = getBackupServer(sourceGuid, targetGuid);
        }

        if (backupSource != null) {
            backupSource.connect(session);
            return true;
        } else {
            log.warn("No backup server for sourceGuid=" + sourceGuid);
            return false;
        }
    }

    /**
     * Returns null when no server is registered for the pair; otherwise the server is authorized
     * and then marked ready with NOT_AVAILABLE.
     */
    public BackupServer authorizeServer(long sourceGuid, long targetGuid) {
        if (finer()) {
            logEnter("authorizeServer", "sourceGuid=" + sourceGuid);
        }
        BackupServer backupSource = getBackupServer(sourceGuid, targetGuid);
        if (backupSource != null) {
            backupSource.authorize();
            // mark the newly authorized server ready for backup
            backupSource.backupReady(BackupNotReadyCode.NOT_AVAILABLE);
        } else {
            log.warn("No BackupServer for sourceGuid=" + sourceGuid);
        }
        return backupSource;
    }

    /**
     * Disconnects every entity whose remote id matches; the returned value is the result for the
     * last entity visited, and false when none match.
     */
    public boolean disconnect(long uid, Session session) {
        assert uid > 0;
        boolean disconnected = false;
        Collection<BackupEntity> copy = getBackupEntities(uid);
        for (BackupEntity entity : copy) {
            disconnected = entity.disconnect(session);
        }
        return disconnected;
    }

    /**
     * Acts only on a connected entity, disconnecting it with that entity's own session.
     */
    public final boolean disconnect(boolean backupTarget, long sourceId, long targetId) {
        boolean disconnected = false;
        BackupEntity be = getBackupEntity(backupTarget, sourceId, targetId);
        if (be != null && be.isConnected()) {
            Session session = be.getSession();
            disconnected = be.disconnect(session);
        }
        return disconnected;
    }

    /**
     * Returns 0 when the provider is not a MessageProvider.
     */
    protected double getAverageSendRate() {
        if (provider instanceof MessageProvider) {
            return ((MessageProvider) provider).getAverageSendRate();
        }
        return 0f;
    }

    /**
     * Does nothing when the provider is not a MessageProvider.
     */
    protected void setSendRateLimit(long bytesPerSecond) {
        if (provider instanceof MessageProvider) {
            ((MessageProvider) provider).setSendRateLimit(bytesPerSecond);
        }
    }

    /**
     * Returns a snapshot; later changes to the registry do not show up in it.
     */
    public final List<BackupEntity> getEntities() {
        synchronized (entitiesMonitor) {
            return new ArrayList<BackupEntity>(entities.values());
        }
    }

    /**
     * backupTarget selects the "BT" or "BS" key prefix; returns null when no entity is registered
     * under that key.
     */
    public final BackupEntity getBackupEntity(boolean backupTarget, long sourceId, long targetId) {
        BackupEntity entity;
        synchronized (entitiesMonitor) {
            String key = getKey(backupTarget, sourceId, targetId);
            entity = entities.get(key);
        }
        return entity;
    }

    /**
     * put replaces any entity already stored under the same key without closing it.
     */
    protected void addBackupEntity(BackupEntity entity) {
        synchronized (entitiesMonitor) {
            entities.put(getKey(entity), entity);
        }
    }

    /**
     * The entity is closed after the lock is released; the result tells whether anything was
     * registered under the key.
     */
    protected boolean removeBackupEntity(boolean backupTarget, long sourceId, long targetId) {
        BackupEntity entity = null;
        synchronized (entitiesMonitor) {
            entity = entities.remove(getKey(backupTarget, sourceId, targetId));
        }
        if (entity != null) {
            entity.closeEntity();
        }
        return (entity != null);
    }

    /**
     * The parameter is replaced by the instance actually removed from the map. The manifest is
     * deleted and backup use cleared only when an entity was registered under that key; otherwise
     * nothing happens and false is returned.
     */
    protected boolean deleteBackupEntity(BackupEntity entity) {
        synchronized (entitiesMonitor) {
            entity = entities.remove(getKey(entity));
        }
        if (entity != null) {
            log.info("DELETING backup entity! - entity=" + entity);
            entity.closeEntity();
            entity.getManifestMgr().delete();
            entity.setUsingForBackup(false, true);
        }
        return (entity != null);
    }

    /**
     * Matches sessions with equals and skips entities that have no session.
     */
    protected Collection<BackupEntity> getBackupEntities(Session session) {
        List<BackupEntity> found = new ArrayList<BackupEntity>();
        synchronized (entitiesMonitor) {
            for (BackupEntity entity : entities.values()) {
                Session s = entity.getSession();
                if (s != null && s.equals(session)) {
                    found.add(entity);
                }
            }
        }
        return found;
    }

    protected Collection<BackupEntity> getBackupEntities(long uid) {
        List<BackupEntity> found = new ArrayList<BackupEntity>();
        synchronized (entitiesMonitor) {
            for (BackupEntity entity : entities.values()) {
                if (entity.getRemoteId() == uid) {
                    found.add(entity);
                }
            }
        }
        return found;
    }
    
    /**
     * Closes all the backup entities.
     */
    protected void closeBackupEntities() {
        // The map is emptied under the lock so no new lookup finds these entities; closing then
        // runs without the lock, one by one for non-hosted targets and in parallel for hosted
        // ones.
        List<BackupEntity> copy;
        synchronized (entitiesMonitor) {
        	copy = new ArrayList<BackupEntity>(entities.values());
            entities.clear();
        }

        if(!isHostedDestination()) {
        	for(BackupEntity entity : copy) {
        		entity.closeEntity();
        	}
        } else {
        	parallelCloseEntities(copy);
        }
    }

	/**
	 * Polls every 500 ms for up to 45 seconds until the queue reports no items, then closes the
	 * queue in finally even if enqueueing failed. For example, 200 entities with 4 workers are
	 * closed four at a time.
	 */
	private void parallelCloseEntities(List<BackupEntity> copy) {
		int numCloseWorkers = getConfig().numCloseWorkers.getValue().intValue();
		log.info(("Starting parallel close entities. numCloseWorkers=" + numCloseWorkers) + ", numEntities=" + copy.size());
		if(copy.isEmpty()) {
			log.info("No entities, skipping close.");
			return;
		}
		// A dedicated queue, so closing entities does not compete with backup or replace work.
		BackgroundWorkQueue queue = new BackgroundWorkQueue("CloseEntity", numCloseWorkers);
		try {
			for(final BackupEntity backupEntity : copy) {
				queue.enqueue(new ABackupWork(backupEntity) {
					public void performWork() {
						backupEntity.closeEntity();
					}
				});
			}
			long start = System.currentTimeMillis();
			// 45 * 1000 ms gives the 45-second limit.
			long maxWait = (45*1000);
			while((System.currentTimeMillis() - start) < maxWait) {
				if(queue.size() == 0) {
					break;
				}
				ThreadUtils.sleep(500);
			}
		} finally {
			queue.close();
			log.info("DONE with parallel close entities.");
		}
	}

    /**
     * Same snapshot as getEntities.
     */
    public final List<BackupEntity> getBackupEntities() {
        synchronized (entitiesMonitor) {
            return new ArrayList<BackupEntity>(entities.values());
        }
    }

    /**
     * Keeps only BackupServer entries; the list is presized to the full map size.
     */
    public final List<BackupServer> getBackupServers() {
        List<BackupServer> copy;
        synchronized (entitiesMonitor) {
        	copy = new ArrayList<BackupServer>(entities.size());
        	for(BackupEntity entity : entities.values()) {
        		if(entity instanceof BackupServer) {
        			copy.add((BackupServer)entity);
        		}
        	}
        }
        return copy;
    }

    /**
     * Returns true on the first server found restoring.
     */
    public final boolean isRemoteRestoreInProgress() {
        List<BackupServer> sources = getBackupServers();
        for (BackupServer backupSource : sources) {
            if (backupSource.isRemoteRestoring()) {
                return true;
            }
        }
        return false;
    }

    public final BackupServer getBackupServer(long sourceId) {
        // defaults to local targetId
        return getBackupServer(sourceId, self.getGuid());
    }

    public final BackupServer getBackupServer(BackupId backupId) {
        return getBackupServer(backupId.getSourceGuid(), backupId.getTargetGuid());
    }

    /**
     * The false flag selects the "BS" key, and the type check returns null for anything that is
     * not a BackupServer.
     */
    public final BackupServer getBackupServer(long sourceGuid, long targetGuid) {
        BackupEntity entity = getBackupEntity(false, sourceGuid, targetGuid);
        return (entity != null && (entity instanceof BackupServer)) ? (BackupServer) entity : null;
    }

    /**
     * Works on a snapshot; each server gets backupReady or backupNotReady with the same code.
     */
    public final void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
        Collection<BackupServer> copy = getBackupServers();
        for(BackupServer source : copy) {
            if (ready) {
                source.backupReady(notReadyCode);
            } else {
                source.backupNotReady(notReadyCode);
            }
        }
    }

    public final void removeBackupServer(long sourceId, long targetId) {
        removeBackupEntity(false, sourceId, targetId);
    }

    public final void deleteBackupServer(BackupServer source) {
        deleteBackupEntity(source);
    }

    /**
     * A rate of 0 or less falls back to 20, and the run duration is the rate times 10; for example
     * a rate of 20 gives 200.
     */
    public void setActive() {
        idle = false;
        int activeThrottleRate = backupConfig.activeThrottleRate.getValue().intValue();
        if (activeThrottleRate <= 0) {
            log.debug("activeThrottleRate is 0, setting to active default of 20");
            activeThrottleRate = 20;
        }
        int activeRunDuration = activeThrottleRate * 10;
        throttler.setRunDuration(activeRunDuration);
    }

    /**
     * Run duration is the idle rate times 10, with no fallback; for example a rate of 5 gives 50
     * and a rate of 0 gives 0.
     */
    public void setIdle(boolean force) {
        idle = true;
        int idleRunDuration = backupConfig.idleThrottleRate.getValue().intValue() * 10;
        throttler.setRunDuration(idleRunDuration);
    }

    public final boolean isIdle() {
        return idle;
    }

    /**
     * Reapplies the rate for the current mode, which is why config changes and site-local changes
     * both end here.
     */
    protected final void idleCheck() {
        if (isIdle()) {
            setIdle(false);
        } else {
            setActive();
        }
    }

    /**
     * A BackupClient maps to the "BT" prefix and anything else to "BS".
     */
    protected String getKey(BackupEntity entity) {
        return getKey(entity instanceof BackupClient, entity.getSourceId(), entity.getTargetId());
    }

    /**
     * Both throttle-rate events just reapply the current mode's rate.
     */
    public final void handleEvent(BackupConfig.Events.IdleThrottleRateModifiedEvent event) {
        idleCheck();
    }

    public final void handleEvent(BackupConfig.Events.ActiveThrottleRateModifiedEvent event) {
        idleCheck();
    }

    /**
     * For example, getKey(false, 42, 7) builds "BS42|7".
     */
    protected final String getKey(boolean backupTarget, long sourceId, long targetId) {
        return (backupTarget ? "BT" : "BS") + sourceId + "|" + targetId;
    }

    /* ****************************** Logging ****************************** */

    protected static final boolean fine() {
        // Debug level is treated as fine and trace level as finer.
        return log.isDebugEnabled();
    }

    protected static final boolean finer() {
        return log.isTraceEnabled();
    }

    /**
     * Passes the class name, method and detail to trace.
     */
    private void logEnter(String method, Object obj) {
        log.trace("TargetBackupManager", method, obj);
    }

    /**
     * Dumps manager state, every entity with its stats and manifest, then maintenance, volume
     * watcher and queue state.
     */
    public void log() {
        log.info("TargetBackupManager=" + this);
        log.info("TargetBackupManager.self=" + self);
        log.info("TargetBackupManager.license=" + license);
        log.info("TargetBackupManager.provider=" + provider);
        List<BackupEntity> entities = getBackupEntities();
        for (BackupEntity entity : entities) {
            log.info("+++++++++++++++");
            log.info("TargetBackupManager.backupEntity=" + entity);
            log.info("TargetBackupManager.backupEntity.stats=" + entity.getStats());
            entity.getManifestMgr().log();
        }
        maintenanceManager.log();
        volumeWatcher.log();
        logWorkQueues();
    }

	/**
	 * Each queue is logged only if setUp has created it.
	 */
	public void logWorkQueues() {
		if(workQueue != null) {
            workQueue.log();
        }
        if(replaceQueue != null) {
            replaceQueue.log();
        }
	}

    /**
     * Default for capacity and state checks: these hooks report capacity, no blocking, no lockdown
     * and no move or balance in progress unless a subclass overrides them.
     */
    public boolean hasCapacity(long srcGuid, long dstGuid) {
       return true;
    }

    public boolean hasMountPointCapacity(long srcGuid) {
        return true;
    }

    public boolean isBlocked(long guid) {
        return false;
    }

    public boolean isLockedDown(long guid) {
        return false;
    }

    public boolean isBeingMoved(BackupServer backupSource) {
        return false;
    }
    
    public boolean isBeingBalanced(BackupServer backupSource) {
        return false;
    }

    /**
     * The not-ready code is included only when backup is disabled.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TargetBackupManager[");
        buffer.append("setUp = ").append(setUp);
        buffer.append(", started = ").append(started);
        buffer.append(", idle = ").append(idle);
        boolean backupEnabled = isBackupEnabled();
        buffer.append(", backupEnabled = ").append(backupEnabled);
        if (!backupEnabled) {
            buffer.append(", backupNotReadyCode = ").append(backupNotReadyCode);
        }
        buffer.append(", throttler = ").append(throttler);
        buffer.append("]");
        return buffer.toString();
    }
}
