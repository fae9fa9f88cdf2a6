/*
 * Runs the client side of backup: it owns one backup client per target identity, the backup sets
 * manager, the selector that decides which backups run, the root paths and the ciphers built from
 * the data key. setUp wires these together in a fixed order: volume handlers, then data key, then
 * clients, then the sets manager and selector. tearDown undoes that order. Most state changes end
 * in wakeupSelector with a WakeupCode: license, enable or disable, start or stop, disconnect, and
 * entity events arriving through the handleEvent overloads. Configuration and path changes set a
 * validation flag on every client and then wake the selector. The ciphers are swapped only through
 * setDataKey, which stops running backups first.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.BackupSetDestinationsChangedEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.BackupSetRetentionPolicyChangedEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.backup.ManifestCreatedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ErrorRescanEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.manifest.StopScanEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.ClientManifestManager;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.ManifestVolumeHandler;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.BackupSetsManager;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.backup.selector.BackupSelector;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.os.RootPaths;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Abstract: subclasses report system paused, busy and battery state, react to the watcher becoming
 * unavailable, and compute the next backup timestamp.
 */
public abstract class BackupManager extends TargetBackupManager implements IBackupListener {

	private static final Logger log = LoggerFactory.getLogger(BackupManager.class.getName());
	/**
	 * The sets manager, selector and roots are built in the constructor but only registered as
	 * volume handlers and started in setUp.
	 */
	private final BackupSetsManager backupSetsManager;
	private final BackupSelector backupSelector;
	private final RootPaths roots;

	/**
	 * Null means no data key is installed; hasDataKey, getDataKey and getDefaultCipherPair128 all
	 * derive their answers from this one field.
	 */
	private BackupCiphers backupCiphers;

	protected final IListener listener = new Listener(this);

	/**
	 * Created in setUp and removed from the volume watcher in tearDown, so it is null before setUp
	 * runs.
	 */
	private ManifestVolumeHandler manifestVolumeHandler;

	protected BackupManager(BackupManagerContext context) {
		super(context);
		roots = new RootPaths();
		backupSetsManager = new BackupSetsManager(this);
		backupSelector = new BackupSelector(this);
	}

	@Override
	public final Class<? extends ManifestManager> getManifestManagerClass(BackupEntity entity) {
		// Backup clients get a ClientManifestManager; every other entity kind falls back to the
		// superclass choice.
		return (entity instanceof BackupClient) ? ClientManifestManager.class : super.getManifestManagerClass(entity);
	}

	public void setUp(ILicense license, Collection<IBackupIdentity> sourceIdentities, Collection<IBackupIdentity> targetIdentities,
		IBackupListener backupListener, DataKey dataKey) {
		// Only the source identities go to the superclass; the target identities are used below to
		// create clients.
		super.setUp(license, sourceIdentities, backupListener);
		manifestVolumeHandler = new ManifestVolumeHandler(this);
		super.getVolumeWatcher().addHandler(manifestVolumeHandler);
		super.getVolumeWatcher().addHandler(backupSetsManager);
		super.getVolumeWatcher().addHandler(roots);
		// Passing deletionConfirmed=false means no client is told about a key change during setup.
		setDataKey(dataKey, false, false);
		for (IBackupIdentity target : targetIdentities) {
			try {
				// A target that fails to build is logged and skipped, so one bad identity does not
				// abort setup of the rest.
				createBackupClient(target);
			} catch (BackupException e) {
				log.warn("Exception creating backup target! " + "target=" + target + ", - e=" + e, e);
			}
		}
		// The sets manager is set up before the selector starts, and the SetUp wakeup asks the
		// selector for its first evaluation once all parts are running.
		backupSetsManager.setUp();
		backupSelector.start(true);
		backupSetsManager.start();
		wakeupSelector(WakeupCode.SetUp);
	}

	public final void setDataKey(DataKey key, boolean deletionConfirmed, boolean forceValidateClients) {
		// Before setup this returns early without touching the ciphers, so a key passed here is
		// dropped rather than stored for later.
		if (!isSetUp()) {
			log.info("BackupManager is not setup when setting data key. " + "key=" + key + ", deletionConfirmed=" + deletionConfirmed);
			return;
		}
		// The keys count as the same when both are absent or when the new key equals the installed
		// one. For example, if key K is installed and K is set again, only forceValidateClients
		// can trigger validation.
		boolean same =
			(backupCiphers == null && key == null) ||
				(backupCiphers != null && key != null && key.equals(backupCiphers.getDataKey()));

		if (!same) {
			// Only MD5 checksums of the old and new keys are logged, never the key bytes.
			ByteArray oldKey = (backupCiphers != null) ? backupCiphers.getDataKey() : null;
			MD5Value oldKeyChecksum = (oldKey != null) ? oldKey.getChecksum() : null;
			MD5Value keyChecksum = (key != null) ? key.getChecksum() : null;

			log.info("Data key changed. " + "oldKeyChecksum=" + oldKeyChecksum + ", keyChecksum=" + keyChecksum);
			// Running backups are stopped before the ciphers object is replaced or cleared. A null
			// key leaves the manager with no ciphers.
			stopAllBackups();
			backupCiphers = null;
			if (key != null) {
				backupCiphers = new BackupCiphers(key);
				// Clients hear about the change only when a new non-null key is installed and
				// deletion was confirmed; clearing the key never notifies them.
				if (deletionConfirmed) {
					log.info("DATA KEY CHANGED - DELETION CONFIRMED");
					dataKeyChanged(keyChecksum);
				}
			}
		}
		// A key change, or an explicit request, marks every client for revalidation.
		if (!same || forceValidateClients) {
			validateClients();
		}
	}

	public final boolean hasDataKey() {
		return backupCiphers != null;
	}

	public final DataKey getDataKey() {
		return backupCiphers != null ? backupCiphers.getDataKey() : null;
	}

	public final BackupCiphers getBackupCiphers() {
		return backupCiphers;
	}

	public final ICipherPair getDefaultCipherPair128() {
		return backupCiphers != null ? backupCiphers.getDefaultCipherPair128() : null;
	}

	@Override
	protected Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceId, boolean includeSource) {
		// Default implementations: no related source identities, hosted restores authorized for
		// any source guid, and push restore jobs validated to null.
		return null;
	}

	@Override
	public boolean isHostedRestoreAuthorized(long sourceGuid) {
		return true;
	}

	@Override
	public IBackupIdentity validatePushRestoreJob(RestoreJob job) {
		return null;
	}

	public abstract boolean isSystemPaused();

	public abstract boolean isSystemBusy();

	public abstract boolean isBatteryBlocked();

	@Override
	public void tearDown() {
		if (finer()) {
			logEnter("tearDown");
		}
		// The selector is stopped first so it schedules no new work while scheduled files are
		// flushed with a 2500 limit and the sets manager is torn down.
		backupSelector.stop();
		backupSetsManager.flushScheduledFiles(2500L);
		backupSetsManager.tearDown();
		stop();
		super.getVolumeWatcher().removeHandler(manifestVolumeHandler);
		super.getVolumeWatcher().removeHandler(backupSetsManager);
		super.getVolumeWatcher().removeHandler(roots);
		super.tearDown();
	}

	@Override
	public final void setLicense(ILicense license) {
		ILicense old = getLicense();
		super.setLicense(license);

		// Backup set permissions are rechecked against the new license before the old and new
		// licenses are compared.
		backupSetsManager.checkPermissions();

		// The comparisons below run only when both the old and new license are non-null. The
		// selector wakeup at the end runs in every case.
		if (old != null && license != null) {
			boolean realtime = license.isAuthorized(C42PermissionBackup.Backup.REALTIME);
			boolean oldRealtime = old.isAuthorized(C42PermissionBackup.Backup.REALTIME);
			// When realtime permission flips either way, every backup set on every client gets its
			// next backup timestamp recalculated, tagged "License changed".
			if (realtime != oldRealtime) {
				List<BackupClient> targets = getBackupClients();
				for (BackupClient target : targets) {
					for (FileTodoStats fts : ((BackupClientStats) target.getStats()).getAllFileTodoStats()) {
						target.setNextBackupTimestamp(fts.getBackupSetId(), "License changed");
					}
				}
			}

			// Backup permission was just granted: ask connected backup targets for a ready check.
			if (license.isAuthorized(C42PermissionBackup.Backup.BACKUP) && !old.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
				log.info("Backup permission added during license change, perform backup ready check. " + license);
				List<BackupClient> targets = getBackupClients();
				for (BackupClient target : targets) {
					if (target.isUsingForBackup() && target.isConnected()) {
						target.sendBackupReadyCheck();
					}
				}
			}
		}
		wakeupSelector(WakeupCode.SetLicense);
	}

	@Override
	public void start() {
		// super.start runs only when not already started, but the wakeup and usage stats are sent
		// on every call, so a repeated start still rebroadcasts.
		logEnter("start", "isStarted()=" + isStarted());

		if (!isStarted()) {
			super.start();
		}

		wakeupSelector(WakeupCode.StartBackupManager);
		sendAllBackupUsageStats();
	}

	@Override
	public void stop() {
		// The sets manager is stopped and stats are sent even when the manager was already
		// stopped.
		logEnter("stop", "isStarted()=" + isStarted());

		if (isStarted()) {
			super.stop();
		}

		getBackupSetsManager().stop();
		wakeupSelector(WakeupCode.StopBackupManager);
		sendAllBackupUsageStats();
	}
	/**
	 * Pushes refreshed usage stats from each backup client.
	 */
	private void sendAllBackupUsageStats() {
		List<BackupClient> backupTargets = getBackupClients();
		for (BackupClient backupTarget : backupTargets) {
			backupTarget.updateAndSendBackupUsageStats(true, false);
		}
	}
	@Override
	public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
		// Calling with the current state is a no-op and sends no wakeup.
		if (isBackupEnabled() == enable) {
			return;
		}

		super.enableBackup(enable, notReadyCode);

		// Enabling restarts the sets manager; disabling does not stop it here.
		if (enable) {
			getBackupSetsManager().start();
		}
		wakeupSelector(enable ? WakeupCode.EnableBackup : WakeupCode.DisableBackup);
	}

	public void wakeupSelector(WakeupCode wakeupCode) {
		backupSelector.wakeup(wakeupCode);
	}

	public final BackupSetsManager getBackupSetsManager() {
		return backupSetsManager;
	}

	public final RootPaths getRoots() {
		return roots;
	}

	public final BackupClient createBackupClient(IBackupIdentity target) throws BackupException {
		if (finer()) {
			logEnter("createBackupClient", "target=" + target);
		}
		try {
			// The local identity is the source, and the target's isTarget flag decides whether the
			// new client is used for backup.
			IBackupIdentity source = getSelf();
			boolean isUsingForBackup = target.isTarget();
			boolean created = false;
			BackupClient backupTarget;
			// Lookup and insert share entitiesMonitor, so concurrent calls for the same target
			// create only one client, and later calls return it unchanged.
			synchronized (entitiesMonitor) {
				backupTarget = getBackupClient(source.getGuid(), target.getGuid());
				if (backupTarget == null) {
					// Each client's manifest lives under the configured cache path plus the target
					// guid. For example, "/cache" and guid 42 give "/cache/42".
					String manifestPath = getConfig().cachePath.getValue() + "/" + target.getGuid();
					BackupEntityContext ctx = new BackupEntityContext(this, manifestPath, source, target);
					backupTarget = new BackupClient(ctx, isUsingForBackup);

					addBackupEntity(backupTarget);
					created = true;
					log.debug("Backup client created - " + backupTarget);
				}
			}

			// Manifest initialization runs outside the lock and only for a newly created client
			// that is used for backup.
			if (created && backupTarget.isUsingForBackup()) {
				backupTarget.getManifestMgr().initialize();
			}

			return backupTarget;
		} catch (Exception e) {
			throw new BackupException("Exception creating backup client! " + "target=" + target + ", - e=" + e, e);
		}
	}

	public final boolean connectClient(long sourceGuid, long targetGuid, Session session) {
		if (finer()) {
			logEnter("connectClient", "targetGuid=" + targetGuid + ", session=" + session);
		}
		// Returns false and logs a warning when no client exists for the pair; otherwise hands the
		// session to that client.
		BackupClient backupTarget = getBackupClient(sourceGuid, targetGuid);
		if (backupTarget != null) {
			backupTarget.connect(session);
			return true;
		} else {
			log.warn("No backup client for targetGuid=" + targetGuid);
			return false;
		}
	}

	public BackupClient authorizeClient(long sourceGuid, long targetGuid) {
		if (finer()) {
			logEnter("authorizeTarget", "targetGuid=" + targetGuid);
		}
		// Returns the client after authorizing it, or null when none exists for the pair.
		BackupClient backupTarget = getBackupClient(sourceGuid, targetGuid);
		if (backupTarget != null) {
			backupTarget.authorize();
		} else {
			log.warn("No backup target for targetGuid=" + targetGuid);
		}
		return backupTarget;
	}

	@Override
	public final boolean disconnect(long uid, Session session) {
		// The selector is woken whether or not anything was disconnected.
		boolean disconnected = super.disconnect(uid, session);
		wakeupSelector(WakeupCode.Disconnect);
		return disconnected;
	}

	@Override
	protected String buildManifestPath(IBackupIdentity source) {
		// The source's own manifest path wins. Otherwise the configured default is used and
		// written back onto the source, and it is an error if neither has a value.
		String manifestPath = source.getManifestPath();
		if (!LangUtils.hasValue(manifestPath)) {
			manifestPath = getConfig().manifestPath.getValue();
			if (!LangUtils.hasValue(manifestPath)) {
				throw new DebugRuntimeException("manifestPath is NULL! " + this);
			}
			source.setManifestPath(manifestPath);
		}
		// Child identities share their parent's directory. For example, config "/m" and a child of
		// parent 7 give "/m/7".
		long pathGuid = source.isChild() ? source.getParentGuid() : source.getGuid();
		return manifestPath + "/" + pathGuid;
	}

	public abstract void watcherUnavailable();

	// BackupClient stuff

	public final List<BackupClient> getBackupClients() {
		// Builds a new list holding only the BackupClient entities, so callers can iterate it and
		// add or remove items without changing the entity set.
		List<BackupClient> copy = new ArrayList<BackupClient>(getEntities().size());
		for (BackupEntity entity : getEntities()) {
			if (entity instanceof BackupClient) {
				copy.add((BackupClient) entity);
			}
		}
		return copy;
	}

	/**
	 * True as soon as any client is used for backup; false when there are no clients.
	 */
	public final boolean hasBackupTargetsBeingUsed() {
		List<BackupClient> backupTargets = getBackupClients();
		for (BackupClient backupTarget : backupTargets) {
			if (backupTarget.isUsingForBackup()) {
				return true;
			}
		}
		return false;
	}

	public final BackupClient getBackupClient(long targetId) {
		// Uses the local identity as the source guid.
		return getBackupClient(getSelf().getGuid(), targetId);
	}

	public BackupClient getBackupClient(long sourceGuid, long targetGuid) {
		BackupEntity entity = getBackupEntity(true, sourceGuid, targetGuid);
		return (entity != null && entity instanceof BackupClient) ? (BackupClient) entity : null;
	}

	public final void removeBackupClient(long targetGuid) {
		long sourceGuid = getSelf().getGuid();
		removeBackupClient(sourceGuid, targetGuid);
	}

	public final void removeBackupClient(long sourceId, long targetId) {
		// The backup sets are refreshed even when no entity matched and nothing was removed.
		if (removeBackupEntity(true, sourceId, targetId)) {
			log.debug("BackupClient removed! - targetId=" + targetId);
		}
		backupSetsManager.updateBackupSets();
	}

	public final void deleteBackupClient(BackupClient target) {
		// The remote id is read before deletion so the log line can still name it.
		long targetId = target.getRemoteId();
		if (deleteBackupEntity(target)) {
			log.debug("BackupTarget deleted! - targetId=" + targetId);
		}
		backupSetsManager.updateBackupSets();
	}

	public void setRequestedBackupTarget(BackupClient target, Long backupSetId) {
		// The selector records requests per target id and backup set id; the matching clear
		// happens when a backup completes.
		backupSelector.setRequestedTarget(target.getTargetId(), backupSetId);
	}

	public final void clearRequestedBackupTarget(BackupClient target, Long backupSetId) {
		backupSelector.clearRequestedTarget(target.getTargetId(), backupSetId);
	}

	public void handleBackupSetRemoved(Long setId) {
		List<BackupClient> clients = getBackupClients();
		for (BackupClient client : clients) {
			boolean assignedToBackupSet = client.getStats().isAssignedToBackupSet(setId);
			if (assignedToBackupSet) {
				client.deleteBackupFileTodoSet(setId);
			}
		}
	}

	// events
	public void handleEvent(BackupConfig.Events.BackupSetsModifiedEvent event) {
		// This handler and the next three react to configuration, path, retention and destination
		// changes by marking every client for revalidation.
		validateClients();
	}

	public void handleEvent(BackupSetPathsChangedEvent event) {
		validateClients();
	}

	public void handleEvent(BackupSetRetentionPolicyChangedEvent event) {
		validateClients();
	}

	public void handleEvent(BackupSetDestinationsChangedEvent event) {
		validateClients();
	}

	public void handleEvent(ManifestValidationDoneEvent event) {
		log.trace("ManifestValidationDone: backupEntity=" + event.getBackupEntity());
		wakeupSelector(WakeupCode.ValidationDone);
	}

	public void handleEvent(ManifestValidationFailedEvent event) {
		log.trace("ManifestValidationFailed: backupEntity=" + event.getBackupEntity());
		// A failed manifest validation triggers a full rescan of the backup sets.
		getBackupSetsManager().rescan();
	}

	public void handleEvent(StopScanEvent event) {
		log.trace("StopScanEvent: backupEntity=" + event.getBackupEntity());
		getBackupSetsManager().stopScanner();
	}
	
	public void handleEvent(RescanEvent event) {
		log.trace("RescanEvent: backupEntity=" + event.getBackupEntity());
		// Only the sets whose destination is this event's target are rescanned.
		Set<Long> setIds = getConfig().backupSets.getSetsForDestination(event.getTargetGuid());
		long delayMs = event.getDelayMs();
		// A positive delay is applied on the thread delivering the event, before the rescan; zero
		// or a negative value rescans at once.
		if(delayMs > 0) ThreadUtils.delay(delayMs);
		getBackupSetsManager().rescan(
				false, true, setIds.toArray(new Long[setIds.size()])
		);
	}
	
	public void handleEvent(ErrorRescanEvent event) {
		log.trace("ErrorRescanEvent: backupEntity=" + event.getBackupEntity() + ", backupSetId=" + event.getBackupSetId());
		getBackupSetsManager().errorRescan(event.getBackupSetId());
	}

	public void handleEvent(BackupReadyEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		log.trace("BackupReady: backupEntity=" + backupEntity);
		wakeupSelector(WakeupCode.BackupReady);
	}

	public void handleEvent(BackupNotReadyEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		log.trace("BackupNotReady: backupEntity=" + backupEntity);
		wakeupSelector(WakeupCode.BackupNotReady);
	}

	public void handleEvent(UsingForBackupEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		log.trace("UsingForBackup: backupEntity=" + backupEntity);
		// Only backup clients cause a backup set refresh and a selector wakeup; other entity kinds
		// are just logged.
		if (backupEntity instanceof BackupClient) {
			WakeupCode wakeupCode;
			if (event.isUsing()) {
				wakeupCode = WakeupCode.UsingForBackup;
			} else {
				wakeupCode = WakeupCode.NotUsingForBackup;
			}
			backupSetsManager.updateBackupSets();
			wakeupSelector(wakeupCode);
		}
	}

	public void handleEvent(BackupStartedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		log.trace("BackupStarted: backupEntity=" + backupEntity);
		// Queue stats are refreshed only when the entity is a backup client.
		if (backupEntity.isBackupClient()) {
			backupSetsManager.updateScheduledFileQueueStats();
		}
	}

	public void handleEvent(BackupStoppedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		log.trace("BackupStopped: backupEntity=" + backupEntity + ", stopReasonCode=" + event.getStopReasonCode());
		// Stats and the requested-target clear apply only to backup clients, but the selector is
		// woken for every entity.
		if (backupEntity.isBackupClient()) {
			backupSetsManager.updateScheduledFileQueueStats();
			if (event.isCompleted()) {
				// Clear the requested backup target only when the backup has completed.
				clearRequestedBackupTarget((BackupClient) backupEntity, event.getBackupSetId());
			}
		}
		wakeupSelector(WakeupCode.BackupStopped);
	}

	/**
	 * This handler and the next four only log the event.
	 */
	public void handleEvent(FileBackupDoneEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		IFileVersion fv = event.getFileVersion();
		log.trace("FileBackupDone: " + fv + ", backupEntity=" + backupEntity);
	}

	public void handleEvent(FileRemoveDoneEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		IBackupFile backupFile = event.getBackupFile();
		log.trace("FileRemoveDone: " + backupFile + ", backupEntity=" + backupEntity);
	}

	public void handleEvent(RestoreStartedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		log.trace("RestoreStarted: backupEntity=" + backupEntity);
	}

	public void handleEvent(RestoreStoppedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		log.trace("RestoreStopped: completed=" + event.getRestoreJob().isCompleted() + ", canceled=" + event.getRestoreJob().isCanceled() + ", backupEntity=" + backupEntity);
		wakeupSelector(WakeupCode.RestoreStopped);
	}

	public void handleEvent(FileRestoreDoneEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		IFileVersion fv = event.getFileVersion();
		log.trace("FileRestoreDone: " + fv + ", backupEntity=" + backupEntity);
	}

	public void handleEvent(FileRestoreFailedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		IFileVersion fv = event.getFileVersion();
		log.trace("FileRestoreFailed: " + fv + ", backupEntity=" + backupEntity);
	}

	public void handleEvent(ArchiveMaintenanceEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		log.trace("ArchiveMaintenanceEvent: backupEntity=" + backupEntity);
		ArchiveMaintenanceStats stats = event.getStats();
		// The selector is woken only once stats are present and maintenance has stopped running,
		// not on progress updates.
		if (stats != null && !stats.isRunning()) {
			wakeupSelector(WakeupCode.ArchiveMaintenance);
		}
	}

	public void handleEvent(CacheMaintenanceEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		log.trace("CacheMaintenanceEvent: backupEntity=" + backupEntity);
		ArchiveMaintenanceStats stats = event.getStats();
		if (stats != null && !stats.isRunning()) {
			// Same rule as archive maintenance: wake only when stats exist and the run is
			// finished.
			wakeupSelector(WakeupCode.CacheMaintenance);
		}
	}

	public void handleEvent(OutOfSpaceEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		log.trace("OutOfSpaceEvent: backupEntity=" + backupEntity);
		wakeupSelector(WakeupCode.OutOfSpace);
	}

	/**
	 * Manifest creation needs no action here.
	 */
	public void handleEvent(ManifestCreatedEvent event) {}

	private void stopAllBackups() {
		List<BackupClient> targets = getBackupClients();
		for (BackupClient target : targets) {
			// Each client's backup is stopped with the NORMAL code.
			target.stopBackup(BackupStopCode.NORMAL);
		}
	}

	public final void validateClients() {
		List<BackupClient> targets = getBackupClients();
		for (BackupClient target : targets) {
			// The flags are set before the single wakeup, so the woken selector sees every client
			// marked.
			target.setValidationNeeded(true);
		}
		wakeupSelector(WakeupCode.ValidateTargets);
	}

	private void dataKeyChanged(MD5Value dataKeyChecksum) {
		List<BackupClient> targets = getBackupClients();
		for (BackupClient target : targets) {
			// Each client receives the new key's checksum, not the key.
			target.dataKeyChanged(dataKeyChecksum);
		}
	}

	/**
	 * This is the retry delay uploading a file to the designated server.
	 * 
	 * @return Delay in milliseconds.
	 */
	public final long getFileRetryDelay(Long backupSetId, boolean hostedDestination) {
		// The license must be non-null here, and when realtime is authorized the set id must exist
		// in the configuration.
		ILicense lic = getLicense();

		long delay;
		if (lic.isAuthorized(C42PermissionBackup.Backup.REALTIME)) {
			BackupSetConfig backupSetConfig = (BackupSetConfig) getConfig().backupSets.get(backupSetId);
			long backupChangesAfter = backupSetConfig.retentionPolicy.backupFrequency.getValue();
			// Backup frequency is floored at one minute. For example, 15000 becomes 60000, and the
			// method then returns 50000.
			if (backupChangesAfter < 60000) {
				backupChangesAfter = 60000;
			}
			delay = backupChangesAfter;
		} else {
			// Without realtime permission the base is one day, so the result is 86390000.
			delay = 86400000L;
		}

		// Go a bit short of the delay time.
		return delay - 10000L;
	}

	public abstract long calculateNextBackupTimestamp(Long backupSetId, boolean hostedDestination);

	public final RetentionPolicy getRetentionPolicy(Long destinationGuid) {
		// Uses the retention policy of the highest-priority set for the destination, or null when
		// no set targets it.
		BackupSetConfig priority = getConfig().backupSets.getHighestPriorityBackupSet(destinationGuid);
		return (priority != null) ? priority.retentionPolicy.getVersionRetentionPolicy() : null;
	}

	/**
	 * Prints information to the log for this manager instance.
	 */
	@Override
	public void log() {
		// Adds the selector, the roots and the sets manager's own dump to the superclass output.
		super.log();
		log.info("BackupManager.backupSelector=" + backupSelector);
		log.info("BackupManager.roots=" + roots);
		backupSetsManager.log();
	}

	// Logging
	private void logEnter(String method) {
		// Trace-level entry logging tagged with the class name.
		log.trace("BackupManager", method);
	}

	private void logEnter(String method, Object obj) {
		log.trace("BackupManager", method, obj);
	}

	/**
	 * Short summary of this manager. Use <code>log()</code> to get a complete dump of the object
	 */
	@Override
	public String toString() {
		// Short form: the superclass summary plus whether a data key is installed.
		StringBuffer buffer = new StringBuffer();
		buffer.append("BackupManager[");
		buffer.append(super.toString());
		buffer.append(", hasDataKey=").append(hasDataKey());
		buffer.append("]");
		return buffer.toString();
	}
}
