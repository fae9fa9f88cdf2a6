/*
 * Adapts the generic backup manager to this service. It builds the manager's context from the
 * service's own computer and config, and in setUp it registers system checks, config listeners,
 * the copy-queue listener and a user-activity watcher, which tearDown removes again. Engine events
 * arrive through the handleEvent overloads, which forward stats to the UI, write history, notify
 * the authority and signal threads waiting for an entity to stop. Social model changes create,
 * enable or delete backup servers and clients, and restore queue changes run queueRestore, which
 * stops and starts restores. A background worker reconnects backup clients, and
 * BackupSetupReceiver finishes the peer connect handshake; manifest moves stop the affected
 * source, wait on a shared lock and condition until it has stopped, and make it ready again when
 * the copy job ends.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.BackupArchiveCorruptionAlert;
import com.ixlatra.common.alert.HelpIntroAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.backup.BackupComputer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ComputerConfigSet;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCBackupLastConnectedMessage;
import com.ixlatra.common.cpc.message.CPCRestoreStatusMessage;
import com.ixlatra.common.cpc.message.CPCUsageSwapDoneMessage;
import com.ixlatra.common.peer.message.IPeerBackupSetupMessage;
import com.ixlatra.common.peer.message.SourceBackupConnectedMessage2;
import com.ixlatra.common.peer.message.TargetBackupConnectedMessage2;
import com.ixlatra.common.restore.PushRestoreCryptoUtils;
import com.ixlatra.common.restore.PushRestoreJob;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.activity.IUserActivityListener;
import com.renrilin.activity.UserActivityWatcher;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupManagerContext;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.IBackupManager;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.backup.DataKeyChangedEvent;
import com.renrilin.backup.event.backup.DataKeyChecksumFailedEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.manifest.maintenance.DefaultArchiveMaintenanceManager;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.io.path.Path;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.win.activity.TrayUserActivityDriver;
import com.renrilin.os.win.activity.UserActivityDriver;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.queue.IJob;
import com.renrilin.queue.JobQueue;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyPair;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Plays every role in its implements list at once. The same instance receives engine events
 * through the handleEvent overloads, model changes through modelChanged, copy-queue job events,
 * user activity callbacks, and peer sessions through startUp. The inherited listener object is
 * what setUp registers with the config properties and the copy queue, and tearDown removes it
 * again.
 */
public final class BackupController extends BackupManager implements IPeerAgent, IBackupListener,
		IUserActivityListener, IBackupManager, IModelObserver, JobQueue.Listener {

	protected static final Logger log = LoggerFactory.getLogger(BackupController.class.getName());

	/**
	 * Session attribute keys are this prefix plus the target guid, so target 42 is tracked under
	 * "lastConnected.42" in the authority session.
	 */
	private static final String LAST_CONNECTED_KEY_PREFIX = "lastConnected.";
	/**
	 * Minimum gap between two unforced last-connected messages for one target within one authority
	 * session; sendLastConnectedToAuthority compares against it with a strict greater-than.
	 */
	private static final long LAST_CONNECTED_FREQUENCY = Time.HOUR * 4;

	private final CPService app;
	/**
	 * Built in the field initializer with this, so it exists before the constructor body runs and
	 * before setUp starts it through initBackupSchedule.
	 */
	private final BackupSchedule schedule = new BackupSchedule(this);
	private final BackupStatusCheck statusCheck;
	private final BackupEntityCheck entityCheck = new BackupEntityCheck(this);
	private final BackupCapacityCheck capacityCheck;
	private final RestoreCheck restoreCheck = new RestoreCheck(this);
	private final SystemSleepCheck systemSleepCheck;
	private final BatteryCheck batteryCheck;
	/**
	 * Stays null until initActivityWatcher finds a driver for the platform. While it is null,
	 * setActive does nothing and setUserActivity ignores tray input.
	 */
	private UserActivityWatcher uaw;
	/**
	 * Set by forceIdle and cleared only by autoIdle. While it is set, activity reports from the
	 * watcher cannot switch the controller back to the lower active-mode rate.
	 */
	private boolean forceIdle;
	private final BackupHistoryMessages history;
	private final BackupConnectWorker connectWorker;
	/**
	 * Shared with its condition between waitForEntityToStop, which waits, and the
	 * BackupStoppedEvent and RestoreStoppedEvent handlers, which signal all waiters after each
	 * stop.
	 */
	private final transient ReentrantLock entityStoppedLock = new ReentrantLock();
	private final transient Condition entityStoppedCondition = entityStoppedLock.newCondition();
	/**
	 * The manifest copy job currently moving a backup source. The JobStartedEvent handler sets it;
	 * it is cleared when a SourceManifestCopyJob completes or when its source is missing.
	 * isBeingMoved reads it.
	 */
	private SourceManifestCopyJob currentJob;

	/**
	 * The superclass needs its context before any field of this class is assigned, so the context
	 * comes from the static buildContext with the app passed in. Observers are registered on the
	 * social model and the restore queue here, but modelChanged returns early until the base
	 * reports that it is set up.
	 */
	public BackupController(final CPService app, final IMessageProvider provider) {
		super(buildContext(app, provider));
		this.app = app;

		this.statusCheck = new BackupStatusCheck(this, this.app);
		this.systemSleepCheck = new SystemSleepCheck(this.app);
		this.capacityCheck = new BackupCapacityCheck(this.app);
		this.batteryCheck = new BatteryCheck(app);

		// Volume shadow cleanup runs only on Windows, and only when the service reports itself
		// available.
		if (SystemProperties.isOs(Os.Windows)) {
			boolean vssAvailable = VolumeShadowService.getInstance().isAvailable();
			if (vssAvailable) {
				VolumeShadowService.getInstance().cleanup();
			}
		}

		getApp().getModel().getSocial().addObserver(this);
		getApp().getModel().getRestoreQueue().addObserver(this);
		
		this.connectWorker = new BackupConnectWorker("BackupConnWrk");
		
		this.history = new BackupHistoryMessages(this);
		
		// Each file logger's pattern is turned into an absolute path and handed to
		// FileUtility.ensurePath before the logger is initialised with the same parameters; stop
		// closes both loggers again.
		FileHandlerParams backupFilesLog = app.getConfig().serviceBackup.backupFilesLog.getValue();
		String pattern = backupFilesLog.getPattern();
		FileUtility.ensurePath(new File(pattern).getAbsolutePath());
		BackupFilesLogger.init(backupFilesLog);
		
		FileHandlerParams restoreFilesLog = app.getConfig().serviceBackup.restoreFilesLog.getValue();
		String restorePattern = restoreFilesLog.getPattern();
		FileUtility.ensurePath(new File(restorePattern).getAbsolutePath());
		RestoreFilesLogger.init(restoreFilesLog);
	}

	public SystemSleepCheck getSystemSleepCheck() {
		return systemSleepCheck;
	}

	public BackupCapacityCheck getCapacityCheck() {
		return capacityCheck;
	}

	/**
	 * Looks up this computer by the service's own guid and wraps it. The context combines it with
	 * the backup section of the service config, a fresh archive maintenance manager and a fresh
	 * volume watcher.
	 */
	private static BackupManagerContext buildContext(final CPService app, final IMessageProvider provider) {
		Computer c;
		long guid = app.getMyGuid();
		c = app.getComputer(guid);

		return new BackupManagerContext(provider, 
				new BackupComputer(c),
				app.getConfig().serviceBackup.backup,
				new DefaultArchiveMaintenanceManager(),
				new VolumeWatcher());
	}

	/**
	 * RUN CHECKS
	 */

	@Override
	public void performBackupEntityCheck() {
		// Delegates to the entity check, which setUp also registers as a system check.
		entityCheck.performCheck();
	}

	/**
	 * IPeerAgent
	 */

	public void startUp(final Session session) throws AgentStartUpException {
		// Each peer session gets a new BackupSetupReceiver behind a MessageReceiverProxy for
		// IPeerBackupSetupMessage types, which is how the connect handshake messages reach this
		// controller.
		session.setMessageReceiver(new MessageReceiverProxy(new BackupSetupReceiver()),
				IPeerBackupSetupMessage.class);
	}

	public void tearDown(final Session session) throws AgentTearDownException {
		// do nothing
	}

	/**
	 * IBackupManager
	 */
	@Override
	public boolean isHostedDestination() {
		// This manager always reports that it is not a hosted destination.
		return false;
	}

	@Override
	public boolean isSystemPaused() {
		return schedule.isSystemPaused();
	}

	@Override
	public boolean isSystemBusy() {
		return schedule.isSystemBusy();
	}

	@Override
	public boolean isBatteryBlocked() {
		return schedule.isBatteryBlocked();
	}

	/**
	 * For a BackupClient, or for an entity with the same owner, the manager's own data key is
	 * tried first. When that key is null, or for any other entity, the superclass resolves the key
	 * from dataKeyInfo. Example: an entity holding another user's backup on this computer goes
	 * straight to the superclass.
	 */
	@Override
	public DataKey getDataKey(final BackupEntity backupEntity, final DataKeyInfo dataKeyInfo) {
		DataKey key = null;
		if (backupEntity instanceof BackupClient || backupEntity.isSameOwner()) {
			key = getDataKey();
		}
		if (key == null) {
			key = super.getDataKey(backupEntity, dataKeyInfo);
		}
		return key;
	}
	
	/**
	 * Collects the identity sent to a target from the current user, the password held in the
	 * service model, this computer's guid, and the unique id's key type, data key checksum and
	 * secure data key. Only the checksum of the data key goes into the properties, but a missing
	 * data key still fails the whole call with a RuntimeException naming the target guid.
	 */
	@Override
	public BackupSourceIdentityProperties getBackupSourceIdentityProperties(final long targetGuid) {
		final ServiceModel model = getApp().getModel();
		final User myUser = getApp().getMyUser();
		final String username = myUser.getUsername();
		final String email = myUser.getEmail();
		final String orgName = myUser.getOrgName();
		final int orgId = myUser.getOrgId();
		final int parentOrgId = myUser.getParentOrgId();
		final String userPassword = model.getPassword();
		final long guid = getSelf().getGuid();
		final ComputerUniqueId id = getApp().getComputerUniqueId();
		final SecurityKeyType securityKeyType = id.getSecurityKeyType();
		final DataKey dataKey = id.getDataKey();
		if (dataKey == null) {
			throw new RuntimeException("MISSING DATA KEY getting source identity props for targetGuid=" + targetGuid + ", " + id);
		}
		final SecureDataKey secureDataKey = id.getSecureDataKey();
		return new BackupSourceIdentityProperties(username, email, orgName, orgId, parentOrgId,
				userPassword, guid, targetGuid, securityKeyType, dataKey.getChecksum(), secureDataKey);
	}

	public BackupSchedule getSchedule() {
		return schedule;
	}

	/**
	 * Adds one condition to the base rule: without a license from getLicense, source backup is
	 * never allowed.
	 */
	@Override
	public boolean isSourceBackupAllowed() {
		if (!super.isSourceBackupAllowed()) {
			return false;
		}
		return getLicense() != null;
	}

	/**
	 * HANDLERS
	 */

	public void setUp() {
		// Order matters here. validateBackupConfig corrects the backup sets before super.setUp
		// sees them, and the system checks and listeners are attached only after the base is set
		// up. The activity watcher and the schedule start before the first checks run. Any
		// Throwable is logged and swallowed, so a failure part way leaves every later step undone
		// without telling the caller.
		log.info("BackupController.setup(): ENTER");

		try {
			// 
			// Scan interval and scan time check
			// 
			validateBackupConfig();

			ServiceModel sm = app.getModel();
			DataKey dataKey = app.getComputerUniqueId().getDataKey();
			ILicense lic = sm.getLicense();
			Collection<IBackupIdentity> availableTargetComputers = getAvailableTargetComputers();
			Collection<IBackupIdentity> possibleSourceComputer = getPossibleSourceComputers();
			// The license, the computers that may back up to us, the computers we may back up to,
			// this controller and the unique id's data key are handed to the base in one call. The
			// identity lists reflect the social model as it stands now; modelChanged refreshes
			// them later.
			super.setUp(lic, possibleSourceComputer, availableTargetComputers, this, dataKey);
			updateCapacityResults(sm.getSocial().getCapacityResults());
			addSystemChecks();
			sm.getCopyQueue().addListeners(listener);

			initActivityWatcher();
			initBackupSchedule();

			systemSleepCheck.performCheck();// before status check
			statusCheck.performCheck();
			batteryCheck.performCheck();

			addConfigListeners();
			
			AlertModel alerts = sm.getAlerts();
			// The realtime watcher alert is dropped and saved at each setup; watcherUnavailable
			// adds it back if the watcher fails again.
			alerts.remove(RealtimeWatcherAlert.GUID);
			sm.save();
		} catch (final Throwable e) {
			log.error("Exception setting up BackupController! " + e, e);
		} finally {
			log.info("BackupController.setup(): EXIT");
		}
	}

	/**
	 * After the base has handled the wakeup, a changed run window triggers validateBackupConfig,
	 * so scan times that now fall outside the window move to its start.
	 */
	@Override
	public void wakeupSelector(final WakeupCode wakeupCode) {
		super.wakeupSelector(wakeupCode);

		if (WakeupCode.BackupRunWindowChanged.equals(wakeupCode)) {
			validateBackupConfig();
		}
	}

	/**
	 * Walks every backup set and repairs two settings in place. The config is saved and pushed to
	 * the UI once at the end, and only if one of them changed. Runs at setup, on license change
	 * and on run-window wakeups.
	 */
	private void validateBackupConfig() {
		boolean saveConfig = false;

		final ILicense lic = app.getModel().getLicense();
		final List<BackupSetConfig> sets = app.getConfig().serviceBackup.backup.backupSets.values();

		for (final BackupSetConfig set : sets) {
			final RunWindow window = set.backupRunWindow.getValue();
			final String scanTime = set.scanTime.getValue();
			// An unset scan interval is treated as one day for the permission check below.
			final long interval = set.scanInterval.getValue() != null ? set.scanInterval.getValue() : Time.DAY;

			//
			// Check scan interval
			//
			if (!lic.isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS) && interval < Time.DAY) {
				// Without the ADVANCED_SETTINGS permission, an interval shorter than a day is
				// raised to a day. For example, a six-hour interval becomes one day and the config
				// is marked for saving.
				set.scanInterval.setValue(Time.DAY);
				saveConfig = true;
			}

			//
			// Check run window
			//
			if (!CPRule.isScanTimeWithinBackupSchedule(window, set.scanInterval.getValue(), scanTime)) {
				// A scan time that the CPRule check rejects, for this window and the possibly
				// just-raised interval, is replaced by the window's start time of day.
				set.scanTime.setValue(window.getStartTimeOfDay());
				saveConfig = true;
			}
		}

		// The config response (sent with a null request) and the save happen together, so the UI
		// and the stored config stay in step after a repair.
		if (saveConfig) {
			getApp().getUI().sendConfigResponse(null);
			getApp().saveConfig();
		}
	}

	/**
	 * Validation runs before the base receives the new license, so settings that a reduced license
	 * no longer allows are already clamped.
	 */
	public void licenseChanged() {
		validateBackupConfig();
		ILicense lic = app.getModel().getLicense();
		super.setLicense(lic);
	}

	/**
	 * Picks a driver by platform. On Windows it uses the native driver if available and otherwise
	 * the tray driver, which is fed through setUserActivity. Macintosh has its own driver, and
	 * other platforms get none.
	 */
	private void initActivityWatcher() {
		IUserActivityDriver driver = null;
		if (SystemProperties.isOs(Os.Windows)) {
			if (UserActivityDriver.isAvailable()) {
				driver = new UserActivityDriver();
			} else {
				driver = new TrayUserActivityDriver();
			}
			log.info("UAW::Driver=" + driver.getClass().getSimpleName());
		} else if (SystemProperties.isOs(Os.Macintosh)) {
			driver = new com.renrilin.os.mac.activity.UserActivityDriver();
		}

		// With a driver, the watcher starts with the configured idle delay and two further timing
		// arguments of one and ten seconds, and the controller begins in active mode. Without one,
		// uaw stays null and the controller goes idle. That keeps the high bandwidth rate, because
		// setActive then does nothing.
		if (driver != null) {
			long userIdleDelay = app.getConfig().userIdleDelay.getValue();
			uaw = new UserActivityWatcher(driver);
			uaw.addListener(this);
			uaw.start(userIdleDelay, Time.SECOND, Time.SECOND * 10);
			active();
		} else {
			// no user activity driver for this platform
			idle();
		}
	}

	private void initBackupSchedule() {
		// Start the schedule, dont force the system check...we'll do it below before updating the sc.
		schedule.start(false);

		// Now is taken before updateSchedule, so the remaining pause is measured from the same
		// instant.
		long now = Time.getNowInMillis();
		updateSchedule(false);
		long resumeTime = app.getModel().getAppState().getResumeSystemTime();
		// A resume time saved by pauseSystem that is still in the future re-pauses the schedule
		// for the remainder; a resume time 30 minutes ahead gives a 30-minute pause. A stored 0
		// from resumeSystem is never greater than now, so nothing is paused.
		if (resumeTime > now) {
			schedule.pauseSystem(resumeTime - now, false);
		}

		schedule.performCheck();// NOW after updating the schedule (service shutdown while paused)
	}

	/**
	 * Undoes setUp's registrations after the base tears down: the watcher's listener and thread,
	 * the config listeners, the copy-queue listener and the seven system checks.
	 */
	@Override
	public void tearDown() {
		super.tearDown();

		if (uaw != null) {
			uaw.removeListener(this);
			uaw.stop();
		}

		removeConfigListeners();
		app.getModel().getCopyQueue().removeListener(listener);
		removeSystemChecks();
	}

	/**
	 * Each config property is registered with the event type it raises. The handleEvent overloads
	 * under CONFIG EVENTS react to these types, and several properties share one type, such as the
	 * eight alert settings or the four bandwidth rates.
	 */
	private void addConfigListeners() {
		final ServiceConfig config = app.getConfig();
		config.userIdleDelay.addListener(listener, ServiceConfig.Events.UserIdleDelayModifiedEvent.class);
		config.serviceBackup.warningEmailEnabled.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.minutesUntilWarning.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.warningTwitterEnabled.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.warningTwitterAfterMinutes.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.severeEmailEnabled.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.minutesUntilSevere.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.severeTwitterEnabled.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.severeTwitterAfterMinutes.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
		config.serviceBackup.highBandwidthRate.addListener(listener, ServiceBackupConfig.Events.BandwidthRateModifiedEvent.class);
		config.serviceBackup.lowBandwidthRate.addListener(listener, ServiceBackupConfig.Events.BandwidthRateModifiedEvent.class);
		config.serviceBackup.lanHighBandwidthRate.addListener(listener, ServiceBackupConfig.Events.BandwidthRateModifiedEvent.class);
		config.serviceBackup.lanLowBandwidthRate.addListener(listener, ServiceBackupConfig.Events.BandwidthRateModifiedEvent.class);
		config.serviceBackup.inboundRunWindow.addListener(listener, ServiceBackupConfig.Events.InboundRunWindowModifiedEvent.class);
		config.serviceBackup.backup.manifestPath.addListener(listener, BackupConfig.Events.ManifestPathModifiedEvent.class);
		config.serviceBackup.backup.backupSets.addListener(listener, BackupConfig.Events.BackupSetsModifiedEvent.class);
		config.serviceBackup.networkInterfacesExcluded.addListener(listener, ServiceBackupConfig.Events.NetworkExcludeModifiedEvent.class);
		config.serviceBackup.wirelessNetworksExcluded.addListener(listener, ServiceBackupConfig.Events.NetworkExcludeModifiedEvent.class);
		config.serviceBackup.minimumBatteryPercent.addListener(listener, ServiceBackupConfig.Events.BatteryPercentModifiedEvent.class);
	}

	/**
	 * Must name the same properties as addConfigListeners; a property added there but not here
	 * keeps its listener after tearDown.
	 */
	private void removeConfigListeners() {
		ServiceConfig config = app.getConfig();
		config.userIdleDelay.removeListener(listener);
		config.serviceBackup.warningEmailEnabled.removeListener(listener);
		config.serviceBackup.minutesUntilWarning.removeListener(listener);
		config.serviceBackup.warningTwitterEnabled.removeListener(listener);
		config.serviceBackup.warningTwitterAfterMinutes.removeListener(listener);
		config.serviceBackup.severeEmailEnabled.removeListener(listener);
		config.serviceBackup.minutesUntilSevere.removeListener(listener);
		config.serviceBackup.severeTwitterEnabled.removeListener(listener);
		config.serviceBackup.severeTwitterAfterMinutes.removeListener(listener);
		config.serviceBackup.highBandwidthRate.removeListener(listener);
		config.serviceBackup.lowBandwidthRate.removeListener(listener);
		config.serviceBackup.lanHighBandwidthRate.removeListener(listener);
		config.serviceBackup.lanLowBandwidthRate.removeListener(listener);
		config.serviceBackup.inboundRunWindow.removeListener(listener);
		config.serviceBackup.backup.manifestPath.removeListener(listener);
		config.serviceBackup.backup.backupSets.removeListener(listener);
		config.serviceBackup.networkInterfacesExcluded.removeListener(listener);
		config.serviceBackup.wirelessNetworksExcluded.removeListener(listener);
		config.serviceBackup.minimumBatteryPercent.removeListener(listener);
	}

	/**
	 * All seven checks go into the global SystemWatcher registry, and removeSystemChecks takes out
	 * exactly the same seven.
	 */
	private void addSystemChecks() {
		SystemWatcher.addSystemCheck(schedule);
		SystemWatcher.addSystemCheck(statusCheck);
		SystemWatcher.addSystemCheck(entityCheck);
		SystemWatcher.addSystemCheck(capacityCheck);
		SystemWatcher.addSystemCheck(restoreCheck);
		SystemWatcher.addSystemCheck(systemSleepCheck);
		SystemWatcher.addSystemCheck(batteryCheck);
	}

	private void removeSystemChecks() {
		SystemWatcher.removeSystemCheck(schedule);
		SystemWatcher.removeSystemCheck(statusCheck);
		SystemWatcher.removeSystemCheck(entityCheck);
		SystemWatcher.removeSystemCheck(capacityCheck);
		SystemWatcher.removeSystemCheck(restoreCheck);
		SystemWatcher.removeSystemCheck(systemSleepCheck);
		SystemWatcher.removeSystemCheck(batteryCheck);
	}

	public CPService getApp() {
		return app;
	}

	/**
	 * Filters the social model's computers through isPossibleBackupSource and wraps each match
	 * with createBackupComputer, which may save a default manifest path into the config as a side
	 * effect.
	 */
	private Collection<IBackupIdentity> getPossibleSourceComputers() {
		List<IBackupIdentity> sources = new ArrayList<IBackupIdentity>();
		SocialNetworkModel sm = app.getModel().getSocial();
		Collection<Computer> computers = sm.getComputers();
		for (Computer c : computers) {
			if (isPossibleBackupSource(c)) {
				BackupComputer bc = createBackupComputer(c);
				sources.add(bc);
			}
		}
		return sources;
	}

	private boolean isPossibleBackupSource(final Computer c) {
		// CPC computers are rejected before any other test, so even one flagged as self or child
		// never becomes a source.
		if (c.isCpc()) {
			return false;
		}

		if (c.isSelf()) {
			return true;
		}

		// A child that is an available target counts as a source because its backup relationship
		// is reversed; getBackupIdForSourceComputer swaps the guids for the same case.
		if (c.isChild() && c.isAvailableTarget()) {
			return true;
		}

		// if you offer your data to this user (i.e. share) then they can restore your data from server
		return app.getModel().getSocial().getUser(c.getUserId()).isOffered();
	}

	/**
	 * Same filtering as getPossibleSourceComputers, but through isAvailableTarget.
	 */
	private Collection<IBackupIdentity> getAvailableTargetComputers() {
		List<IBackupIdentity> targets = new ArrayList<IBackupIdentity>();
		Collection<Computer> computers = app.getModel().getSocial().getComputers();
		for (Computer c : computers) {
			if (isAvailableTarget(c)) {
				BackupComputer bc = createBackupComputer(c);
				targets.add(bc);
			}
		}
		return targets;
	}

	/**
	 * @param c
	 * @return true if the given Computer is a destination for backup.
	 */
	public boolean isTarget(final Computer c) {
		// Answers whether the backup sets configure this guid as a destination. This is separate
		// from isAvailableTarget: a computer can be available without being chosen.
		return app.getConfig().serviceBackup.backup.backupSets.isDestination(c.getGuid());
	}

	/**
	 * @param c
	 * @return true if the given Computer is an available backup target
	 *         (registered and offered or restore server)
	 */
	public boolean isAvailableTarget(final Computer c) {
		// Self and restore servers always qualify. Any other computer qualifies when it is flagged
		// as an available target or when it is a CPC.
		if (c.isSelf()) {
			return true;
		}
		if (c.isRestoreServer()) {
			return true;
		}
		return c.isAvailableTarget() || c.isCpc();
	}

	@Override
	public boolean isBeingMoved(BackupServer backupSource) {
		// The field is copied into a local once, so a JobStoppedEvent clearing it mid-check cannot
		// change the answer. The result is true only while that job is running and both its source
		// and target guids match the backup source.
		SourceManifestCopyJob job = currentJob;
		if (job != null && job.isRunning() && job.getSourceGuid() == backupSource.getSourceId()
				&& job.getTargetGuid() == backupSource.getTargetId()) {
			log.info("BackupSource is being moved. " + backupSource);
			return true;
		}
		return false;
	}

	/**
	 * Records the OS code in the alert, saves the model and then notifies observers, so observers
	 * see the saved alert.
	 */
	@Override
	public void watcherUnavailable() {
		final ServiceModel sm = app.getModel();
		final AlertModel alerts = sm.getAlerts();
		final String osCode = SystemProperties.getOs().toString();
		log.info("Realtime file watcher is NOT AVAILABLE - osCode=" + osCode);
		alerts.add(new RealtimeWatcherAlert(osCode));
		sm.save();
		alerts.notifyObservers();
	}

	/**
	 * Decides SAFE, WARNING or SEVERE from how long ago any destination in use last finished a
	 * backup, minus the minutes the system slept. During a scan the stored status is returned
	 * unchanged. Any destination in use that is backing up, or that reports a complete backup,
	 * makes the status SAFE at once. Exceptions are logged and the status found so far, initially
	 * SAFE, is returned. The finally block logs the result on every path, including the early
	 * returns.
	 */
	public CPRule.BackupStatus determineCurrentBackupStatus() {
		final long now = Time.getNowInMillis();
		CPRule.BackupStatus newStatus = CPRule.BackupStatus.SAFE;
		String reason = "Unknown";
		String timestamps = null;
		try {
			final StringBuilder times = new StringBuilder("BackupStatus lastCompletedCheckTimestamps are [ ");
			final boolean scanning = getBackupSetsManager().isScanInProgress();
			if (scanning) {
				reason = "Scanning...";
				newStatus = app.getConfig().serviceBackup.backupStatus.get();
				return newStatus;
			}
			final Collection<ScanStats> allScanStats = getBackupSetsManager().getAllScanStats();
			String targetIdPair = "";
			// Starts below any real timestamp, so the first destination in use always replaces it;
			// if no destination is in use it stays at Long.MIN_VALUE.
			long lastBackupTime = Long.MIN_VALUE;
			final List<BackupClient> targets = getBackupClients();
			for (int i = 0; i < targets.size(); i++) {
				final BackupClient target = targets.get(i);
				target.getManifestMgr().initStats();
				final BackupClientStats targetStats = target.getStats();
				if (target.isUsingForBackup()) {
					if (target.isBackingUp()) {
						reason = "Active backup.";
						return CPRule.BackupStatus.SAFE;
					}
					// Each scan's stats are wrapped in an Optional to fit the CPClientRule
					// signature. A complete backup on one destination is enough to make the whole
					// status SAFE.
					if (CPClientRule.isBackupComplete(targetStats, allScanStats.stream().map(s -> Optional.<IScanStats>of(s)).collect(Collectors.toList()), false)) {
						reason = "Backup complete.";
						return CPRule.BackupStatus.SAFE;
					}
					final long targetLastBackupTime = target.getManifestMgr().getProperties().getLastBackupTimestamp();
					// Keeps the newest last-backup time across destinations, together with the id
					// pair it came from, which the reason text reports.
					if (lastBackupTime < targetLastBackupTime) {
						lastBackupTime = targetLastBackupTime;
						targetIdPair = target.getIdPair();
					}
					times.append(target.getIdPair()).append("=")
							.append(targetLastBackupTime > 0 ? Time.getTimeString(targetLastBackupTime) : targetLastBackupTime + "")
							.append(", ");
				}
			}
			times.append(" ]");

			// no usable backup timestamp on any destination
			if (lastBackupTime < 1160788137605L) {
				newStatus = CPRule.BackupStatus.SAFE;
				if (lastBackupTime == -1) {
					reason = "Backup hasn't yet started on any destinations.";
				} else {
					reason = "No backup destination selected.";
				}
			} else {
				final int sleep = systemSleepCheck.getSleepMinutes();
				// Elapsed minutes exclude sleep time. Example: a last backup 180 minutes ago with
				// 30 minutes asleep gives 150. With warning at 120 and severe at 300 that is
				// WARNING; at 300 or more it becomes SEVERE.
				final int minutes = (int) ((now - lastBackupTime) / Time.MINUTE) - sleep;
				// Either grace period can be Integer.MAX_VALUE when its alerts are off, in which
				// case the comparison below never reaches that level.
				int warning = determineCurrentBackupStatusWarningGracePeriod();
				int severe = determineCurrentBackupStatusSevereGracePeriod();
				if (minutes < warning) {
					newStatus = CPRule.BackupStatus.SAFE;
				} else if (minutes < severe) {
					newStatus = CPRule.BackupStatus.WARNING;
				} else {
					newStatus = CPRule.BackupStatus.SEVERE;
				}
				String elapsedDuration = Time.getElapsedTimeString(minutes * Time.MINUTE);
				String warningDuration = Time.getElapsedTimeString(warning * Time.MINUTE);
				String severeDuration = Time.getElapsedTimeString(severe * Time.MINUTE);
				String sleepDuration = Time.getElapsedTimeString(sleep * Time.MINUTE);
				reason = MessageFormat.format(
						"Last backup between {4} was {0} ago  (warning={1}, severe={2}, sleep={3}).", elapsedDuration,
						warningDuration, severeDuration, sleepDuration, targetIdPair);
				timestamps = times.toString();
			}
		} catch (Throwable e) {
			// The exception only reaches the log; callers still receive a status.
			log.warn("Unable to properly determine backup status, " + e.toString(), e);
		} finally {
			log.info("BackupStatus is {}.  {}", newStatus, reason);
			if (timestamps != null) {
				log.info(timestamps);
			}
		}
		return newStatus;
	}

	/**
	 * The warning threshold is the smaller delay of the enabled channels. minutesUntilWarning
	 * applies when email warnings are on, and warningTwitterAfterMinutes applies only when that
	 * flag is on and the org type is consumer. Example: email at 60 and the other channel at 30
	 * for a consumer org gives 30; a non-consumer org with email at 60 gives 60.
	 */
	private int determineCurrentBackupStatusWarningGracePeriod() {
		boolean consumer = getApp().getConfig().orgType.isConsumer();
		ServiceBackupConfig c = getApp().getConfig().serviceBackup;
		boolean email = c.warningEmailEnabled.getValue();
		int emailDelay = email ? c.minutesUntilWarning.getValue().intValue() : Integer.MAX_VALUE;
		boolean twitter = c.warningTwitterEnabled.getValue() && consumer;
		int twitterDelay = twitter ? c.warningTwitterAfterMinutes.getValue().intValue() : Integer.MAX_VALUE;

		// With both channels off the result is the email delay, which is then Integer.MAX_VALUE.
		return (!email && !twitter) ? emailDelay : Math.min(emailDelay, twitterDelay);
	}

	/**
	 * Same rule as the warning period, using the severe settings.
	 */
	private int determineCurrentBackupStatusSevereGracePeriod() {
		boolean consumer = getApp().getConfig().orgType.isConsumer();
		ServiceBackupConfig c = getApp().getConfig().serviceBackup;
		boolean email = c.severeEmailEnabled.getValue();
		int emailDelay = email ? c.minutesUntilSevere.getValue().intValue() : Integer.MAX_VALUE;
		boolean twitter = c.severeTwitterEnabled.getValue() && consumer;
		int twitterDelay = twitter ? c.severeTwitterAfterMinutes.getValue().intValue() : Integer.MAX_VALUE;

		return (!email && !twitter) ? emailDelay : Math.min(emailDelay, twitterDelay);
	}

	/**
	 * Returns now when any destination in use is backing up. Otherwise it returns the newest stats
	 * timestamp among destinations in use, and -1 when none is in use.
	 */
	public long getLastBackupTimestamp() {
		// latest backup timestamp of all destinations in use (now if one is backing up)
		long lastBackupTime = -1;
		List targets = getBackupClients();
		for (int i = 0; i < targets.size(); i++) {
			BackupClient target = (BackupClient) targets.get(i);
			BackupStats stats = target.getStats();

			if (target.isUsingForBackup()) {
				if (target.isBackingUp()) {
					return Time.getNowInMillis();
				}
				if (lastBackupTime < stats.getLastBackupTimestamp()) {
					lastBackupTime = stats.getLastBackupTimestamp();
				}
			}
		}
		return lastBackupTime;
	}

	/**
	 * Builds the UI summary from the schedule, the scan stats and every backup client and server.
	 * Activity bits are added as follows: 64 when the model is authorized, 4 while the schedule
	 * runs, 16 during a scan, 32 for a validating client, 1 for a client backing up, 8 for the
	 * first remote restore found and 2 for the first server receiving a backup.
	 */
	public BackupStatsSummary getBackupStatsSummary() {
		BackupStatsSummary summary = new BackupStatsSummary();
		if (app.getModel().isAuthorized()) {
			summary.addActivities(64);
		}
		if (schedule.isRunning()) {
			summary.addActivities(4);
		}
		if (getBackupSetsManager().isScanInProgress()) {
			summary.addActivities(16);
		}
		summary.setResumeSystemTime(schedule.getResumeSystemTime());
		summary.setSystemBusy(schedule.isSystemBusy());
		summary.setBatteryBlocked(schedule.isBatteryBlocked());

		// File and byte totals add up the scan stats of every backup set.
		Collection<ScanStats> allScanStats = getBackupSetsManager().getAllScanStats();
		int totalFiles = 0;
		long totalSize = 0;
		for (ScanStats stats : allScanStats) {
			totalFiles += stats.getTotalFiles();
			totalSize += stats.getTotalSize();
		}
		summary.setSendingTotalNumFiles(totalFiles);
		summary.setSendingTotalNumBytes(totalSize);

		// we need to pick the lowest backup remaining number of files
		int leastTodo = Integer.MAX_VALUE;
		// Chooses which in-use client's stats the summary shows: the one at index 0, one that is
		// backing up, or the one with the fewest remaining files. A count of -1 means unknown and
		// never wins on count. Once bit 1 is set, later clients skip this block. Example: A at
		// index 0 with 500 remaining, then B with 200, gives B; if A were backing up, A's stats
		// would stay.
		List targets = getBackupClients();
		for (int i = 0; i < targets.size(); i++) {
			BackupClient tgt = (BackupClient) targets.get(i);
			BackupClientStats tgtStats = tgt.getStats();

			if (tgt.isValidating()) {
				summary.addActivities(32);
			}

			if (!summary.isActivities(1) && tgt.isUsingForBackup()) {
				if (tgt.isBackingUp()) {
					summary.addActivities(1);
				}

				final BackupUsageStats usageStats = tgtStats.getOverallUsageStats();
				final int remaining = usageStats.getNumRemainingFilesToBackup();

				if (i == 0 || summary.isActivities(1)
						|| remaining < leastTodo && remaining > -1) {
					if (usageStats.getNumRemainingFilesToBackup() > -1) {
						leastTodo = usageStats.getNumRemainingFilesToBackup();
					}

					summary.setBackupStats(tgtStats, getLicense());

				}
			}

			// The last backup time is the newest over all clients, in use or not.
			if (summary.getLastBackupTime() < tgtStats.getLastBackupTimestamp()) {
				summary.setLastBackupTime(tgtStats.getLastBackupTimestamp());
			}

			// Only the first restoring client is recorded as the computer being restored from.
			if (tgt.isRemoteRestoring() && !summary.isActivities(8)) {
				summary.addActivities(8);
				summary.setRestoringFromComputer(tgt.getTargetId());
			}
		}

		// get the overall current safety status
		CPRule.BackupStatus sts = app.getConfig().serviceBackup.backupStatus.get();
		// The stored status is reported as is; the summary does not recompute it.
		summary.setBackupStatus(sts);

		// check receiving source data
		List sources = getBackupServers();
		// Stops at the first source that is backing up, so only one receiving computer is
		// reported.
		for (int i = 0; i < sources.size(); i++) {
			BackupServer src = (BackupServer) sources.get(i);
			if (src.isBackingUp()) {
				summary.addActivities(2);
				summary.setReceivingComputer(src.getSourceId());
				break;
			}
		}
		return summary;
	}

	/**
	 * The UI has asked us to resend all messages we need to display values in the client.
	 */
	public void resendMessages(final IMessage request) {
		// Replays state for a UI that asks for it. Each connected client that is backing up or
		// restoring gets a backup-started or restore-started message, and each connected source
		// receiving data gets a backup-started message. Then each backup set gets either a
		// scan-started message or a plain scan-stats message.
		log.trace("BackupController", "resendBackupMessages");

		// backup and restore started messages
		List targets = getBackupClients();
		for (int i = 0; i < targets.size(); i++) {
			BackupClient tgt = (BackupClient) targets.get(i);

			if (tgt.isConnected()) {
				if (tgt.isBackingUp()) {// backup-started
					getApp().getUI().sendMessage(request, new BackupStartedMessage(tgt.getSourceId(), tgt.getTargetId(), true));
				}
				if (tgt.isRemoteRestoring()) { // restore-started
					getApp().getUI().sendMessage(request, new RestoreStartedMessage(tgt.getSourceId(), tgt.getTargetId(), true));
				}
			}
		}
		List sources = getBackupServers();
		for (int i = 0; i < sources.size(); i++) {
			BackupServer src = (BackupServer) sources.get(i);
			if (src.isConnected() && src.isBackingUp()) {// backup-started
				getApp().getUI().sendMessage(request, new BackupStartedMessage(src.getSourceId(), src.getTargetId(), false));
			}
		}

		// scan stats
		for (BackupSetConfig set : getConfig().backupSets.values()) {
			ScanStats scanStats = getBackupSetsManager().getScanStats(set.getId());
			if (scanStats != null) {
				// A set's stats count as a running scan only while the manager also reports a scan
				// in progress; otherwise the latest stats are sent.
				if (scanStats.isScanning() && getBackupSetsManager().isScanInProgress()) {
					getApp().getUI().sendMessage(request, new ScanStartedMessage(scanStats));
				} else {
					getApp().getUI().sendMessage(request, new ScanStatsMessage(scanStats));
				}
			}
		}
	}

	/**
	 * Start the BackupManager
	 */
	@Override
	public void start() {
		// The connect worker is started with true only when it is not already running, so repeated
		// start calls do not start a second thread.
		super.start();

		if (!connectWorker.isRunning()) {
			connectWorker.start(true);
		}
		
		app.getUI().sendBackupStatsSummary();
	}

	/**
	 * Stop the BackupManager
	 */
	@Override
	public void stop() {
		// Closes the two file loggers the constructor opened, after the base has stopped and the
		// connect worker has been stopped.
		super.stop();

		connectWorker.stop();
		
		app.getUI().sendBackupStatsSummary();
		
		BackupFilesLogger.close();
		RestoreFilesLogger.close();
	}

	/**
	 * Wakeup (or start) the threads to connect to backup clients/sources
	 */
	public void wakeupConnector(boolean clearStartupDelay) {
		// Passing false leaves a pending startup delay in place; true ends the delay and wakes the
		// worker at once.
		connectWorker.wakeup(clearStartupDelay);
	}

	/**
	 * The resume time is stored in the app state and saved before pausing, so a restart inside the
	 * pause restores it through initBackupSchedule. Example: pausing for one hour stores now plus
	 * 3,600,000 ms.
	 */
	public void pauseSystem(final long durationInMillis) {
		app.getModel().getAppState().setResumeSystemTime(Time.getNowInMillis() + durationInMillis);
		app.getModel().save();
		getSchedule().pauseSystem(durationInMillis, true);

		app.getUI().sendBackupStatsSummary();
	}

	/**
	 * Clearing the stored resume time to 0 keeps initBackupSchedule from re-pausing after a
	 * restart. Nothing is saved or sent when the schedule is not paused.
	 */
	public void resumeSystem() {
		BackupSchedule sch = getSchedule();
		// only resume when the system is paused
		if (sch.isSystemPaused()) {
			app.getModel().getAppState().setResumeSystemTime(0);
			app.getModel().save();
			sch.resumeSystem(true);

			app.getUI().sendBackupStatsSummary();
		}
	}

	@Override
	public void setRequestedBackupTarget(final BackupClient target, final Long backupSetId) {
		super.setRequestedBackupTarget(target, backupSetId);
		// History records the request only after the base has accepted it.
		history.backupRequested(target, backupSetId);
	}

	public void resetBackupStatusCheck() {
		statusCheck.performCheck();
	}

	/**
	 * Called after scan and backup events, with either the entity or null. A client that is
	 * backing up while the stored status is not SAFE triggers the status check again, so a warning
	 * can clear. Stats go to the UI for one entity, or for all entities when it is null, followed
	 * by the summary and an app log write.
	 */
	private void backupActivity(final BackupEntity entity) {
		if (entity != null && entity.isBackupClient() && entity.isBackingUp()) {
			ServiceBackupConfig config = app.getConfig().serviceBackup;
			CPRule.BackupStatus configStatus = config.backupStatus.get();
			if (!configStatus.equals(CPRule.BackupStatus.SAFE)) {
				statusCheck.performCheck();
			}
		}
		if (entity != null) {
			app.getUI().sendBackupStats(null, entity);
		} else {
			// backup status check, entity can be null
			app.getUI().sendAllBackupStats();
		}

		app.getUI().sendBackupStatsSummary();

		app.writeAppLog();
	}

	/**
	 * ------------------------------------------------------------------------
	 * RESTORE CODE
	 * ------------------------------------------------------------------------
	 */

	public void addRestore(final RestoreJob job) {
		// Rejects a job whose target computer is unknown. It also rejects a job restoring this
		// computer's own data from a host computer when the license lacks the HOSTED permission.
		// An accepted job is queued and the model saved; starting it is left to queueRestore.
		final Computer target = app.getModel().getSocial().getComputer(job.getTargetId());
		if (target == null) {
			throw new RuntimeException("Unable to restore, unknown target=" + job.getTargetId());
		}
		if (target.isHost() && getSelf().getGuid() == job.getSourceId()
				&& !app.getModel().getLicense().isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
			throw new RuntimeException("Unable to restore, permission denied. Must have "
					+ C42PermissionBackup.Backup.HOSTED);
		}
		app.getModel().getRestoreQueue().add(job);
		app.getModel().save();
	}

	public void removeRestore(final long id) {
		app.getModel().getRestoreQueue().remove(id);
		app.getModel().save();
	}

	/**
	 * Clears the job's resume time so it is eligible now. The requested restore id is set only
	 * while notifyObservers runs, so queueRestore, reached through modelChanged, treats this job
	 * as requested and lets it win over other jobs on the same target or source. The id is set
	 * back to 0 before saving.
	 */
	public synchronized void startRestore(final long id) {
		RestoreJob job = app.getModel().getRestoreQueue().get(id);
		job.setResumeTime(0);
		app.getModel().getRestoreQueue().setRequestedRestoreId(id);
		app.getModel().getRestoreQueue().notifyObservers();
		app.getModel().getRestoreQueue().setRequestedRestoreId(0);
		app.getModel().save();
	}

	public void stopRestore(final long id) {
		RestoreJob job = app.getModel().getRestoreQueue().get(id);
		// A resume time of Long.MAX_VALUE keeps the job queued but pushes it out indefinitely.
		// Notifying observers makes queueRestore re-check the running job.
		job.setResumeTime(Long.MAX_VALUE);
		app.getModel().save();
		app.getModel().getRestoreQueue().notifyObservers();
	}

	/**
	 * File completions and removals are written to the backup files log after the base has handled
	 * the event.
	 */
	@Override
	public void handleEvent(FileBackupDoneEvent event) {
		super.handleEvent(event);
		BackupFilesLogger.info(event);
	}

	@Override
	public void handleEvent(FileRemoveDoneEvent event) {
		super.handleEvent(event);
		BackupFilesLogger.info(event);
	}

	@Override
	public void handleEvent(FileRestoreDoneEvent event) {
		super.handleEvent(event);
		// Log only file restored to me (source restore to target nothing to do with us)
		if (event.getBackupEntity() instanceof BackupClient) {
			RestoreFilesLogger.info(event);
		}
	}

	@Override
	public void handleEvent(FileRestoreFailedEvent event) {
		super.handleEvent(event);
		// Log only file restored to me (source restore to target nothing to do with us)
		if (event.getBackupEntity() instanceof BackupClient) {
			RestoreFilesLogger.warning(event);
		}
	}
	
	/**
	 * Scan start and stop go to the UI and history first; backupActivity with null then refreshes
	 * the stats of every entity.
	 */
	public void handleEvent(ScanStartedEvent event) {
		app.getUI().sendScanStarted(event.getBackupSetId());
		history.scanStarted(event.getBackupSetId());
		backupActivity(null);
	}

	public void handleEvent(ScanStoppedEvent event) {
		app.getUI().sendScanStopped(event.getBackupSetId());
		history.scanStopped(event.getBackupSetId(), event.isCompleted(), event.getScanStats());
		backupActivity(null);
	}

	/**
	 * Stats and history are updated for every maintenance run, but the capacity check runs only
	 * when a reduction completed.
	 */
	@Override
	public void handleEvent(ArchiveMaintenanceEvent event) {
		super.handleEvent(event);

		BackupEntity entity = event.getBackupEntity();
		app.getUI().sendBackupStats(null, entity);
		history.maintainArchive(entity, event.getStats());

		// Check capacity if anything was reduced
		ArchiveMaintenanceStats stats = event.getStats();
		if (stats != null && stats.isReductionCompleted()) {
			capacityCheck.performCheck();
		}
	}

	@Override
	public void handleEvent(CacheMaintenanceEvent event) {
		super.handleEvent(event);

		BackupEntity entity = event.getBackupEntity();
		app.getUI().sendBackupStats(null, entity);
	}

	@Override
	public void handleEvent(BackupReadyEvent event) {
		super.handleEvent(event);
		app.getUI().sendBackupStats(null, event.getBackupEntity());
	}

	/**
	 * History records every corruption. An alert goes to CPC only for entities that are not backup
	 * clients.
	 */
	public void handleEvent(CorruptionDetectedEvent event) {
		BackupEntity entity = event.getBackupEntity();
		history.corruptionDetected(entity, event.getTimestamp(), event.getNumFilesRemoved(), event.getNumBadBlocks());

		if (!entity.isBackupClient()) {
			BackupArchiveCorruptionAlert alert = new BackupArchiveCorruptionAlert(entity.getSourceId(), entity.getTargetId(),
					event.getTimestamp(), event.getNumFilesRemoved(), event.getNumBadBlocks());
			log.info("CorruptionDetectedEvent SENDING alert to CPC - " + alert);
			app.getPeer().sendCPCAlert(alert);
		}
	}
	
	/**
	 * Turning usage on forces a last-connected message for the target. For a client whose remote
	 * computer is a storage server, the version message is sent with the flag both when usage
	 * turns on and when it turns off.
	 */
	@Override
	public void handleEvent(UsingForBackupEvent event) {
		super.handleEvent(event);
		
		boolean using = event.isUsing();
		
		// tell authority last connected (if target is authorized)
		if (using) {
			sendLastConnectedToAuthority(event.getBackupEntity().getTargetId(), true);
		}
		
		BackupEntity entity = event.getBackupEntity();
		if (entity.isBackupClient()) {
			Computer c = app.getModel().getSocial().getComputer(entity.getRemoteId());
			
			// tell server version
			if (c != null && c.isStorageServer()) {
				app.getPeer().sendSlaveVersionMessage(c, using);
			}
		}

		app.getUI().sendBackupStats(null, entity);
	}

	@Override
	public void handleEvent(BackupStartedEvent event) {
		super.handleEvent(event);
		// The sleep check is reset on each start and stop of a backup, ahead of the UI, history
		// and status updates.
		this.systemSleepCheck.reset();
		app.getUI().sendBackupStarted(event.getBackupEntity());
		history.backupStarted(event.getBackupEntity(), event.getNumFilesTodo(), event.getNumBytesTodo(), event.getBackupSetId());
		backupActivity(event.getBackupEntity());

		// capacity check shortly after the backup starts
		capacityCheck.performCheck(Time.SECOND * 5);
	}

	/**
	 * A completed stop is recorded with BackupStopCode.NONE and any other stop with the event's
	 * stop reason; both carry the retry count.
	 */
	@Override
	public void handleEvent(BackupStoppedEvent event) {
		super.handleEvent(event);
		this.systemSleepCheck.reset();
		if (event.isCompleted()) {
			app.getUI().sendBackupCompleted(event.getBackupEntity());
			history.backupStopped(event.getBackupEntity(), event.getBackupSetId(), true, BackupStopCode.NONE, event.getRetries());
		} else {
			app.getUI().sendBackupStopped(event.getBackupEntity());
			history.backupStopped(event.getBackupEntity(), event.getBackupSetId(), false, event.getStopReasonCode(),
					event.getRetries());
		}
		backupActivity(event.getBackupEntity());
		
		// Wakes any thread in waitForEntityToStop so it re-reads the entity state. If this thread
		// is interrupted while taking the lock, the handler returns without signalling and the
		// waiter runs on until its timeout.
		try {
			entityStoppedLock.lockInterruptibly();
			entityStoppedCondition.signalAll();
		} catch (InterruptedException e) {
			return;
		} finally {
			if (entityStoppedLock.isHeldByCurrentThread()) {
				entityStoppedLock.unlock();
			}
		}
	}

	@Override
	public void handleEvent(RestoreStartedEvent event) {
		super.handleEvent(event);

		BackupEntity entity = event.getBackupEntity();
		app.getUI().sendRestoreStarted(entity);
		app.getUI().sendBackupStats(null, entity);
		app.getUI().sendBackupStatsSummary();
		history.restoreStarted(entity, event.getRestoreJob());
		// Only restores through a backup client are reported to the authority, and they are
		// reported as not completed.
		if (entity instanceof BackupClient) {
			sendRestoreStatusToAuthority((BackupClient) entity, false, event.getRestoreJob());
		}
	}

	/**
	 * Skips silently when there is no connected authority client, when the restore goes to the
	 * authority itself, or when the target is hosted. A send failure is only logged at debug
	 * level.
	 */
	private final void sendRestoreStatusToAuthority(final BackupClient target, final boolean completed,
			final RestoreJob job) {
		final BackupClient authorityTarget = getAuthorityBackupTarget();
		if (authorityTarget != null && authorityTarget.isConnected()
				&& target.getTargetId() != authorityTarget.getTargetId() && !target.isHosted()) {
			try {
				authorityTarget.sendMessage(new CPCRestoreStatusMessage(completed, job));
			} catch (Exception e) {
				if (fine())
					log.debug("Exception sending restore status to CPC - completed=" + completed + ", job=" + job);
			}
		}
	}

	/**
	 * The authority client is the backup client whose target guid is the CPC's guid; null when no
	 * such client exists.
	 */
	private final BackupClient getAuthorityBackupTarget() {
		return getBackupClient(getApp().getCPC().getGuid());
	}

	@Override
	public void handleEvent(RestoreStoppedEvent event) {
		super.handleEvent(event);

		// Get the restore job from the current queue and save.
		RestoreJob job = app.getModel().getRestoreQueue().get(event.getRestoreStats().getRestoreId());
		// The job is looked up by the restore id in the event's stats. When it is still queued,
		// the model is saved and observers notified, so the stored progress is kept.
		if (job != null) {
			app.getModel().save();
			app.getModel().getRestoreQueue().notifyObservers();
		}

		BackupEntity entity = event.getBackupEntity();
		app.getUI().sendRestoreStopped(entity, event.getRestoreStats(), event.getRestoreJob());
		app.getUI().sendBackupStats(null, entity);
		app.getUI().sendBackupStatsSummary();
		history.restoreStopped(entity, event.getRestoreStats(), event.getRestoreJob(), event.getRestoreJob().getResumeTime());
		// Completion is reported to the authority only for a client restore whose job is still
		// queued and marked completed.
		if (entity instanceof BackupClient && job != null && job.isCompleted()) {
			sendRestoreStatusToAuthority((BackupClient) entity, true, job);
		}
		// Starts the next waiting restore before waking any thread blocked in waitForEntityToStop.
		queueRestore();
		try {
			entityStoppedLock.lockInterruptibly();
			entityStoppedCondition.signalAll();
		} catch (InterruptedException e) {
			return;
		} finally {
			if (entityStoppedLock.isHeldByCurrentThread()) {
				entityStoppedLock.unlock();
			}
		}
	}

	public void handleEvent(ManifestValidationStartedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		app.getUI().sendBackupStats(null, backupEntity);
	}

	@Override
	public void handleEvent(ManifestValidationDoneEvent event) {
		super.handleEvent(event);

		BackupEntity backupEntity = event.getBackupEntity();
		app.getUI().sendBackupStats(null, backupEntity);
	}

	@Override
	public void handleEvent(OutOfSpaceEvent event) {
		super.handleEvent(event);

		final BackupEntity backupEntity = event.getBackupEntity();
		final OutOfSpaceStats oos = event.getOutOfSpaceStats();
		// History gets an entry only when stats came with the event; the UI is refreshed either
		// way.
		if (oos != null) {
			history.outOfSpace(backupEntity, oos);
		}
		app.getUI().sendBackupStats(null, backupEntity);
	}

	@Override
	public void handleEvent(BackupNotReadyEvent event) {
		super.handleEvent(event);

		final BackupEntity backupEntity = event.getBackupEntity();

		// only log the notice for entities used for backup
		if (backupEntity.isUsingForBackup()) {
			history.backupNotReady(backupEntity, event.getNotReadyCode());
		}

		app.getUI().sendBackupStats(null, backupEntity);
	}

	/**
	 * The four query results go straight to the UI, each with the query data that identifies the
	 * request.
	 */
	public void handleEvent(ChildrenFileVersionsEvent event) {
		app.getUI().sendChildrenFileVersions(event.getBackupQueryData(), event.getFileVersionSet(), event.isDone());
	}

	public void handleEvent(AllVersionsEvent event) {
		app.getUI().sendAllVersions(event.getBackupQueryData(), event.getVersionSet());
	}

	public void handleEvent(SearchFileVersionsEvent event) {
		app.getUI().sendSearchFileVersions(event.getBackupQueryData(), event.getFileVersionSet(), event.isDone());
	}

	public void handleEvent(FileContentsEvent event) {
		app.getUI().sendFileContents(event.getBackupQueryData(), event.getFileContents());
	}

	/**
	 * Writes the error's stack trace and a thread dump to the log, runs the dump all command and
	 * restarts the application.
	 */
	public void handleEvent(OutOfMemoryEvent event) {
		final Object source = event.getSource();
		final OutOfMemoryError oom = event.getOutOfMemoryError();
		final String message = event.getMessage();

		final StringWriter oomStack = new StringWriter();
		final PrintWriter p = new PrintWriter(oomStack, true);
		oom.printStackTrace(p);

		final String m = "OutOfMemoryError occurred...RESTARTING!" + " message=" + message + ", source=" + source + ", oomStack=" + oomStack;
		log.error(m, new DebugException(m, "stack dump=" + ThreadUtils.dumpThreads(true)));

		// force a dump
		getApp().runCommand("dump all");
		getApp().restart();
	}

	public void handleEvent(BackupStatsChangedEvent event) {
		BackupEntity entity = event.getBackupEntity();
		app.getUI().sendBackupStats(null, entity);
	}

	/**
	 * Usage stats are forwarded only when the event asks for it, the entity is a backup client and
	 * the authority client is connected. Failures are only logged at debug level.
	 */
	public void handleEvent(BackupUsageStatsEvent event) {
		BackupEntity entity = event.getBackupEntity();
		if (event.isSendToAuthority() && entity instanceof BackupClient) {
			final BackupClient authorityTarget = getAuthorityBackupTarget();
			if (authorityTarget != null && authorityTarget.isConnected()) {
				try {
					authorityTarget.sendMessage(new BackupUsageStatsMessage(event.getBackupUsageStats()));
				} catch (Exception e) {
					if (fine())
						log.debug("Unable to send backup usage stats to CPC - usageStats=" + event.getBackupUsageStats() + ", " + e);
				}
			}
		}
	}

	/**
	 * Both data key events are only written to history.
	 */
	public void handleEvent(DataKeyChangedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		boolean match = event.isMatch();
		String manifestPath = event.getManifestPath();

		history.dataKeyChanged(backupEntity, match, manifestPath);
	}

	public void handleEvent(DataKeyChecksumFailedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		String manifestPath = event.getManifestPath();

		history.dataKeyChecksumFailed(backupEntity, manifestPath);
	}
	
	/**
	 * Tells the authority when a target was last connected, but only for a target that is
	 * authorized and in use. With forceSend the message always goes out. Otherwise the first call
	 * in an authority session only records the time, and later calls send only after more than
	 * four hours. Example: recorded at t=0, a call at t=3h sends nothing, and a call at t=4.5h
	 * sends and records t=4.5h. Times live in the authority session, so a new session starts over.
	 */
	public final void sendLastConnectedToAuthority(long targetGuid, boolean forceSend) {
		final BackupClient target = getBackupClient(targetGuid);
		// only send to authority if authorized (someone else being restored from) and actively targetting for backup (FYI user can offer without targeting for backup)
		if (target != null && target.isAuthorized() && target.isUsingForBackup()) {
			final BackupClient authorityTarget = getAuthorityBackupTarget();
			if (authorityTarget != null && authorityTarget.isConnected()) {
				try {
					Session s = authorityTarget.getSession();
					if (s != null) {
						final long now = System.currentTimeMillis();
						boolean okToSend = false;

						if (forceSend) {
							okToSend = true;
						} else {
							final Long prevLastConn = getLastConnectedTime(s, targetGuid);
							if (prevLastConn == null) {
								// first time for this session, just record it
								setLastConnectedTime(s, targetGuid, now);
							} else {
								if ((now - prevLastConn) > LAST_CONNECTED_FREQUENCY) {
									okToSend = true;
								}
							}
						}

						// The time is recorded only after sendMessage returns. An exception skips
						// recording, so the next call may try again.
						if (okToSend) {
							authorityTarget.sendMessage(new CPCBackupLastConnectedMessage(targetGuid));
							setLastConnectedTime(s, targetGuid, now);
						}
					}
				} catch (Exception e) {
					if (fine())
						log.debug("Exception sending last connected to CPC - targetGuid=" + targetGuid);
				}
			}
		}
	}

	/**
	 * INSTANCE METHODS
	 */

	public final void active() {
		// Logs the current low bandwidth rate and active throttle rate, then applies active mode
		// through setActive.
		log.info("UAW:: User is ACTIVE..." + " lowBandwidth=" + getLowBandwidth() + " B/s, activeThrottleRate="
				+ getConfig().activeThrottleRate.getValue());
		setActive();
	}

	/**
	 * Logs the high bandwidth rate, then applies idle mode through setIdle without force.
	 */
	public final void idle() {
		log.info("UAW:: User is IDLE..." + " highBandwidth=" + getHighBandwidth() + " B/s, idleThrottleRate="
				+ getConfig().idleThrottleRate.getValue());
		setIdle(false);
	}

	/**
	 * Active mode applies only when a watcher exists and force idle is off. The base then switches
	 * to active, the send limit drops to the low bandwidth rate, and an activeThrottleRate of 0
	 * marks the schedule system-busy.
	 */
	@Override
	public void setActive() {
		if (uaw != null) {
			if (!forceIdle) {
				super.setActive();
				int lowRate = getLowBandwidth();
				super.setSendRateLimit(lowRate);
				boolean busy = (getConfig().activeThrottleRate.getValue() == 0);
				schedule.setSystemBusy(busy);
			} else {
				log.info("Force idle mode is on.");
			}
		} else {
			log.trace("UserActivityWatcher is DISABLED.");
		}
	}

	/**
	 * Idle mode always applies the high bandwidth rate and clears the system-busy flag, whatever
	 * the force argument says; force is passed on to the base.
	 */
	@Override
	public void setIdle(final boolean force) {
		super.setIdle(force);
		int highRate = getHighBandwidth();
		super.setSendRateLimit(highRate);
		schedule.setSystemBusy(false);
	}

	/**
	 * Sets the sticky flag before going idle, so watcher activity is ignored until autoIdle.
	 */
	public void forceIdle() {
		boolean lan = isCurrentBackupEntitySiteLocal();
		log.info("UI:: FORCE IDLE..." + (lan ? "LAN" : "") + " highBandwidth=" + getHighBandwidth() + " B/s, idleThrottleRate="
				+ getConfig().idleThrottleRate.getValue());
		forceIdle = true;
		setIdle(true);
	}

	/**
	 * Clears the flag and applies active mode at once; the watcher's next idle notice can then
	 * return the controller to idle.
	 */
	public void autoIdle() {
		boolean lan = isCurrentBackupEntitySiteLocal();
		log.info("UI:: AUTO IDLE..." + (lan ? "LAN" : "") + " lowBandwidth=" + getLowBandwidth() + " B/s, activeThrottleRate="
				+ getConfig().activeThrottleRate.getValue());
		forceIdle = false;
		setActive();
	}

	/**
	 * Rates are configured in kilobytes per second, for the LAN or the WAN case depending on
	 * whether the current backup entity is site-local, and returned in bytes per second. Example:
	 * 256 gives 262144; a negative setting gives 0.
	 */
	private int getHighBandwidth() {
		boolean lan = isCurrentBackupEntitySiteLocal();
		ServiceBackupConfig sb = app.getConfig().serviceBackup;
		float rateInKiloBytes = lan ? sb.lanHighBandwidthRate.getValue() : sb.highBandwidthRate.getValue();
		int highRate = (int) (rateInKiloBytes * 1024);
		if (highRate < 0) {
			highRate = 0;
		}
		return highRate;
	}

	private int getLowBandwidth() {
		boolean lan = isCurrentBackupEntitySiteLocal();
		ServiceBackupConfig sb = app.getConfig().serviceBackup;
		float rateInKiloBytes = lan ? sb.lanLowBandwidthRate.getValue() : sb.lowBandwidthRate.getValue();
		int lowRate = (int) (rateInKiloBytes * 1024);
		// A negative low rate means adapt to traffic: a quarter of the average send rate, but
		// never below 16 KiB/s. Example: an average of 200000 B/s gives 50000, while 40000 gives
		// 10000, which is raised to 16384.
		if (lowRate < 0) {
			int minRate = 16 * 1024;
			double avg = super.getAverageSendRate();
			
			lowRate = (int) (0.25 * avg);
			if (lowRate < minRate) {
				lowRate = minRate;
			}
		}
		return lowRate;
	}

	/**
	 * With the REALTIME permission the next backup is now plus the set's retention policy
	 * backupFrequency. Without it, an always-run window gives now plus one day, and any other
	 * window gives the next occurrence of its start time of day.
	 */
	@Override
	public final long calculateNextBackupTimestamp(Long backupSetId, boolean hostedDestination) {
		long now = System.currentTimeMillis();
		ILicense lic = getLicense();
		ServiceConfig config = getApp().getConfig();

		long next;
		if (lic.isAuthorized(C42PermissionBackup.Backup.REALTIME)) {
			long changedFileDelay = config.serviceBackup.backup.backupSets.get(backupSetId).retentionPolicy.backupFrequency
					.getValue();
			next = now + changedFileDelay;
			log.info("getNextBackupTimestamp(): REAL-TIME; RULE: 'next = now + changedFileDelay'; next=" + new Date(next)
					+ ", changedFileDelay=" + changedFileDelay + ", now=" + new Date(now));
		} else {
			RunWindow runWindow = config.serviceBackup.backup.backupSets.get(backupSetId).backupRunWindow.getValue();
			if (runWindow.isAlwaysRun()) {
				next = now + Time.DAY;
				log.info("getNextBackupTimestamp(): FREE; RUN ALWAYS; RULE: 'next = now + Time.DAY'; next=" + new Date(next)
						+ ", now=" + new Date(now));
			} else {
				String startTimeOfDay = runWindow.getStartTimeOfDay();
				next = getFutureDate(startTimeOfDay, now);
				log.info("getNextBackupTimestamp(): FREE; SCHEDULE; RULE: 'next = getFutureDate(startTimeOfDay, now)'; next="
						+ new Date(next) + ", now=" + new Date(now) + ", startTimeOfDay=" + startTimeOfDay + ", runWindow=" + runWindow);
			}
		}

		return next;
	}

	private long getFutureDate(final String startTimeOfDay, final long time) {
		try {
			Date nextStartDate = Time.getFutureDate(startTimeOfDay, new Date(time));
			return nextStartDate.getTime();
		} catch (ParseException e) {
			DebugException d = new DebugException("Exception getting future date! startTimeOfDay=" + startTimeOfDay + ", " + e, e);
			log.warn(d.getMessage(), d);
			// An unparseable start time falls back to one day after the given time.
			return time + Time.DAY;
		}
	}

	@Override
	public void log() {
		super.log();
		this.schedule.log();
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
		buffer.append(super.toString());
		buffer.append(" ]");
		return buffer.toString();
	}
	
	private void updateSchedule(final boolean immediately) {
		RunWindow runWindow = app.getConfig().serviceBackup.inboundRunWindow.getValue();
		// A missing inbound run window is replaced by a default RunWindow instance, so the
		// schedule always receives one.
		if (runWindow == null) {
			runWindow = new RunWindow();
		}
		this.schedule.setRunWindow(runWindow, immediately);
	}

	/**
	 * Returns the possible source computers owned by the same user as sourceId, including sourceId
	 * itself only when includeSource is true. An unknown sourceId gives an empty list and a
	 * warning.
	 */
	@Override
	protected Collection<IBackupIdentity> getRelatedSourceIdentities(final long sourceId, final boolean includeSource) {
		final Collection<IBackupIdentity> otherComputers = new ArrayList<IBackupIdentity>();
		final Computer computer = app.getComputer(sourceId);
		if (computer != null) {
			final int userId = computer.getUserId();
			final Collection<IBackupIdentity> allSourceComputers = getPossibleSourceComputers();
			for (final IBackupIdentity otherComputer : allSourceComputers) {
				assert otherComputer instanceof BackupComputer;
				final BackupComputer backupComputer = (BackupComputer) otherComputer;
				if (!includeSource && computer.getGuid() == otherComputer.getGuid()) {
					continue;
				}
				if (userId != backupComputer.getComputer().getUserId()) {
					continue;
				}
				otherComputers.add(otherComputer);
			}
		} else {
			log.warn("Computer not found or no enc user id for sourceId=" + sourceId + ", sourceComputer=" + computer);
		}
		return otherComputers;
	}

	/**
	 * OBSERVER METHODS
	 */

	/**
	 * Update the backup entities from changes to the social network, or queue restores when the restore queue changes.
	 */
	public void modelChanged(final Model model) {
		// Social model changes rebuild the backup entities in a fixed order: create or enable
		// entities for current computers, delete those whose computers left or lost eligibility,
		// and refresh manifest paths and capacity on the rest. Then the selector and the tray are
		// woken. Restore queue changes run queueRestore. Calls made before setUp completes are
		// ignored.
		log.trace("BackupController", "modelChanged");
		if (!super.isSetUp()) {
			log.debug("BackupController is NOT setup...returning");
			return;
		}

		if (model instanceof SocialNetworkModel) {
			log.debug(model.getClass().getSimpleName() + " has changed, updating backup entities.");
			SocialNetworkModel sm = (SocialNetworkModel) model;
			Collection<User> users = sm.getUsers();
			Collection<Computer> computers = sm.getComputers();
			toggleBackupComputers(computers);
			deleteBackupComputers(sm);
			updateBackupComputers(users, computers);
			updateCapacityResults(sm.getCapacityResults());
			wakeupSelector(WakeupCode.ModelChanged);
			// notify the tray of the changed app state
			app.getUI().sendAppStateToTray();
		} else if (model instanceof RestoreJobQueue) {
			log.debug(model.getClass().getSimpleName() + " has changed.");
			queueRestore();
		}
	}

	/**
	 * Queue restore jobs that are waiting - this will begin new restore jobs if the requestedRestoreLId is set.
	 */
	public synchronized void queueRestore() {
		// Runs in three passes while the manager is started. The first two passes stop running
		// restores on clients and on sources when the job was canceled, left the queue, lost to a
		// requested job on the same target or source, or is no longer available. The third pass
		// walks the queue and starts jobs, then removes jobs whose peer entity no longer exists.
		// Synchronized with startRestore.
		log.trace(getClass().getName(), "queueRestore");

		if (!isStarted()) {
			log.trace("queueRestore() do nothing, not started");
			log.trace(getClass().getName(), "queueRestore");
			return;
		}

		RestoreJobQueue queue = app.getModel().getRestoreQueue();
		StringBuilder logBuffer = new StringBuilder();
		// The requested job is the one startRestore marks during its notifyObservers call; it is
		// matched against others by restore id below.
		RestoreJob requestedJob = queue.getRequested();
		List<BackupClient> targets = getBackupClients();
		RestoreJob targetJob;
		// For clients, a canceled or removed job stops with true. A different job on the requested
		// job's target stops with false so the requested one can start, and an unavailable job
		// stops with false. Each outcome is logged into logBuffer.
		for (BackupClient target : targets) {
			targetJob = target.getRestoreJob();

			if (targetJob == null) {
				continue;
			}

			// no longer in the queue, or user canceled, or the user has requested a specific restore chosen instead
			if (targetJob.isCanceled() || queue.get(targetJob.getRestoreId()) == null) {
				// cancel already in progress or no longer in the queue or canceled

				// normal cancel
				target.stopRestore(true);

				// save the restore status
				getMessageQueueRestoreLogSkip(logBuffer, targetJob, "CANCEL", "user canceled");

			} else if (requestedJob != null && requestedJob.isAvailable(null)
					&& targetJob.getRestoreId() != requestedJob.getRestoreId()
					&& targetJob.getTargetId() == requestedJob.getTargetId()) {
				// let the requested win
				target.stopRestore(false);

				// save the restore status
				getMessageQueueRestoreLogSkip(logBuffer, targetJob, "STOP", "user requested another restore");

			} else if (!targetJob.isAvailable(null)) {
				// the job is no longer available
				target.stopRestore(false);

				// save the restore status
				getMessageQueueRestoreLogSkip(logBuffer, targetJob, "STOP", "no longer available");
			}
		}

		// check restore job was set (manually or from startRestore call call) - cancel corresponding backup source's restore
		List<BackupServer> sources = getBackupServers();
		// Sources are matched on source id instead of target id, and every stop here passes true.
		// A job that left the queue is also marked canceled first.
		for (BackupServer source : sources) {
			RestoreJob job = source.getRestoreJob();
			if (job == null) {
				continue;
			}

			// restore job no longer in the queue or hase been canceled by the user (CANCELs always win)
			if (job.isCanceled() || queue.get(job.getRestoreId()) == null) {
				// normal cancel
				job.setCanceled(true);
				source.stopLocalRestore(true);

				getMessageQueueRestoreLogSkip(logBuffer, job, "CANCEL", "user canceled");

			} else if (requestedJob != null && requestedJob.isAvailable(null)
					&& job.getRestoreId() != requestedJob.getRestoreId()
					&& job.getSourceId() == requestedJob.getSourceId()) {
				// only cancel the job if its not this one OR has this one been canceled
				source.stopLocalRestore(true);

				getMessageQueueRestoreLogSkip(logBuffer, job, "STOP", "user requested another restore");

			} else if (!job.isAvailable(null)) {
				// the job is no longer available
				source.stopLocalRestore(true);

				getMessageQueueRestoreLogSkip(logBuffer, job, "STOP", "no longer available");
			}
		}

		if (log.isTraceEnabled() && (logBuffer.length() > 0)) {
			log.trace("Cancel Restores:\n" + "Cancel Restores:\n" + logBuffer);
		}

		// start new restore jobs
		boolean wakeupBackupSelector = false;
		// The buffer is reset so the queue pass logs separately from the cancel pass.
		logBuffer = new StringBuilder();
		BackupClient target;
		BackupServer source;
		// Jobs for unknown peers are collected here and removed only after the loop has finished
		// walking this list.
		List<RestoreJob> jobs = queue.list();
		List<RestoreJob> cleanupJobs = new ArrayList<RestoreJob>(); // non-existent to us
		jobs: for (RestoreJob job : jobs) {
			// A job whose target is this computer is a local restore, served by the backup server
			// for the job's source. Any other job is restored through the backup client for its
			// target.
			if (job.getTargetId() == app.getMyGuid()) { // we are the target
				long sourceId = job.getSourceId();
				source = getBackupServer(sourceId);

				// Source doesnt exist to us
				if (source == null) {
					cleanupJobs.add(job);
					getMessageQueueRestoreLogSkip(logBuffer, job, "REMOVE", "unknown source");
					continue jobs; // nothing more we can do given no Backup Client for us
				}

				// Source exists to us but not available to restore
				if (!job.isAvailable(logBuffer)) {
					// The job's own availability check appends its reason to logBuffer; an
					// unavailable job stays queued for a later pass.
					continue jobs; // nothing more we can do given Backup Client exists for us
				}

				// Another job on the same source yields to an available requested job.
				if (requestedJob != null && requestedJob.isAvailable(null) && job.getRestoreId() != requestedJob.getRestoreId()
						&& job.getSourceId() == requestedJob.getSourceId()) {
					getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "let requested win");
					continue jobs; // requested restore job wins
				}

				// Source is already restoring
				if (source.isRestoreJob()) {
					// A source runs one restore at a time. A different job waits, and the same job
					// is not started twice.
					if (source.getRestoreJob().equals(job)) {
						getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "already queued");
						continue jobs;
					} else {
						getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "source already has a job");
						continue jobs; // already has a job "adding job would overwrite it"
					}
				}

				getMessageQueueRestoreLogSkip(logBuffer, job, "QUEUED", "available");

				try {
					// set data key if legacy job
					if (!job.hasDataKey()) {
						// A job without a data key gets one from its user id and data password; a
						// null result becomes an incorrect-password error. That error, and the
						// exception getDataKey throws when the user has no secure data key, are
						// caught below, so the job stays queued.
						DataKey dataKey = getDataKey(job.getUserId(), job.getDataPassword());
						if (dataKey == null) {
							throw new DebugRuntimeException("incorrect password.");
						} else {
							log.info("LEGACY SUPPORT: Setting private key for local restore job=" + job);
							job.setDataKey(dataKey);
						}
					}
					
					source.startLocalRestore(job);
				} catch (Throwable e) {
					// Start failures are logged and the loop goes on to the next job.
					log.warn("Unable to queue restore job, " + e.getMessage(), e);
				}

			} else {
				// WE are restoring
				target = getBackupClient(job.getTargetId());

				// Backup Client doesnt exist to us
				if (target == null) {
					// Without a backup client for the target the job cannot run here, so it is
					// removed after the loop.
					cleanupJobs.add(job);
					getMessageQueueRestoreLogSkip(logBuffer, job, "REMOVE", "unknown target");
					continue jobs; // nothing more we can do given no
					// BackupClient for us
				}

				// BackupClient exists but not available for us to target for a restore
				if (!job.isAvailable(logBuffer)) {
					continue jobs; // nothing more we can do given Backup
					// Client exists
					// for us
				}

				// Same rule as for local restores, but matched on target id.
				if (requestedJob != null && requestedJob.isAvailable(null) && job.getRestoreId() != requestedJob.getRestoreId()
						&& job.getTargetId() == requestedJob.getTargetId()) {
					getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "let requested win");
					continue jobs; // requested restore job wins
				}

				// BackupClient already restoring
				if (target.hasRestoreJob()) {
					// A client holds one restore job at a time. The same job is not queued twice,
					// and a different one waits.
					if (target.getRestoreJob().equals(job)) {
						getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "already queued");
						continue jobs; // ok we already queued it
					} else {
						getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "target already has a job");
						continue jobs; // already has a job "adding job would
						// overwrite it"
					}
				}

				// push restore jobs need their data key extracted
				if (job instanceof PushRestoreJob) {
					// A push restore carries its data key encrypted, and decrypting it needs this
					// computer's transport key pair. A job still without a key after that is
					// skipped but left queued.
					if (!job.hasDataKey()) {
						DataKey dataKey = getDataKeyFromPushRestoreJob((PushRestoreJob)job);
						if (dataKey != null) {
							job.setDataKey(dataKey);
						}
					}
					if (!job.hasDataKey()) {
						log.warn("Failed to get data key for push restore job! " + job);
						continue jobs; // cant set it...
					}
				}

				// set data key if legacy job
				if (!job.hasDataKey()) {
					// Any other job without a data key gets this manager's own key; if that key is
					// null, the job is queued without one.
					log.info("LEGACY SUPPORT: Setting private key for remote restore job=" + job);
					DataKey dataKey = getDataKey();
					if (dataKey != null) {
						job.setDataKey(dataKey);
					}
				}
				
				getMessageQueueRestoreLogSkip(logBuffer, job, "QUEUED", "available");

				target.setRestoreJob(job);
				// Only remote restores set the flag, since a local restore is driven from the
				// other computer.
				wakeupBackupSelector = true; // only worry about target needing waking (source is on other end)
			}
		}

		if (log.isTraceEnabled() && (logBuffer.length() > 0)) {
			log.trace("Queue Restores:\n" + "Queue Restores:\n" + logBuffer);
		}

		if (wakeupBackupSelector) {
			wakeupSelector(WakeupCode.QueueRestore);
		}

		// cleanup non-existent target restore jobs
		boolean changed = false;
		// The removal result is checked per job, so the model is saved only when something was
		// actually removed.
		for (RestoreJob job : cleanupJobs) {
			RestoreJob removedJob = queue.remove(job.getRestoreId());
			changed |= (removedJob != null);
		}
		if (changed) {
			app.getModel().save();
		}
		
		log.trace(getClass().getName(), "queueRestore");
	}

	private void getMessageQueueRestoreLogSkip(StringBuilder logBuilder, RestoreJob job, String action, String why) {
		// Builds one log line per job, with numbers formatted without grouping, e.g. "    SKIP
		// (already queued) - job=1234567, target=890\n". Argument 3 is the restore id and argument
		// 2 the target id.
		final String msg = MessageFormat.format("    {0} ({1}) - job={3,number,#}, target={2,number,#}\n", action, why,
				job.getTargetId(), job.getRestoreId());
		logBuilder.append(msg);
	}

	/**
	 * Returns null when this computer has no transport key pair or when decrypting the job's
	 * secure key throws; both cases are logged.
	 */
	public DataKey getDataKeyFromPushRestoreJob(PushRestoreJob pushRestoreJob) {
		KeyPair transportKeyPair = app.getComputerUniqueId().getTransportKeyPair();
		if (transportKeyPair == null) {
			log.warn("Push restore requires a transport key pair! " + pushRestoreJob);
			return null;
		} else {
			try {
				return PushRestoreCryptoUtils.decryptDataKey(transportKeyPair.getPrivate(),
						pushRestoreJob.getSecureKey());
			} catch (Exception e) {
				log.warn("Exception extracting data key from push restore! " + pushRestoreJob + ", " + e, e);
				return null;
			}
		}
	}

	/**
	 * Removes backup entities whose computer has left the social model or no longer qualifies. For
	 * a child's BackupServer the computer looked up is the target id, mirroring the swapped ids of
	 * getBackupIdForSourceComputer; every other entity uses its remote id.
	 */
	private void deleteBackupComputers(final SocialNetworkModel sm) {
		final List backupEntities = getBackupEntities();
		for (Iterator iterator = backupEntities.iterator(); iterator.hasNext();) {
			final BackupEntity backup = (BackupEntity) iterator.next();
			final long guid = backup.isChild() && backup instanceof BackupServer ? backup.getTargetId() : backup
					.getRemoteId();
			final Computer c = sm.getComputer(guid);
			if (backup instanceof BackupServer) {
				if (c == null || !isPossibleBackupSource(c)) {
					// delete if the computer doesn't exit or if it does exist but is not offered
					log.debug("Deleting non-offered BackupSource! " + backup);
					deleteBackupServer((BackupServer) backup);
				}
			} else {
				// must be a target
				if (c == null || !isAvailableTarget(c)) {
					// delete if the computer doesn't exist or if it does exist but is not registered/offered or restore server
					log.debug("Deleting unavailable BackupTarget! " + backup);
					deleteBackupClient((BackupClient) backup);
				}
			}
		}
	}

	/**
	 * Normally the computer is the source and this computer the target, so computer 7 gives (7,
	 * self). A child that is an available target reverses this to (self, 7), matching
	 * isPossibleBackupSource.
	 */
	private BackupId getBackupIdForSourceComputer(final Computer c) {
		long sourceGuid = c.getGuid();
		long targetGuid = getSelf().getGuid();
		// children with backup targeting set vs. parent are reversed backup
		// relationships
		if (c.isChild() && c.isAvailableTarget()) {
			sourceGuid = getSelf().getGuid();
			targetGuid = c.getGuid();
		}
		return new BackupId(sourceGuid, targetGuid);
	}

	/**
	 * Candidates are computers that carry a previous guid. The previous computer must be in the
	 * same collection, and each pair goes to swapBackupComputer.
	 */
	public void swapBackupComputers(final Collection<Computer> computers) {
		final List<Computer> candidates = getSwapCandidates(computers);
		if (candidates != null && candidates.size() > 0) {
			for (Computer candidate : candidates) {
				final Long previousGuid = candidate.getPreviousGuid();
				if (previousGuid != null) {
					final Computer previous = getComputer(computers, previousGuid.longValue());
					if (previous != null) {
						swapBackupComputer(previous, candidate);
					}
				}
			}
		}
	}
	
	private Computer getComputer(final Collection<Computer> computers, final long guid) {
		for (Computer c : computers) {
			if (c.getGuid() == guid) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Moves backup usage from a previous computer to its replacement by renaming the previous
	 * client's manifest directory to the new client's path. The done message to CPC goes out when
	 * there is nothing left to swap or after the swap ran, but not when an earlier precondition
	 * fails.
	 */
	private void swapBackupComputer(final Computer previous, final Computer c) {
		boolean sendDone = false;
		try {
			// both need to be available to change
			if (!isAvailableTarget(previous) || !isAvailableTarget(c)) {
				// Both computers must be available targets, the previous one must no longer be a
				// target and the new one must be; otherwise the method returns without the done
				// message.
				return;
			}
			// previous must not be used for storage anymore and new must be, otherwise we already tried that
			if (previous.isTarget() || !c.isTarget()) {
				return;
			}

			final BackupClient prevClient = getBackupClient(previous.getGuid());
			final BackupClient newClient = getBackupClient(c.getGuid());
			// Both backup clients must already exist.
			if (prevClient == null || newClient == null) {
				return;
			}
			
			// nothing left to swap
			if (!prevClient.isUsingForBackup() || newClient.isUsingForBackup()) {
				// If the previous client is no longer in use, or the new one already is, the swap
				// has already happened, so only the done message is sent.
				sendDone = true;
				return;
			}
			
			// SWAP!
			log.info("SWAP:: Swapping backup clients. previous=" + previous + ", new=" + c);

			// close caches and delete new one, then rename previous to new one
			prevClient.closeEntity();
			// Both entities are closed before their manifest directories are touched. The new
			// client's directory is deleted so the rename can take its place.
			newClient.closeEntity();
			final File prevManifestPath = new File(prevClient.getManifestMgr().getManifestPath());
			final File newManifestPath = new File(newClient.getManifestMgr().getManifestPath());
			
			// delete and rename
			FileUtility.deleteAll(newManifestPath);
			// A failed rename is only logged; the new client is still enabled and the done message
			// is still sent.
			boolean renamed = prevManifestPath.renameTo(newManifestPath);
			if (renamed) {
				log.info("SWAP:: Renamed cache. prevManifestPath=" + prevManifestPath + ", newManifestPath=" + newManifestPath);
			} else {
				log.warn("SWAP:: Failed to renamed cache! prevManifestPath=" + prevManifestPath + ", newManifestPath=" + newManifestPath);
			}
			
			// enable
			newClient.setUsingForBackup(true, false);
			sendDone = true;
			
			// rescan
			RescanEvent rs = new RescanEvent(newClient);
			// The rescan is sent as an event delayed by one second.
			rs.setDelayMs(Time.SECOND);
			sendEvent(rs);
			
			log.info("SWAP:: DONE swapping backup clients. previous=" + previous + ", new=" + c);
		} finally {
			if (sendDone) {
				final long sourceGuid = getSelf().getGuid();
				final long targetGuid = c.getGuid();
				final long prevTargetGuid = previous.getGuid();
				log.info("SWAP:: Sending done message to CPC. previous=" + previous + ", new=" + c);
				getApp().getPeer().sendCPCRequest(new CPCUsageSwapDoneMessage(sourceGuid, targetGuid, prevTargetGuid));
			}
		}
	}

	/**
	 * Returns null, not an empty list, when no computer has a previous guid; swapBackupComputers
	 * checks for both.
	 */
	private List<Computer> getSwapCandidates(final Collection<Computer> computers) {
		List<Computer> candidates = null;
		for (Computer c : computers) {
			if (c.getPreviousGuid() != null) {
				if (candidates == null) {
					candidates = new ArrayList<Computer>();
				}
				candidates.add(c);
			}
		}
		return candidates;
	}

	/**
	 * Creates missing backup servers and clients for every eligible computer and sets their usage
	 * flags from the computer, adding or removing help and reassign alerts as it goes. Alert
	 * changes are saved and broadcast once at the end, and the connect worker is woken so new
	 * targets connect.
	 */
	private void toggleBackupComputers(final Collection<Computer> computers) {
		boolean alertGenerated = false;
		AlertModel alerts = app.getModel().getAlerts();
		for (Computer c : computers) {
			// could this computer be a backup source
			if (isPossibleBackupSource(c)) {
				// Any source in use removes the reassign identity alert.
				boolean beingUsed = false;

				// get or create a backup source to match
				BackupId backupId = getBackupIdForSourceComputer(c);
				// The BackupComputer is built even when a server already exists, since its
				// isSource flag decides whether the server is used.
				BackupComputer bc = createBackupComputer(c);
				BackupServer source = getBackupServer(backupId);
				if (source == null) {
					try {
						source = createBackupServer(bc);
					} catch (BackupException e) {
						log.warn("Unable to create backup source, " + e.getMessage(), e);
					}
				}
				if (source != null) {
					boolean using = bc.isSource();
					source.setUsingForBackup(using, true);
					beingUsed |= using;
				}
				if (beingUsed) {
					alertGenerated |= alerts.remove(ReassignIdentityAlert.GUID);
				}
			}

			// could this computer be a backup target
			if (isAvailableTarget(c)) {
				BackupClient target = getBackupClient(c.getGuid());
				if (target == null) {
					BackupComputer bc = createBackupComputer(c);
					try {
						target = createBackupClient(bc);
						// A newly created client that is already in use triggers updateBackupSets
						// right away.
						if (target.isUsingForBackup()) {
							getBackupSetsManager().updateBackupSets();
						}
					} catch (BackupException e) {
						log.warn("Unable to create backup target, " + e.getMessage(), e);
					}
				}

				if (target != null) {
					// is it ok to use this as a target
					boolean using = c.isTarget();
					// A client's usage follows the computer's target flag on every model change,
					// including for clients that already existed.
					target.setUsingForBackup(using, true);
					if (isTarget(c)) {
						// The intro alert replaces the welcome alert only while the INTRO help
						// flag is absent from the config.
						boolean firstTime = !app.getConfig().helpNovice.is(HelpNovice.INTRO);
						if (firstTime) {
							alertGenerated |= alerts.addReplace(new HelpIntroAlert());
							alertGenerated |= alerts.remove(HelpWelcomeAlert.GUID);
						}
					}
				}
			}
		}

		// backup sets are ready for backup, the reassign alert is no longer needed
		if (app.getConfig().serviceBackup.backup.backupSets.isReadyForBackup()) {
			// Backup sets that are ready also clear the reassign alert.
			alertGenerated |= alerts.remove(ReassignIdentityAlert.GUID);
		}

		// Any alert change, even just removing the reassign alert, also marks the INTRO help as
		// shown and saves the config.
		if (alertGenerated) {
			app.getModel().save();
			alerts.notifyObservers();
			app.getConfig().helpNovice.add(HelpNovice.INTRO);
			getApp().saveConfig();
		}

		// take these computers changes and wakeup the connector
		wakeupConnector(false);
	}

	/**
	 * For each user's computers that have a backup server, refreshes the manifest path and
	 * allotted capacity from a freshly built BackupComputer. An IOException is logged and the loop
	 * moves on to the next computer.
	 */
	private void updateBackupComputers(final Collection<User> users, final Collection<Computer> computers) {
		for (User user : users) {
			for (Computer computer : computers) {
				if (computer.getUserId() != user.getUserId()) {
					continue;
				}
				BackupId backupId = getBackupIdForSourceComputer(computer);
				BackupServer backupSource = getBackupServer(backupId);
				if (backupSource != null) {
					try {
						// always update manifest path in case it changed
						BackupComputer bc = createBackupComputer(computer);
						String manifestPath = buildManifestPath(bc);
						backupSource.updateManifestPath(manifestPath);
						backupSource.setAllottedCapacity(bc.getAllotted(), bc.isAllottedForAllRelated());
					} catch (final IOException e) {
						log.warn("Exception updating a backup source: " + backupSource + ", e=" + e, e);
					}
				}
			}
		}
	}

	/**
	 * Applies CPC capacity results to hosted clients in use: true clears the out-of-space state
	 * and false sets QUOTA_REACHED. Other clients are ignored.
	 */
	private void updateCapacityResults(Map<Long, Boolean> capacityResults) {
		for (Long destinationGuid : capacityResults.keySet()) {
			boolean hasCapacity = capacityResults.get(destinationGuid);

			BackupClient backupClient = getBackupClient(destinationGuid.longValue());

			if (backupClient != null && backupClient.isHosted() && backupClient.isUsingForBackup()) {
				if (hasCapacity) {
					backupClient.setOutOfSpace(null);
				} else {
					log.info("Hosted destination determined out of space (i.e. quota reached)." + backupClient);
					OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.QUOTA_REACHED);
					backupClient.setOutOfSpace(oos);
				}
			}
		}
	}
	
	/**
	 * Prepares a manifest move job. It adds the move task from the current manifest path, then
	 * checks the destination and the source. On any failure it sets an error where one applies and
	 * stops the job. A job that passes keeps running with the source manifest properties attached.
	 */
	public void setupMoveManifest(final SourceManifestCopyJob job, final String newArchiveLocation) {
		log.info(String.format("setupMoveManifest; job=%s, path=%s", job, newArchiveLocation));
		
		// check source backup source exists
		final BackupServer source = getBackupServer(job.getSourceGuid(), job.getTargetGuid());
		// With no backup server for the job's guids, the job stops with a SYSTEM error before any
		// task is added.
		if (source == null) {
			log.warn("Unable to move manifest, the source doesn't exist. " + job);
			job.setError(CopyJob.Error.SYSTEM);
			job.stop(true);
			return;
		}

		// check source exists
		String sourcePath = source.getManifestMgr().getManifestPath();
		final CopyJob.CopyTask task = new CopyJob.CopyTask(sourcePath, newArchiveLocation, CopyJob.Option.MOVE);
		// The task is added before the destination checks, so even a stopped job carries it.
		job.add(task);
		
		File file = new File(newArchiveLocation);

		// check dest exists
		if (!file.exists()) {
			// Destination checks run in order and stop at the first failure: missing, not a
			// directory, not readable or writable, then an actual write test in which any
			// Throwable counts as unavailable.
			job.setError(CopyJob.Error.DESTINATION_NOT_FOUND);
		}

		// check dest not file
		else if (!FileUtility.isDirectory(file)) {
			job.setError(CopyJob.Error.DESTINATION_NOT_DIRECTORY);
		}

		// check can read and write (dest exists but might not have space)
		else if (!file.canRead() || !file.canWrite()) {
			job.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
		} else {
			try {
				WriteAccessTest test = new WriteAccessTest(newArchiveLocation);
				test.performTest();
			}catch (Throwable e) {
				job.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
			}
		}

		// something went wrong
		if (job.isError()) {
			// One stop point for all the destination errors above.
			job.stop(true);
			return;
		}

		// check that if storage is being moved (i.e. not source backup) that it is to a unique location
		if (source.isChild() && isDrivePathUsed(newArchiveLocation)) {
			// An archive stored for a child computer cannot move to a path that another child
			// already uses as its manifest path.
			log.warn("Unable to move manifest, drive already using location. dst=" + newArchiveLocation);
			job.setError(CopyJob.Error.DRIVE_PATH_ALREADY_USED);
			job.stop(true);
			return;
		}
		
		// test if old directory exists - if source being backed up - error
		boolean using = source.isUsingForBackup();
		final File manifestFile = new File(sourcePath);
		// A missing current manifest stops the job. It counts as an error only when the source is
		// in use; otherwise the job just stops without one.
		if (!manifestFile.exists()) {
			if (using) {
				// we are using for backup so mark error not found
				job.setError(CopyJob.Error.FILE_NOT_FOUND);
			}
			
			// something went wrong
			job.stop(true);
			return;
		}
		
		// check the properties
		try {
			// Reading the properties confirms the manifest is usable; a failure is handled like a
			// missing manifest.
			final BackupServerProperties srcProps = source.getManifestMgr().getServerProperties();			
			job.setSourceManifestProperties(srcProps);
		} catch (IOException e) {
			if (using) {
				// we are using for backup so mark error not found
				job.setError(CopyJob.Error.FILE_NOT_FOUND);
			}
			
			// something went wrong
			job.stop(true);
			return;
		}
	}
	
	/* Private "computer" helper methods */

	private BackupComputer createBackupComputer(final Computer c) {
		// Own computers take their capacity from their computer config, with allottedForAllRelated
		// false. Other users' computers take the user's offered bytes with that flag true. The
		// manifest path is resolved with saving allowed.
		final boolean own = c.getUserId() == app.getMyUser().getUserId();
		final User user = app.getModel().getSocial().getUser(c.getUserId());
		final ComputerConfig computerConfig = app.getConfig().socialNetwork.computerConfigs.get(Long.valueOf(c.getGuid()));
		final BackupComputer bc = new BackupComputer(c);
		if (own) {
			bc.setAllotted(computerConfig.allocatedCapacity.getValue(), false);
		} else {
			bc.setAllotted(user.getOfferedBytes(), true);
		}

		String manifestPath = getManifestPath(c, true);
		bc.setManifestPath(manifestPath);

		return bc;
	}

	/**
	 * Get a manifest path and save as default if the Computer is a source (i.e. not storage)
	 */
	private String getManifestPath(final Computer c, final boolean save) {

		//from computer config
		String manifestPath = getManifestPathFromComputerConfig(c);

		// The path is resolved from the computer config, then the user config, then the global
		// default manifest path. A path found by falling through is saved only for a computer
		// flagged as source, with manifestPathDefault true to mark it as the default rather than a
		// chosen path.
		if (!LangUtils.hasValue(manifestPath)) {
			//from user config
			manifestPath = getManifestPathFromUserConfig(c);

			if (!LangUtils.hasValue(manifestPath)) {
				//set default
				manifestPath = app.getConfig().serviceBackup.backup.manifestPath.getValue();
			}

			if (save && c != null && c.isSource() && LangUtils.hasValue(manifestPath)) {
				final ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(Long.valueOf(c.getGuid()));
				conf.manifestPath.setValue(manifestPath);
				conf.manifestPathDefault.setValue(true);
				getApp().saveConfig();
			}
		}

		assert LangUtils.hasValue(manifestPath) : "Unable to determine manifest path for computer; guid=" + c.getGuid()
				+ ", userId=" + c.getUserId();

		return manifestPath;
	}

	/**
	 * Null for a null computer or for one without a computer config.
	 */
	private String getManifestPathFromComputerConfig(final Computer c) {
		if (c != null) {
			final ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(Long.valueOf(c.getGuid()));

			if (conf != null) {
				return conf.manifestPath.getValue();
			}
		}
		return null;
	}

	/**
	 * Null for a null computer or for one without a user config.
	 */
	private String getManifestPathFromUserConfig(final Computer c) {
		if (c != null) {
			final UserConfig userConf = app.getConfig().socialNetwork.userConfigs.get(Integer.valueOf(c.getUserId()));

			if (userConf != null) {
				return userConf.manifestPath.getValue();
			}
		}
		return null;
	}

	/**
	 * Skips the authority while CPC is not logged in. Otherwise it connects over the remote peer's
	 * session and sends SourceBackupConnectedMessage2, the first step of the handshake that
	 * BackupSetupReceiver finishes on both sides.
	 */
	protected void connectClient(final BackupClient backupTarget) {
		// if client trying to connect (its enabled) to CPC that isnt logged in yet, don't bother trying to connect
		if (backupTarget.isAuthority() && !getApp().getPeer().isCPCLoggedIn()) {
			if (log.isTraceEnabled()) {
				log.trace("Not logged into CPC, skipping connect to backupTarget=" + backupTarget);
			}
			return;
		}

		long sourceGuid = backupTarget.getSourceId();
		long targetGuid = backupTarget.getTargetId();
		long remoteGuid = backupTarget.getRemoteId();
		assert targetGuid == remoteGuid;
		PeerController pc = app.getPeer();
		RemotePeer remotePeer = pc.getRemotePeer(remoteGuid);
		if (remotePeer != null) {
			Session session = remotePeer.getSession();
			if (session != null) {
				// The local connection uses the client's real target guid; only the guid in the
				// message below may be replaced.
				connectClient(sourceGuid, targetGuid, session);
				SocialNetworkModel social = app.getModel().getSocial();
				Computer target = social.getComputer(targetGuid);
				// For a restore server, the message carries its destination guid, or the CPC guid
				// when it has none.
				if (target.isRestoreServer()) {
					final Long destinationGuid = target.getDestinationGuid();
					// fall back to the authority when the restore server has no destination guid
					targetGuid = destinationGuid != null ? destinationGuid.longValue() : social.getCPC().getGuid();
				}
				pc.sendMessage(remotePeer, new SourceBackupConnectedMessage2(sourceGuid, targetGuid));
			} else {
				log.warn("RemotePeer's Session is MISSING while connecting backupTarget=" + backupTarget);
			}
		} else {
			log.warn("RemotePeer is MISSING while connecting backupTarget=" + backupTarget);
		}
	}

	/**
	 * Target side of the handshake: a failed connect closes the session, and a successful one
	 * answers with TargetBackupConnectedMessage2 and then authorizes the server.
	 */
	protected void connectSource(long sourceGuid, long targetGuid, Session session, RemotePeer remotePeer) {
		boolean connected = connectServer(sourceGuid, targetGuid, session);
		if (!connected) {
			log.warn("FAILED to connect remote source, disconnect! sourceGuid=" + sourceGuid);
			if (session != null) {
				session.close();
			}
			return;
		}
		if (remotePeer != null) {
			app.getPeer().sendMessage(remotePeer, new TargetBackupConnectedMessage2(sourceGuid, targetGuid));
		}
		authorizeServer(sourceGuid, targetGuid);

		log.info("BACKUP SOURCE CONNECTED! " + getApp().getMyGuid() + " to source " + sourceGuid);
	}

	/**
	 * Source side of the handshake completes here. After the base authorizes the client, a forced
	 * last-connected message goes to the authority and the client sends its usage stats.
	 */
	@Override
	public BackupClient authorizeClient(long sourceGuid, long targetGuid) {
		BackupClient backupTarget = super.authorizeClient(sourceGuid, targetGuid);

		log.info("BACKUP TARGET CONNECTED! " + getApp().getMyGuid() + " to target " + targetGuid);

		// tell authority last connected if authorized (someone else being restored from)
		sendLastConnectedToAuthority(targetGuid, true);

		backupTarget.updateAndSendBackupUsageStats(true, false);

		return backupTarget;
	}
	
	/**
	 * Handles the two handshake messages. A source's SourceBackupConnectedMessage2 makes this
	 * computer connect it as a backup server and reply. The target's TargetBackupConnectedMessage2
	 * makes the source authorize its backup client.
	 */
	public class BackupSetupReceiver {
		/**
		 * A remote source connected its backup to us; connect it as a backup source.
		 * 
		 * @param msg
		 */
		public void receiveMessage(final SourceBackupConnectedMessage2 msg) {
			// Messages from computers missing from the social model are dropped before connecting.
			final long sourceGuid = msg.getSourceGuid();
			final long targetGuid = msg.getTargetGuid();
			final long remoteGuid = msg.getRemoteGuid();
			final RemotePeer remotePeer = msg.getRemotePeer();
			// The assertion expects the remote guid to equal the target guid for a direct peer and
			// the source guid otherwise; it runs only when assertions are enabled.
			assert (remotePeer.isDirect() ? targetGuid == remoteGuid : sourceGuid == remoteGuid);

			final Computer remoteComputer = getComputer(remotePeer);
			
			// ignore computers unknown to us
			if (remoteComputer == null) {
				return;
			}
			
			connectSource(sourceGuid, targetGuid, remotePeer.getSession(), remotePeer);
		}

		/**
		 * The remote target confirmed our backup connection; authorize it as a backup client.
		 * 
		 * @param msg
		 */
		public void receiveMessage(final TargetBackupConnectedMessage2 msg) {
			final long sourceGuid = msg.getSourceGuid();
			final long targetGuid = msg.getTargetGuid();
			final long remoteGuid = msg.getRemoteGuid();
			final RemotePeer remotePeer = msg.getRemotePeer();
			
			final Computer remoteComputer = getComputer(remotePeer);

			// A target guid that differs from the remote guid is allowed only when the remote is a
			// CPC that is not an available target, or is a restore server. The client is then
			// authorized under the remote guid; any other mismatch throws.
			long finalTargetGuid = targetGuid;
			if (targetGuid != remoteGuid && remoteComputer != null) {
				// restoring to a new computer - restore server
				if (remoteComputer.isCpc() && !remoteComputer.isAvailableTarget()) {
					// so we are in a non-registered but offered situation 
					log.info("Backup connected to authority in non-target mode. authorityGuid=" + remoteGuid + ", targetGuid=" + targetGuid);
					finalTargetGuid = remoteGuid;
				} else if (remoteComputer.isRestoreServer()) {
					finalTargetGuid = remoteGuid;
				} else {
					throw new DebugRuntimeException("Invalid target connect! targetGuid=" + targetGuid + ", remoteGuid=" + remoteGuid);
				}
			}

			// The remote must be known and an available target; otherwise the message is logged
			// with a warning and no client is authorized.
			if (remoteComputer != null && isAvailableTarget(remoteComputer)) {
				authorizeClient(sourceGuid, finalTargetGuid);
			} else {
				String debugMessage = "TargetBackupConnectedMessage: RemotePeer not found or not an available target! - remotePeer="
						+ remotePeer;
				log.warn(debugMessage, new DebugException(debugMessage, msg));
			}
		}

		private Computer getComputer(final RemotePeer remotePeer) {
			return BackupController.this.getApp().getModel().getSocial().getComputer(remotePeer.getGuid());
		}
		
	}

	/**
	 * Background thread that reconnects backup clients. Its first pass waits up to ten seconds
	 * unless woken with clearStartupDelay.
	 */
	private class BackupConnectWorker extends AWorker {

		/**
		 * Read and written under the worker's monitor in wakeup; delayForStartup clears it after
		 * its one wait.
		 */
		private boolean startupDelay = true;
		
		public BackupConnectWorker(String threadName) {
			super(threadName);
		}

		@Override
		protected void doWork() throws Exception {
			if (startupDelay) {
				// one time on startup
				delayForStartup();
			}
			
			final BackupController bc = BackupController.this;
			final PeerController pc = bc.getApp().getPeer();
			final List<BackupClient> backupTargets = bc.getBackupClients();
			for (BackupClient target : backupTargets) {
				// A client is reconnected when it is disconnected and its connect time is more
				// than 30 seconds ago, or when it is unauthorized and that time is more than five
				// minutes ago. Example: a client disconnected 40 s ago reconnects, while one
				// connected but unauthorized for two minutes waits.
				long lastConnDuration = System.currentTimeMillis() - target.getConnectTime();

				if (
						(!target.isConnected() &&  lastConnDuration > (Time.SECOND * 30)) ||
						(!target.isAuthorized() && lastConnDuration > (Time.MINUTE * 5))
						) {
					// Reconnection is attempted only when the peer layer already has a connection
					// to the remote computer.
					if (pc.isConnected(target.getRemoteId())) {
						bc.connectClient(target);
					} else {
						if (log.isTraceEnabled()) {
							log.trace("BackupTarget needs to connect but the peer is not connected! - target=" + target + ", remotePeer=" + pc.getRemotePeer(target.getRemoteId()));
						}
					}
				}
			}
		}

		@Override
		public void wakeup() {
			wakeup(false);
		}
		
		/**
		 * While the startup delay is pending, plain wakeups are ignored; clearStartupDelay true
		 * ends the delay and wakes the worker.
		 */
		public void wakeup(boolean clearStartupDelay) {
			synchronized(this) {
				if (startupDelay) {
					if (!clearStartupDelay) {
						return;
					}					
					startupDelay = false;
				}
				
				super.wakeup();
			}
		}
		
		/**
		 * Sleep once on startup
		 */
		private void delayForStartup() {
			// Waits on the worker's own monitor for up to ten seconds. The flag is cleared in
			// finally, so an interrupt also ends the startup delay.
			try {
				synchronized(this) {
					wait(Time.SECOND * 10);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				startupDelay = false;
			}
		}
		
		@Override
		protected void delay() throws InterruptedException {
			super.delay();
			
			synchronized (this) {
				// Adds a five-second wait on the worker's monitor after the base delay between
				// passes.
				wait(Time.SECOND * 5);
			}
		}
		
		/**
		 * Every exception is logged and true is returned to the base worker.
		 */
		@Override
		protected boolean handleException(Throwable e) {
			log.warn("Exception connection backup! " + e, e);
			return true;
		}
	}

	/**
	 * CONFIG EVENTS
	 */

	public void handleEvent(final ServiceConfig.Events.UserIdleDelayModifiedEvent event) {
		// The idle delay is applied only when a watcher exists.
		if (uaw != null) {
			final long userIdleDelay = app.getConfig().userIdleDelay.getValue();
			uaw.setIdleDelayInMillis(userIdleDelay);
		}
	}

	public void handleEvent(final ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent event) {
		// Alert setting changes alter the grace periods, so the status check runs again.
		resetBackupStatusCheck();
	}

	public void handleEvent(final ServiceBackupConfig.Events.BandwidthRateModifiedEvent event) {
		// Bandwidth rate changes are applied through idleCheck.
		idleCheck();
	}

	public void handleEvent(final ServiceBackupConfig.Events.InboundRunWindowModifiedEvent event) {
		// The inbound run window is reloaded without applying it immediately, then the schedule is
		// checked.
		updateSchedule(false);
		getSchedule().performCheck();
	}

	public void handleEvent(final ServiceBackupConfig.Events.NetworkExcludeModifiedEvent event) {
		// Changed network exclusions reconnect every peer.
		log.info("Network exclude lists changed, reconnect all peers");
		app.getPeer().reconnectAll();
	}

	public void handleEvent(final ServiceBackupConfig.Events.BatteryPercentModifiedEvent event) {
		batteryCheck.performCheck();
	}

	@Override
	public void handleEvent(final BackupSetPathsChangedEvent event) {
		super.handleEvent(event);
		history.updateBackupPaths(getConfig().backupSets.get(event.getBackupSetId()));
	}

	/**
	 * A manifest path change replays a social model change, which refreshes the manifest paths of
	 * the backup servers.
	 */
	public void handleEvent(final BackupConfig.Events.ManifestPathModifiedEvent event) {
		modelChanged(app.getModel().getSocial());
	}

	/**
	 * Stamps backup sets whose paths' lastModified is 1 or less with now, and clears the reassign
	 * alert when the sets are ready. The backup sets are updated before the base handles the
	 * event.
	 */
	@Override
	public void handleEvent(final BackupConfig.Events.BackupSetsModifiedEvent event) {
		for (BackupSetConfig set : getConfig().backupSets.values()) {
			// backup paths without a real last modified time yet
			if (set.backupPaths.lastModified.getValue().longValue() <= 1) {
				log.info("BackupSetsModifiedEvent: Initializing backup paths last modified to now for setId="
						+ set.getId() + ". lastModified=" + set.backupPaths.lastModified);
				set.backupPaths.setLastModifiedToNow();
			}
		}

		if (app.getConfig().serviceBackup.backup.backupSets.isReadyForBackup()) {
			final AlertModel alerts = app.getModel().getAlerts();
			final boolean save = alerts.remove(ReassignIdentityAlert.GUID);
			if (save) {
				app.getModel().save();
				alerts.notifyObservers();
			}
		}

		getBackupSetsManager().updateBackupSets();
		super.handleEvent(event);
	}

	/**
	 * JOB QUEUE EVENTS
	 */

	public void handleEvent(final JobQueue.JobStartedEvent event) {
		// The UI gets every copy job on start. For a manifest move, the source is marked not ready
		// with MANIFEST_MOVED, waited for, and has its files closed before the job copies;
		// currentJob lets isBeingMoved report the move meanwhile.
		final IJob job = event.getJob();
		if (job instanceof CopyJob) {
			final CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
			jobMsg.setJob((CopyJob) job);
			getApp().getUI().sendMessage(null, jobMsg);
		}
		log.info("STARTED " + job);

		if (job instanceof SourceManifestCopyJob) {
			final SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;
			final BackupServer source = getBackupServer(sourceJob.getSourceGuid(), sourceJob.getTargetGuid());
			// A missing source is logged and currentJob cleared; the job itself is left as it is.
			if (source == null) {
				final DebugException e = new DebugException(
						"Unable to stop source before moving manifest, the source doesn't exist. sourceGuid="
								+ sourceJob.getSourceGuid(), sourceJob);
				log.warn(e.toString(), e);
				currentJob = null;
				return;
			}

			currentJob = sourceJob;

			// stop the source and release its files before the move
			source.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);
			// Waits up to about thirty seconds; the files are closed afterwards whether or not the
			// entity stopped.
			waitForEntityToStop(source);
			source.getManifestMgr().closeFiles();
		}
	}

	/**
	 * Polls the entity under the lock until it is neither restoring remotely nor backing up,
	 * waking on each stop signal or after at most 35 seconds. The loop ends once 30 seconds have
	 * elapsed, so an entity that never signals is waited on for one 35-second await. A timeout or
	 * an interrupt is only logged.
	 */
	private void waitForEntityToStop(final BackupEntity entity) {
		if (log.isTraceEnabled()) {
			log.trace("Waiting for BackupEntity to stop running. sourceGuid=" + entity.getIdPair());
		}

		String warn = null;
		try {
			entityStoppedLock.lockInterruptibly();
			final Stopwatch sw = new Stopwatch();
			boolean stopped = false;
			do {
				if (!entity.isRemoteRestoring() && !entity.isBackingUp()) {
					stopped = true;
					break;
				}
				entityStoppedCondition.await(35, TimeUnit.SECONDS);
			} while (sw.getElapsed() < Time.SECOND * 30);

			if (!stopped) {
				warn = "Unable to wait for BackupEntity to stop, we have already waited "
						+ Time.getElapsedTimeString(sw.getElapsed()) + ". " + entity.getIdPair();
			}
		} catch (InterruptedException e) {
			warn = "Unable to wait for BackupSource to stop we were interrupted. " + entity.getIdPair();
		} finally {
			if (entityStoppedLock.isHeldByCurrentThread()) {
				entityStoppedLock.unlock();
			}
		}

		if (LangUtils.hasValue(warn)) {
			log.warn(warn);
		}
	}

	public void handleEvent(final JobQueue.JobUpdateEvent event) {
		// nothing to do
	}

	/**
	 * A job stopped before it was done is only logged, and currentJob is left as it is. For a
	 * completed manifest move, the config's manifest path is updated when the location changed and
	 * the old archive is optionally deleted; the source is always made ready again.
	 */
	public void handleEvent(final JobQueue.JobStoppedEvent event) {
		final IJob job = event.getJob();
		if (!job.isDone()) {
			log.info("STOPPED " + job);
			return;
		}

		log.info("COMPLETED " + job);

		if (job instanceof SourceManifestCopyJob) {
			currentJob = null;
			final SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;
			// The config to update belongs to whichever side of the job is not this computer.
			final long guid = sourceJob.getSourceGuid() == app.getMyGuid() ? sourceJob.getTargetGuid() : sourceJob
					.getSourceGuid();
			final BackupServer source = getBackupServer(sourceJob.getSourceGuid(), sourceJob.getTargetGuid());
			try {
				if (!sourceJob.isError() && !sourceJob.isCanceled()) {
					final ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(Long.valueOf(guid));
					// The old location is the parent of the source's manifest path, or the stored
					// config path when the source no longer exists. Example: an old path /a/b/123
					// gives /a/b; a destination of /c/d differs, so the config now points at /c/d.
					final String oldManifestPath = source != null ? source.getManifestMgr().getManifestPath() : null;
					final String oldManifestLocation = source != null ? new File(oldManifestPath).getParent()
							: config.manifestPath.getValue();
					final String newManifestPath = sourceJob.getDestination();

					if (!LangUtils.equals(oldManifestLocation, newManifestPath)) {
						config.manifestPath.setValue(sourceJob.getDestination());
						// manifestPathDefault false marks the path as chosen, unlike the saved
						// defaults in getManifestPath.
						config.manifestPathDefault.setValue(false);
						getApp().saveConfig();
						app.getUI().sendConfigResponse(null);
						// Notifying the social model runs modelChanged, which refreshes the backup
						// server's manifest path.
						getApp().getModel().getSocial().notifyObservers();

						if (source != null) {
							final CopyJob.Option option = sourceJob.getOldArchiveRetention();
							// The old directory is deleted only for CONFLICT_OVERWRITE retention;
							// any other option keeps it.
							if (CopyJob.Option.CONFLICT_OVERWRITE.equals(option)) {
								deleteOldBackupArchive(oldManifestPath);
							} else {
								log.info("Keep old manifest directory - " + oldManifestPath);
							}
						}
					}
				}
			} finally {
				if (source != null) {
					// Runs even when the update above throws, so a finished move does not leave
					// the source not ready.
					source.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
				}
			}
		}

		// The UI receives the copy job at completion, as it did at start.
		if (job instanceof CopyJob) {
			final CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
			jobMsg.setJob((CopyJob) job);
			getApp().getUI().sendMessage(null, jobMsg);
		}
	}

	/**
	 * A failed deletion is only logged.
	 */
	public void deleteOldBackupArchive(final String oldManifestPath) {
		log.info("Deleting old manifest directory - " + oldManifestPath);
		final boolean deleted = FileUtility.deleteAll(new File(oldManifestPath));
		if (deleted) {
			log.info("  DELETED - " + oldManifestPath);
		} else {
			log.warn("Unable to delete old manifest directory - " + oldManifestPath);
		}
	}

	/**
	 * Points an existing backup source at an archive in another directory without copying. It
	 * stops the source as a move does, updates the computer config, saves at once, notifies the UI
	 * and the social model, and makes the source ready again.
	 */
	public void attach(final BackupServer src, final String dst) {
		if (src == null) {
			throw new RuntimeException("Unable to attach archive, no BackupSource.");
		}
		log.info(String.format("ATTACH existing backup to an archive. src=%s, newDir=%s", src.getIdPair(), dst));

		// stop the source and release its files
		src.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);
		waitForEntityToStop(src);
		src.getManifestMgr().closeFiles();

		// point the computer config at the new archive location
		final long guid = src.isChild() ? src.getTargetId() : src.getSourceId();
		// For a child the config belongs to the target computer; otherwise it belongs to the
		// source.
		final ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(Long.valueOf(guid));
		config.manifestPath.setValue(dst);
		config.manifestPathDefault.setValue(false);
		getApp().saveConfigNow();
		app.getUI().sendConfigResponse(null);
		getApp().getModel().getSocial().notifyObservers();

		src.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
	}

	/**
	 * Returns null when nothing was recorded for the target in this session.
	 */
	private final static Long getLastConnectedTime(final Session authoritySession, final long targetGuid) {
		final String key = LAST_CONNECTED_KEY_PREFIX + targetGuid;
		return (Long) authoritySession.get(key);
	}

	private final static void setLastConnectedTime(final Session authoritySession, final long targetGuid,
			final long lastConnectedTime) {
		final String key = LAST_CONNECTED_KEY_PREFIX + targetGuid;
		authoritySession.put(key, new Long(lastConnectedTime));
	}

	/**
	 * Sets the SecuriyKeyType onto the BackupController as soon as we store it.
	 * 
	 * @param securityKeyType
	 */
	public void setSecurityKey(final SecurityKeyType securityKeyType, final DataKey lDataKey,
			final SecureDataKey lSecureDataKey) {
		// Ignored until setUp completes. Otherwise it writes history entries for a changed key
		// type and a changed data key, stores all three keys in the unique id, updates this
		// computer's checksum, and hands the stored data key to the base.
		if (!isSetUp()) {
			log.info("BackupController is not setup when setting security keys. securityKeyType=" + securityKeyType
					+ ", dataKey=" + lDataKey + ", secureDataKey=" + lSecureDataKey);
			return;
		}

		ComputerUniqueId guid = app.getComputerUniqueId();

		boolean typeChanged = !guid.getSecurityKeyType().equals(securityKeyType);
		if (typeChanged) {
			final String oldType = CPText.getString("SecurityKey.Type." + guid.getSecurityKeyType().name());
			final String newType = CPText.getString("SecurityKey.Type." + securityKeyType.name());
			HistoryLogger.info("History.securityKeyTypeUpgraded", oldType, newType);
		}

		String keyChangedMsg = "";
		// A null new data key never counts as a change. Checksums are logged in hex, with -- when
		// there was no previous key.
		boolean dataKeyChanged = lDataKey != null && !LangUtils.equals(lDataKey, guid.getDataKey());
		if (dataKeyChanged) {
			String from = (guid.getDataKey() != null ? guid.getDataKey().getChecksum().asHex() : "--");
			String to = lDataKey.getChecksum().asHex();
			keyChangedMsg = ". PrivateKey changed from " + from + " to " + to;
			HistoryLogger.info("History.securityKeyChanged", from, to);
		}
		
		boolean secureDataKeyChanged = lSecureDataKey != null && !LangUtils.equals(lSecureDataKey, guid.getSecureDataKey());

		// All three values are stored as given, including a null data key or secure key.
		guid.setKeys(securityKeyType, lDataKey, lSecureDataKey);
		log.info("SecurityKeyType is " + securityKeyType + keyChangedMsg);
		guid.log();
		if (lDataKey != null) {
			app.getMyComputer().setDataKeyChecksum(lDataKey.getChecksum());
		}
		
		app.getModel().getSocial().notifyObservers();

		// The base receives the data key now stored in the unique id, with the last flag true when
		// the secure key or the type changed.
		setDataKey(guid.getDataKey(), true, (secureDataKeyChanged || typeChanged));

		// type or secure key changed without a new data key, just validate the clients
		if ((typeChanged || secureDataKeyChanged) && !dataKeyChanged) {
			// When only the type or the secure key changed, the clients are validated as well.
			validateClients();
		}

		// !!! notify the UI that the security key type changed
		app.getUI().sendComputerLicense(false);

		// The UI gets the license and key state, then authorization runs again.
		Authorizer.reauthorize();
	}

	/**
	 * Tries the password against the stored secure data key, and a wrong password returns false
	 * without changing anything. On success the decrypted key is stored as a PrivatePassword key
	 * and pushed to the base without the secure-key flag.
	 */
	public boolean decryptBackupKey(final String password) {
		log.info("SecurityKey decrypt locked key.");
		boolean success = false;

		ComputerUniqueId guid = app.getComputerUniqueId();

		SecureDataKey secureDataKey = guid.getSecureDataKey();

		DataKey dataKey = secureDataKey.getDataKey(password);
		if (dataKey != null) {
			// only makes sence to decrypt for private data key
			assert guid.getSecurityKeyType().equals(SecurityKeyType.PrivatePassword) : "Only makes sence to decrypt for private data password security.";

			guid.setKeys(SecurityKeyType.PrivatePassword, dataKey, secureDataKey);
			log.info("SecurityKey decrypted.");
			guid.log();
			success = true;
		}

		if (!success) {
			return false;
		}

		setDataKey(guid.getDataKey(), true, false);

		// !!! notify the UI that the security key type changed
		getApp().getUI().sendComputerLicense(false);

		Authorizer.reauthorize();

		return true;
	}

	/**
	 * Find some meta information about the security key type that was used to encrypt the
	 * user's archives on another computer.
	 * 
	 * @param sourceGuid
	 * @return
	 */
	public SecurityKeyInfo getSecurityKeyInfo(final long sourceGuid) {
		// Starts with the source computer's checksum and the CustomKey type. For this user's own
		// computers the unique id may answer directly: an AccountPassword key yields the data key
		// or the secure key, PrivatePassword yields the identity key and the secure key, and a
		// custom key is used for self or for a matching checksum. Otherwise the type, checksum and
		// secure key come from the manifest properties of a backup server for that source.
		final SecurityKeyInfo info = new SecurityKeyInfo(sourceGuid);
		ComputerUniqueId guid = app.getComputerUniqueId();

		Computer src = app.getComputer(sourceGuid);

		try {
			info.setDataKeyChecksum(src.getDataKeyChecksum());
			info.setSecurityKeyType(SecurityKeyType.CustomKey); // always start with custom (i.e. manually configured) and get better

			if (src.isOwn()) {
				SecurityKeyType type = guid.getSecurityKeyType();
				info.setSecurityKeyType(type);
				
				if (guid.getSecurityKeyType().equals(SecurityKeyType.AccountPassword)) {
					if (guid.isDataKey()) {
						info.setDataKey(guid.getDataKey());
					} else {
						info.setSecureDataKey(guid.getSecureDataKey());
					}
					
					// we are finished early - no need for source searching
					return info;
				} else if (guid.getSecurityKeyType().equals(SecurityKeyType.PrivatePassword)) {
					info.setIdentityDataKey(guid.getDataKey());
					info.setSecureDataKey(guid.getSecureDataKey());
					return info;
				} else if (guid.getSecurityKeyType().equals(SecurityKeyType.CustomKey) && guid.isDataKey()) {
					// computer unique has data key (custom)
					if (src.isSelf()) {
						// a custom key for ourself where we have it is good to go
						info.setDataKey(guid.getDataKey());
						return info;
					} else {
						// continue ONLY IF the data key equals the source data key
						final MD5Value myChecksum = guid.getDataKey().getChecksum();
						final MD5Value srcChecksum = info.getDataKeyChecksum();
						if (LangUtils.equals(myChecksum, srcChecksum)) {
							info.setDataKey(guid.getDataKey());
							return info;
						}
					}
				}
			}

			// it's {ANOTHER UCID}, {ANY TYPE}, or ({MY UCID}, CustomKey, {NO KEY}) - we start search here for the security key type (with a custom default)

			final BackupServer bsrc = findBackupSource(sourceGuid);
			// Only a server in use for that source is consulted. An IOException reading its
			// properties is logged and the defaults stay.
			if (bsrc != null) {
				try {
					final BackupServerProperties props = bsrc.getManifestMgr().getServerProperties();
					final SecurityKeyType type = props.getSecurityKeyType();
					info.setSecurityKeyType(type);
					final MD5Value checksum = props.getDataKeyChecksum();
					info.setDataKeyChecksum(checksum);

					// Set the secure data key now...overriden later with the data key if we have it
					final SecureDataKey key = props.getSecureDataKey();
					if (key != null) {
						info.setSecureDataKey(key);
					}
				} catch (final IOException e) {
					final String msg = "Unable to get security key type! " + e;
					log.warn(msg, new DebugException(msg, e));
				}
			}

		} finally {
			// fall back to searching for the data key checksum
			if (info.getDataKeyChecksum() == null) {
				// The finally block runs on the early returns too, so any result still without a
				// checksum gets one from findPrivateKeyChecksum, which may itself return null.
				MD5Value md5 = findPrivateKeyChecksum(sourceGuid);
				// could be null after all this
				info.setDataKeyChecksum(md5);
			}
		}

		return info;
	}

	/**
	 * Returns the first backup server in use for this source guid, or null.
	 */
	private BackupServer findBackupSource(final long sourceGuid) {
		final List<BackupServer> backupSources = getBackupServers();
		for (BackupServer src : backupSources) {
			if ((src.getSourceId() == sourceGuid) && src.isUsingForBackup()) {
				return src;
			}
		}
		return null;
	}

	/**
	 * Prefers the checksum stored on the computer. Without one, and once set up, the first in-use
	 * backup server whose key type is set supplies its properties' checksum, which may be null.
	 * The server must belong to this source or to another computer of the same user; other
	 * computers' servers count only when their key type is not CustomKey.
	 */
	public MD5Value findPrivateKeyChecksum(final long sourceGuid) {
		MD5Value checksum = null;
		Computer src = app.getComputer(sourceGuid);

		if (src == null) {
			return null;
		}
		// Prefer (use right away) key checksum stored on computer for machine...the security key info is built off this when no machine backup
		if (src.getDataKeyChecksum() != null) {
			return src.getDataKeyChecksum();
		}

		if (!isSetUp()) {
			return null;
		}

		boolean ignoreCustom = false;
		BackupServerProperties props;
		Computer c;
		SecurityKeyType type;
		final List<BackupServer> sources = getBackupServers();
		for (BackupServer bs : sources) {
			ignoreCustom = false;

			if (bs == null || !bs.isUsingForBackup()) {
				continue;
			}
			if (bs.getSourceId() != sourceGuid) {
				// different source backup
				c = app.getComputer(bs.getSourceId());
				if (c == null || c.getUserId() != src.getUserId())
					continue; // different user's computer
				ignoreCustom = true; // peer's of the same user have to have the same key
			}

			// Properties that cannot be read are skipped and the search continues.
			try {
				props = bs.getManifestMgr().getServerProperties();
				type = props.getSecurityKeyType();
				if (type == null) {
					continue;
				}
				boolean custom = type.equals(SecurityKeyType.CustomKey);
				if (ignoreCustom && custom) {
					continue;
				}
				checksum = props.getDataKeyChecksum();
				return checksum;
			} catch (IOException e) {
				if (log.isTraceEnabled()) {
					log.warn("Unable to find privateKey checksum for " + sourceGuid + ". " + e.getMessage(), e);
				}
			}
		}

		return null;
	}

	/**
	 * For the current user, the unique id's data key is returned and the password is not used. For
	 * another user, the first secure data key among that user's backup servers is unlocked with
	 * the password. No secure key throws, and a wrong password returns null.
	 */
	public DataKey getDataKey(final int userId, final String dataPassword) {
		if (userId == app.getMyUser().getUserId()) {
			return app.getComputerUniqueId().getDataKey();
		}

		// its someone else's backups...look for a secure data key in their sources
		SecureDataKey secureDataKey = null;
		final List<BackupServer> sources = getBackupServers();
		for (BackupServer s : sources) {
			Computer c = app.getModel().getSocial().getComputer(s.getSourceId());
			if (c.getUserId() != userId) {
				continue;
			}
			secureDataKey = s.getSecureDataKey();
			if (secureDataKey != null) {
				break;
			}
		}

		if (secureDataKey == null) {
			throw new DebugRuntimeException("Unable to get secure data key, no secure data key found in any sources for user. userId="
					+ userId);
		}

		DataKey privateKey = secureDataKey.getDataKey(dataPassword);
		if (privateKey != null) {
			return privateKey;
		}

		return null;
	}

	/**
	 * A list of all the properties for a known backup archive.
	 * 
	 * @param folder
	 * @return a custom properties object or null if no archive found
	 * @throws InvalidArchiveException
	 */
	public Properties findArchive(final String folder) throws InvalidArchiveException {
		// Searches from the given folder upwards for an archive and returns a copy of its
		// properties with the size added, or null when none is found.
		return findArchive(new File(folder));
	}

	/**
	 * Each level moves to the parent unless the folder is a directory containing a readable
	 * cp.properties. The folder name must parse as a guid. A properties guid above 0 must match
	 * it, while 0 is replaced by the folder name. Example: /data/backup/123456/sub without
	 * cp.properties leads to /data/backup/123456, whose name gives guid 123456. A folder without a
	 * parent returns null before it is checked.
	 */
	private Properties findArchive(final File folder) throws InvalidArchiveException {
		final File parent = folder.getParentFile();
		if (parent == null) {
			return null;
		}

		if (!FileUtility.isDirectory(folder)) {
			return findArchive(parent);
		}

		final File archivePropertiesFile = new File(folder + "/" + "cp.properties");
		if (!archivePropertiesFile.exists()) {
			return findArchive(parent);
		}

		if (!archivePropertiesFile.canRead()) {
			throw new InvalidArchiveException("Invalid archive, canRead()=false. file=" + archivePropertiesFile.toString());
		}

		long folderGuid = 0;
		try {
			final Path manifestPath = new Path(folder.getAbsolutePath(), true);
			final String manifestPathName = manifestPath.getName();
			folderGuid = Long.parseLong(manifestPathName);
		} catch (NumberFormatException e) {
			throw new InvalidArchiveException(String.format("Invalid archive, parent folder name not a guid. dir=%s",
					folder));
		}

		final BackupServerProperties archiveProperties = new BackupServerProperties(archivePropertiesFile);
		final long guid = archiveProperties.getGuid();
		if (guid > 0) {
			if (folderGuid != guid) {
				// ensure archive guid is same is container folder name
				throw new InvalidArchiveException(String.format(
						"Invalid archive, parent folder name not equal to archive guid. dir=%s, guid=%d", folder, guid));
			}
		} else {
			// cp.properties without a guid, use the folder name
			archiveProperties.setGuid(folderGuid);
			log.warn("Might be an invalid archive or corrupted cp.properties, guid==0. Letting it go. Lets hope it works.");
		}

		// this value is probably not correct after the initial file listing
		// and needs to be recalculated.
		final long size = FileUtility.calcDiskUsage(folder);
		// The size is the folder's disk usage at this moment.
		archiveProperties.setSize(size);

		final Properties details = new Properties();
		details.putAll(archiveProperties);
		return details;
	}

	/**
	 * True when the path matches the manifest path in any child computer's config. Matching uses
	 * File.equals on the pathnames as written, without resolving them. Any Throwable gives false
	 * after a warning.
	 */
	public boolean isDrivePathUsed(final String safePath) {
		try {

			final Set<File> paths = new HashSet<File>();
			final ComputerConfigSet configs = app.getConfig().socialNetwork.computerConfigs;
			final List<Computer> computers = app.getModel().getSocial().getComputers();
			for (Computer c : computers) {
				if (c.isChild()) {
					final ComputerConfig cc = configs.get(Long.valueOf(c.getGuid()));
					final String manifestPathString = cc.manifestPath.getValue();
					if (LangUtils.hasValue(manifestPathString)) {
						final File manifestPath = new File(manifestPathString);
						paths.add(manifestPath);
					} else {
						final DebugException e = new DebugException("NULL manifestPath for ComputerConfig of child computer.");
						log.warn(e.getMessage() + "\n" + c + "\n" + cc);
					}
				}
			}

			return paths.contains(new File(safePath));

		} catch (final Throwable e) {
			log.warn("Unable to determine if drive path is used. path=" + safePath + ". " + e.getMessage(), e);
			return false;
		}
	}
	
  /**
   * Only the tray driver accepts activity times from outside; other drivers, or no watcher, ignore
   * the call with a trace log.
   */
  public void setUserActivity(final long lastActivity) {
    if (uaw != null && uaw.getDriver() instanceof TrayUserActivityDriver) {
      log.trace("UAW Set user activity from tray, " + lastActivity + ".");
      TrayUserActivityDriver d = (TrayUserActivityDriver) uaw.getDriver();
      d.setUserActivity(lastActivity);
    } else if (uaw == null) {
      log.trace("UAW Ignore user activity from tray, not started yet.");
    } else {
      log.trace("UAW Ignore user activity from tray. driver=" + uaw.getDriver().getClass().getSimpleName());
    }
  }

  /**
   * When this computer is the target, returns the local restore stats of the server for sourceId;
   * otherwise returns the remote restore stats of the client for targetId. Returns null when the
   * entity is missing or has no restore job.
   */
  public RestoreStats getRestoreStats(final long targetId, final long sourceId) {
   
    if (targetId == app.getMyGuid()) {      
      BackupServer source = getBackupServer(sourceId);
      if (source != null && source.isRestoreJob()) {
          return source.getLocalRestoreStats();
      }
    } else {
      BackupClient target = getBackupClient(targetId);
      if (target != null && target.hasRestoreJob()) {
          return target.getRemoteRestoreStats();
      }
    }
    
    return null;
  }
}
