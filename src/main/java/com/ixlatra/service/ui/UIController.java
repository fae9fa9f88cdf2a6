/*
 * Serves the local UI and tray sessions. Each request type has its own receiveMessage overload,
 * which validates the request and then calls the backup controller, peer, configuration or model
 * on the shared CPService. It answers with a response message, a broadcast, or nothing. Many
 * requests are passed on to the central server through UIRequestToCPCThread or peer sendRequest
 * calls that carry the session id, so the later reply can reach the right UI. In those cases the
 * handler sends a response itself only when it fails early. As a model observer, the class also
 * pushes alert, social, restore-queue and app-state changes to connected sessions without a
 * request. A login-attempt monitor and a UI connect-check timer are the only state it holds
 * besides the service.
 */
package com.ixlatra.service.ui;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationRequestMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResetBackupCodeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSetupTwitterRequestMessage;
import com.ixlatra.common.cpc.message.CPCTwitterRequestMessage;
import com.ixlatra.common.cpc.message.CPCUserComputerUsagesRequestMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyRequestMessage;
import com.ixlatra.common.net.ConnectionDiscoveryClient;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.backup.InvalidArchiveException;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.UIRequestToCPCThread;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddFriendRequestMessage;
import com.ixlatra.service.ui.message.AddFriendResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertCountMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.AppStateMessage;
import com.ixlatra.service.ui.message.AppStateRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangeDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.ixlatra.service.ui.message.CommandTrayRequestMessage;
import com.ixlatra.service.ui.message.CommandTrayResponseMessage;
import com.ixlatra.service.ui.message.ComputerConnectRequestMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CopyJobCancelRequestMessage;
import com.ixlatra.service.ui.message.CopyJobRequestMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.DeleteArchiveRequestMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.ITrayMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.NetworkInterfacesRequestMessage;
import com.ixlatra.service.ui.message.NetworkInterfacesResponseMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestorePrivateKeyRequest;
import com.ixlatra.service.ui.message.RestorePrivateKeyResponse;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.SendNotificationRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterResponseMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SimpleRequestMessage;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatsMessage;
import com.ixlatra.service.ui.message.StatsRequestMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.StatusTrayMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.TestRepeatMessage;
import com.ixlatra.service.ui.message.TrayPopupMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UserActivityMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesRequestMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyTrayRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyTrayResponseMessage;
import com.ixlatra.service.ui.message.WirelessNetworksRequestMessage;
import com.ixlatra.service.ui.message.WirelessNetworksResponseMessage;
import com.ixlatra.service.upgrade.UpgradeSupport;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.ui.IServerReceiver;
import com.renrilin.messaging.ui.UIServer;
import com.renrilin.messaging.ui.UISession;
import com.renrilin.net.ConnectivityTester;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.file.MacRootRemotePath;
import com.renrilin.os.file.RemotePath;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.peer.RemotePeer;
import com.renrilin.security.LoginAttemptMonitor;
import com.renrilin.utils.ExpiringCache;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.InvalidEntryException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.renrilin.validation.rules.EmailRule;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TreeMap;

import static com.renrilin.utils.LangUtils.hasElements;
import static com.renrilin.utils.LangUtils.hasValue;

/**
 * Implements all serverUI command/control functionality.
 */
public class UIController extends UIServer implements IServerReceiver, IModelObserver {
	private static final Logger log = LoggerFactory.getLogger(UIController.class.getName());

	/**
	 * Prefixes for ExpiringCache keys. getChildrenPathsCacheKey appends the backup set id, so set
	 * 7 gives the key "CHILDREN_PATHS_7", and each cached entry under that key is indexed by a
	 * parent's compare path.
	 */
	private enum ExpiringCacheNames {
		CHILDREN_PATHS;
	}

	/**
	 * Timeout and retry values passed to ConnectivityTester.isReachable when getServerAddresses
	 * probes the public port and then the alternate port.
	 */
	private static final int TEST_TIMEOUT = 500; // millis
	private static final int TEST_RETRY = 500; // millis

	// Login/Auth Constants and Variables
	private static final long USER_WAIT_TIME = 10000L;
	/**
	 * Passed to the LoginAttemptMonitor constructor together with MAX_RETRIES; that monitor
	 * decides when repeated failures lock a key out.
	 */
	private static final int LOCKOUT_TIME = 10;
	private static final int MAX_RETRIES = 10;
	/**
	 * The only monitor key this class uses. It counts failed current-password checks in the
	 * ChangeDataPasswordRequestMessage handler, so failures from every session add to one count.
	 */
	private static final String LOGIN_MONITOR_CHANGE_ARCHIVE_PASSWORD = "CHANGE_ARCHIVE_PASSWORD";

	/**
	 * Every handler reaches the model, configuration, peer connection and backup controller
	 * through this service object.
	 */
	private final CPService app;
	/**
	 * Null when serviceUI.connectCheck is zero or negative; otherwise a daemon timer, so it never
	 * keeps the process alive on its own.
	 */
	private final Timer uiCheckTimer;

	/**
	 * Shared across all UI sessions for the life of the controller. Lockout state is therefore not
	 * tied to a session.
	 */
	private final LoginAttemptMonitor loginMonitor = new LoginAttemptMonitor(MAX_RETRIES, LOCKOUT_TIME);

	/**
	 * Passes a null message provider, leaving the choice to the UIServer superclass.
	 */
	public UIController(CPService app, ILocation location) {
		this(app, null, location);
	}

	/**
	 * Observers are registered before the timer is scheduled. With connectCheck set to 60000, the
	 * UIConnectCheckTimerTask first runs 60 seconds after construction and then every 60 seconds.
	 */
	public UIController(CPService app, IMessageProvider provider, ILocation location) {
		super(provider, null, location);
		this.app = app;
		addObservers();

		// Find out how long to allow the UI to connect before assuming it won't (in millis)
		long delay = app.getConfig().serviceUI.connectCheck.getValue();
		// A delay of zero or less turns the connect check off completely; no timer thread is
		// created.
		if (delay > 0) {
			uiCheckTimer = new Timer("UIConnectCheck", true);
			uiCheckTimer.schedule(new UIConnectCheckTimerTask(location), delay, delay);
		} else {
			uiCheckTimer = null;
		}
	}

	/**
	 * Registers this controller on the service model and on its alert, social and restore-queue
	 * sub-models. modelChanged then tells the four apart by their runtime type.
	 */
	public void addObservers() {
		app.getModel().addObserver(this);
		app.getModel().getAlerts().addObserver(this);
		app.getModel().getSocial().addObserver(this);
		app.getModel().getRestoreQueue().addObserver(this);
	}

	/**
	 * Writes the request at info level with a fixed prefix, so a user's actions can be followed in
	 * the log next to the matching UserActionResponse lines.
	 */
	private static void logUserActionRequest(IMessage msg) {
		log.info("UserActionRequest: " + msg);
	}

	public static void logUserActionResponse(IMessage msg) {
		log.info("UserActionResponse: " + msg);
	}

	/**
	 * The LISTENING line is logged only after super.start returns, so a bind failure that throws
	 * IOException leaves no misleading log entry.
	 */
	@Override
	public void start() throws IOException {
		super.start();
		log.info("Interface LISTENING on " + getLocation().getFullAddress());
	}

	@Override
	public void stop() {
		// The shutdown notice is broadcast only when a session exists. The 250 ms sleep gives it
		// time to leave before super.stop closes the connections. An interrupt during the sleep is
		// ignored, and the stop continues.
		if (isSession()) {
			sendBroadcast(new ShutdownMessage());
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// ignore
			}
		}
		super.stop();
		log.info("Interface is no longer LISTENING on " + getLocation().getFullAddress());
	}

	@Override
	protected void inboundSessionCreated(Session session) {
		super.inboundSessionCreated(session);
		log.info("UISession Created - " + session.getSessionId());
	}

	/**
	 * After any UI session ends, the session's lifetime is logged and the "auto.idle" command is
	 * run through the service's command runner.
	 */
	@Override
	protected void sessionEnded(Session session) {
		super.sessionEnded(session);
		long dur = Time.getNowInMillis() - session.getStartedTime();
		log.info("UISession Ended after " + Time.getElapsedTimeString(dur) + " - " + session.getSessionId());
		app.runCommand("auto.idle");
	}

	/**
	 * Casts the service's backup object. The handlers that use this helper need
	 * BackupController-only calls such as pauseSystem, findArchive and attach.
	 */
	private BackupController getBackupController() {
		return (BackupController) app.getBackup();
	}

	/**
	 * The backup and restore lifecycle senders broadcast a message built from the entity's source
	 * id, target id and client flag to every session.
	 */
	public void sendBackupStarted(BackupEntity backupSession) {
		sendBroadcast(new BackupStartedMessage(backupSession.getSourceId(), backupSession.getTargetId(),
				backupSession.isBackupClient()));
	}

	public void sendBackupStopped(BackupEntity backupSession) {
		sendBroadcast(new BackupStoppedMessage(backupSession.getSourceId(), backupSession.getTargetId(),
				backupSession.isBackupClient()));
	}

	public void sendBackupCompleted(BackupEntity backupSession) {
		sendBroadcast(new BackupCompletedMessage(backupSession.getSourceId(), backupSession.getTargetId(),
				backupSession.isBackupClient()));
	}

	public void sendRestoreStarted(BackupEntity backupSession) {
		sendBroadcast(new RestoreStartedMessage(backupSession.getSourceId(), backupSession.getTargetId(),
				backupSession.isBackupClient()));
	}

	/**
	 * Unlike the other lifecycle messages, the stop message also carries the final restore stats
	 * and the job.
	 */
	public void sendRestoreStopped(BackupEntity backupSession, RestoreStats restoreStats, RestoreJob job) {
		sendBroadcast(new RestoreStoppedMessage(backupSession.getSourceId(), backupSession.getTargetId(), restoreStats,
				job));
	}

	/**
	 * The flag is passed straight into the ComputerConnectedMessage; this class does not read it.
	 */
	public void sendComputerConnected(long uid, boolean backlisted) {
		sendBroadcast(new ComputerConnectedMessage(uid, backlisted));
	}

	public void sendComputerDisconnected(long uid, IComputer.DisconnectedCode disconnectedCode, long nextRetryTime) {
		sendBroadcast(new ComputerDisconnectedMessage(uid, disconnectedCode, nextRetryTime));
	}

	public void sendComputerUnauthorized(long uid) {
		sendBroadcast(new ComputerUnauthorizedMessage(uid));
	}

	/**
	 * Scan notices are skipped when no session is open, which also avoids looking up the scan
	 * stats for nobody.
	 */
	public void sendScanStarted(Long backupSetId) {
		if (isSession()) {
			final ScanStats scanStats = app.getBackupController().getBackupSetsManager().getScanStats(backupSetId);
			sendBroadcast(new ScanStartedMessage(scanStats));
		}
	}

	public void sendScanStopped(Long backupSetId) {
		if (isSession()) {
			final ScanStats scanStats = app.getBackupController().getBackupSetsManager().getScanStats(backupSetId);
			sendBroadcast(new ScanStoppedMessage(scanStats));
		}
	}

	/**
	 * Sends the summary and then the tray stats, so the tray refreshes together with the main UI.
	 */
	public void sendBackupStatsSummary() {
		if (isSession()) {
			final BackupStatsSummary bss = app.getBackupController().getBackupStatsSummary();
			sendBroadcast(new BackupStatsSummaryMessage(bss));
			sendStatsToTray();
		}
	}

	public void sendActionCompleted(Class actionType) {
		sendBroadcast(new ActionCompletedMessage(actionType));
	}

	/**
	 * The status given by the caller is only a fallback. When the peer has a
	 * ConnectionDiscoveryClient, its live status replaces the argument. If both are null, nothing
	 * is sent. GetComputersMessage passes null, so it gets a reply only when the client exists.
	 */
	public void sendConnectionDiscoveryStatus(IMessage request, ConnectionDiscoveryStatus status) {
		ConnectionDiscoveryClient cdc = app.getPeer().getConnectionDiscoveryClient();
		if (cdc != null) {
			status = cdc.getStatus();
		}
		if (status != null) {
			sendMessage(request, new ConnectionDiscoveryStatusMessage(status));
		}
	}

	/**
	 * Overload for the generic Message type. Such messages are only logged as unhandled; nothing
	 * is answered.
	 */
	public void receiveMessage(Message message) {
		log.warn("ServerMessageReceiver: unhandled message=" + message);

	}

	/**
	 * Display the app state icon in the system tray.
	 */
	public void sendAppStateToTray() {
		// Built from the whole service state and broadcast only when isConnected reports a session
		// interested in AppStateMessage.
		if (isConnected(AppStateMessage.class)) {
			sendBroadcast(AppStateMessage.buildMessage(app));
		}
	}

	/**
	 * Same gating as sendAppStateToTray, but for StatsMessage. It is private and reached through
	 * sendBackupStatsSummary.
	 */
	private void sendStatsToTray() {
		if (isConnected(StatsMessage.class)) {
			sendBroadcast(StatsMessage.buildMessage(app));
		}
	}

	/**
	 * Resumes the whole system; no response message is sent back.
	 */
	public void receiveMessage(ResumeSystemMessage message) {
		// Really it is a request
		logEntering(message);
		logUserActionRequest(message);
		getBackupController().resumeSystem();
	}

	public void receiveMessage(PauseSystemMessage message) {
		// Really it is a request
		logEntering(message);
		logUserActionRequest(message);
		// The UI sends minutes. A 15-minute pause becomes 15 * Time.MINUTE, and that product is
		// what pauseSystem receives.
		final long durationInMillis = message.getMinutes() * Time.MINUTE;
		getBackupController().pauseSystem(durationInMillis);
	}

	/**
	 * Unpacks the target guid, optional backup set id and resume time, and hands them to
	 * pauseBackupTarget with the request for the reply.
	 */
	public void receiveMessage(PauseBackupMessage message) {
		logEntering(message);
		logUserActionRequest(message);

		final long guid = message.getGuid();
		Long backupSetId = message.getBackupSetId();
		final long resumeTime = message.getResumeTime();
		pauseBackupTarget(guid, backupSetId, resumeTime, message);
	}

	/**
	 * Pauses or resumes backup to one target, chosen by the resume time alone. A future resume
	 * time means pause; a time at or before now means resume. An unknown guid makes the call a
	 * no-op with no reply. In both branches the selector is woken, and the target's
	 * BackupClientStats are sent back.
	 */
	public void pauseBackupTarget(long guid, Long backupSetId, long resumeTime, IMessage message) {
		final BackupClient target = getBackupController().getBackupClient(guid);
		if (target != null) {
			final BackupClientStats stats = target.getStats();
			// Example: a resume time one hour ahead pauses, while a resume time of 0 is in the
			// past and resumes.
			final boolean paused = resumeTime > Time.getNowInMillis();
			if (paused) {
				if (backupSetId != null) {
					target.setResumeTimestamp(backupSetId, resumeTime);
					getBackupController().clearRequestedBackupTarget(target, backupSetId);
				} else {
					for (FileTodoStats fileTodoStats : target.getStats().getAllFileTodoStats()) {
						target.setResumeTimestamp(fileTodoStats.getBackupSetId(), resumeTime);
						getBackupController().clearRequestedBackupTarget(target, fileTodoStats.getBackupSetId());
					}
				}
				// Stopping comes after the timestamps and requested marks are cleared, so the
				// stopped backup is not immediately requested again.
				target.stopBackup(BackupStopCode.PAUSED);
			} else {
				// Resuming with no set id falls back to the highest-priority backup set. If no set
				// is configured, no timestamp is set and only the wakeup below happens.
				if (backupSetId == null) {
					BackupSetConfig priority = getBackupController().getConfig().backupSets
							.getHighestPriorityBackupSet();
					backupSetId = priority != null ? priority.getId() : null;
				}
				if (backupSetId != null) {
					target.setResumeTimestamp(backupSetId, resumeTime);
					getBackupController().setRequestedBackupTarget(target, backupSetId);
					// After marking the target as requested, the set's scheduled files are flushed
					// with the 30000L argument before the selector is woken.
					getBackupController().getBackupSetsManager().flushScheduledFiles(backupSetId, 30000L);
				}
			}
			// Runs for pause and resume alike, so the backup loop notices the changed timestamps
			// promptly.
			getBackupController().wakeupSelector(WakeupCode.PauseBackup);

			// The stats object was read from the target before the pause or resume steps ran.
			final BackupStatsMessage response = new BackupStatsMessage(stats);
			sendMessage(message, response);
		}
	}

	/**
	 * Replies with the root paths for the backup set, each flagged hidden or not and with its
	 * selection code. If the set id is unknown, the roots are sent without these flags.
	 */
	public void receiveMessage(GetRootPathsMessage message) {
		logUserActionRequest(message);

		final Map<String, RemotePath> rootPaths = getRootPaths(message.getBackupSetId());
		final List<RemotePath> paths = new ArrayList<RemotePath>(rootPaths.values());

		final BackupSetConfig set = app.getConfig().serviceBackup.backup.backupSets.get(message.getBackupSetId());
		if (set != null) {
			final PatternList hiddenPatterns = app.getConfig().serviceBackup.hiddenFiles.getValue();
			final PathSelectionRules rules = app.getConfig().serviceBackup.backup.getPathSelectionRules(set);
			for (RemotePath path : paths) {
				final PathSelectionRules.SelectedCode selectedCode = rules.getSelectedCode(path);
				// A path counts as hidden when it matches the configured hidden patterns. On
				// Windows only, the filesystem hidden attribute is checked as well.
				boolean hidden = hiddenPatterns.match(path.getComparePath());
				if (!hidden && SystemProperties.isOs(Os.Windows)) {
					File file = new File(path.getComparePath());
					hidden = file.isHidden();
				}
				path.setHidden(hidden);
				path.setSelectionCode(selectedCode);
			}
		}
		final GetRootPathsResponseMessage response = new GetRootPathsResponseMessage(paths);
		logUserActionResponse(response);
		sendResponse(message, response);
	}

	/**
	 * Returns roots keyed by compare path in a TreeMap, so the map iterates in sorted key order.
	 * Mounted volumes are marked existing. Then each top-level backup path whose root is not
	 * mounted is added as a non-existing entry, so selections on a missing drive still show.
	 * Example: with "/Volumes/Ext/docs/" selected and Ext not mounted, "/Volumes/Ext/" is added
	 * with exists false.
	 */
	public Map<String, RemotePath> getRootPaths(Long backupSetId) {
		final Map<String, RemotePath> rootPaths = new TreeMap<String, RemotePath>();
		final List<Volume> rootFiles = RootPaths.getRootFiles();
		// Sorts the volume list in place before building paths.
		Collections.sort(rootFiles);
		final boolean isMac = SystemProperties.isOs(Os.Macintosh);
		// On Mac each volume becomes a MacRootRemotePath carrying the volume name; elsewhere it
		// becomes a directory RemotePath built from the volume's absolute root path.
		for (Volume rootFile : rootFiles) {
			RemotePath path = isMac ? new MacRootRemotePath(rootFile.getName(), rootFile.getRootDir())
					: new RemotePath(rootFile.getRootDir().getAbsolutePath(), true);
			// construction paths should take care of this, but just to be sure
			path.setExists(true);
			rootPaths.put(path.getComparePath(), path);
		}
		// Without a matching backup set, only the mounted volumes are returned.
		final BackupSetConfig set = app.getConfig().serviceBackup.backup.backupSets.get(backupSetId);
		if (set != null) {
			final PathSet backupPaths = set.backupPaths.pathSet.getValue();
			final Collection<Path> paths = backupPaths.getTopLevelPaths();
			for (Path p : paths) {
				final String root = getRoot(p.getComparePath());
				// Mounted roots keep their exists flag; only roots that are not already in the map
				// are added as missing.
				if (!rootPaths.containsKey(root)) {
					final RemotePath path = new RemotePath(root, true);
					path.setExists(false);
					rootPaths.put(root, path);
				}
			}
		}

		return rootPaths;
	}

	/**
	 * Returns the root folder of a compare path, trailing slash included, or null for an empty or
	 * null path. Example: "/Volumes/Backup/photos/" gives "/Volumes/Backup/", "C:/Users/a/" gives
	 * "C:/", and "/home/a/" gives "/".
	 */
	private static String getRoot(String fullPath) {
		String root;
		if (!hasValue(fullPath)) {
			return null;
		} else if (fullPath.toLowerCase().startsWith("/volumes/")) {
			// Searches for the slash after the volume name, starting past the "/volumes/" prefix.
			// A path like "/Volumes/Ext" without that slash falls through to the general rule and
			// yields "/".
			final int index = fullPath.indexOf('/', "/volumes/".length());
			if (index > 0) {
				root = fullPath.substring(0, index + 1);
				return root;
			}
		}

		// The general case cuts just after the first slash, so a drive-letter path keeps its "C:/"
		// prefix.
		int index = fullPath.indexOf('/');
		assert (index >= 0);
		root = fullPath.substring(0, index + 1);
		return root;
	}

	/**
	 * Answers one page of a folder's children. The full child list is built first, then startIndex
	 * entries are skipped and at most batchSize are taken. The total count goes with the page so
	 * the UI can request the next one. Example: 25 children, start 10, batch 10 returns children
	 * 10 to 19 with a total of 25.
	 */
	public void receiveMessage(GetChildrenPathsMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		final Stopwatch sw = new Stopwatch();
		assert (msg.getParentPath() != null);
		final Map<String, RemotePath> childrenPaths = getChildrenPaths(msg.getParentPath(), msg.getBackupSetId()); /* can't support start and batch size yet */
		final Collection<RemotePath> paths = childrenPaths.values();
		final PathSelectionRules rules = msg.getRules();
		final PatternList hiddenPatterns = app.getConfig().serviceBackup.hiddenFiles.getValue();

		if (log.isDebugEnabled()) {
			log.debug("GetChildrenPaths - STARTED after " + Time.getLoggingElapsedTimeShortString(sw.getElapsed()));
		}
		// skip and size count down as the loop runs. When size reaches zero the loop stops, and a
		// batch size of zero returns an empty page.
		int skip = msg.getStartIndex();
		int size = msg.getBatchSize();
		final List<RemotePath> batch = new ArrayList<RemotePath>(msg.getBatchSize());
		for (RemotePath path : paths) {
			if (size <= 0) {
				break;
			}
			if (skip > 0) {
				skip--;
				continue;
			}

			// Hidden status is set on every path in the page. The selection code is set only when
			// the request carried rules.
			boolean hidden = hiddenPatterns.match(path.getComparePath());
			if (!hidden && SystemProperties.isOs(Os.Windows)) {
				File file = new File(path.getComparePath());
				hidden = file.isHidden();
			}
			path.setHidden(hidden);
			if (rules != null) {
				final PathSelectionRules.SelectedCode selectedCode = rules.getSelectedCode(path);
				path.setSelectionCode(selectedCode);
			}

			batch.add(path);
			size--;
		}
		// The parent path is echoed so the UI can match the page to the folder it asked about.
		final GetChildrenPathsResultMessage response = new GetChildrenPathsResultMessage(msg.getParentPath(), batch,
				paths.size());
		logUserActionResponse(response);
		sendResponse(msg, response);
		if (log.isDebugEnabled()) {
			log.debug("GetChildrenPaths - DONE in " + Time.getLoggingElapsedTimeShortString(sw.getElapsed()));
		}
	}

	/**
	 * Gets the children paths cache key for a given backup set id.
	 * 
	 * @param backupSetId
	 * @return String representing the children paths cache key
	 */
	private String getChildrenPathsCacheKey(long backupSetId) {
		// Example: backup set 42 gives "CHILDREN_PATHS_42", so each set's listings are cached
		// apart from the others.
		return ExpiringCacheNames.CHILDREN_PATHS.name() + "_" + backupSetId;
	}

	/**
	 * Builds the children of a parent path. Real children are listed from disk and marked
	 * existing. Then, for each selected backup path under the parent, the walk climbs to the
	 * ancestor that is an immediate child of the parent and adds it as a selected, non-existing
	 * entry if the listing lacks it. The result is cached only when the build took over a second,
	 * so fast listings are read from disk each time. A cached map is returned as-is, without
	 * re-reading the disk.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, RemotePath> getChildrenPaths(Path parent, long backupSetId) {
		final String cacheKey = getChildrenPathsCacheKey(backupSetId);
		final Map<String, RemotePath> childrenPaths = new TreeMap<String, RemotePath>();
		// A null parent yields an empty map, which is not cached.
		if (parent == null) {
			log.warn("UIController.getChildrenPaths(): null parent received");
			return childrenPaths;
		}
		// are they cached?
		final Object o = ExpiringCache.getInstance().get(cacheKey, parent.getComparePath());
		// Cache entries are looked up by the set's key plus the parent's compare path, so the same
		// folder can be cached separately for different backup sets.
		if (o != null) {
			return (Map<String, RemotePath>) o;
		}

		Stopwatch sw = new Stopwatch();
		// get the actual sub-paths
		final File file = new File(parent.getSafePath());
		// A missing or unreadable parent contributes no disk children. Selected paths can still be
		// added below.
		if (file.exists() && file.canRead()) {
			assert (file != null);
			assert (file.isDirectory());
			// listFiles returns null on an I/O error; the null check leaves the map without disk
			// entries in that case.
			final File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					final RemotePath childPath = new RemotePath(child);
					childPath.setExists(true);
					childrenPaths.put(childPath.getComparePath(), childPath);
				}
			}
		}
		// expand selected paths
		final BackupSetConfig set = app.getConfig().serviceBackup.backup.backupSets.get(backupSetId);
		// An unknown backup set id skips the selected-path expansion.
		if (set != null) {
			PathSet backupPaths = set.backupPaths.pathSet.getValue();
			// Skips the walk over all selected paths when none of them lies under this parent.
			if (backupPaths.isParentOfPathSet(parent.getComparePath(), true)) {
				Collection<Path> selectedPaths = backupPaths.getAllSelectedPaths();
				for (Path p : selectedPaths) {
					Path currentPath = p;
					// Climbs from the selected path through its ancestors, building each as a
					// directory Path. The walk stops at the first ancestor that is an immediate
					// child of the parent, or when no parent path remains.
					while (currentPath != null) {
						if (isImmediateChildOfParent(parent, currentPath)) {
							// Both spellings are checked so an entry already listed from disk,
							// with or without a trailing slash, is not added twice.
							if (!(childrenPaths.containsKey(currentPath.getComparePath())
									|| childrenPaths.containsKey(currentPath.getComparePath() + "/"))) {
								final RemotePath remotePath = new RemotePath(currentPath.getComparePath(),
										currentPath.isDirectory());
								remotePath.setExists(false);
								remotePath.setSelected(true);
								childrenPaths.put(remotePath.getComparePath(), remotePath);
							}
							// Once the immediate child is found, the climb for this selected path
							// ends whether or not an entry was added.
							break;
						}
						if (hasValue(currentPath.getParentPath())) {
							currentPath = new Path(currentPath.getParentPath(), true);
						} else {
							currentPath = null;
						}
					}
				}
			}
		}

		// cache the paths
		if (sw.getElapsedInSeconds() > 1L) {
			// Reached only when building the map took more than one second. A failed put is
			// logged, and the map is still returned.
			try {
				ExpiringCache.getInstance().put(cacheKey, parent.getComparePath(), childrenPaths);
			} catch (InvalidEntryException e) {
				log.warn("Unable to cache children paths. " + e.getMessage(), e);
			}
		}
		return childrenPaths;
	}

	/**
	 * True only when the child's parent path equals the parent's compare path and the remaining
	 * name holds no further slash. Example: parent "/a/" and child "/a/b/" leave "b/", then "b"
	 * after the trailing character is dropped, so the result is true.
	 */
	private boolean isImmediateChildOfParent(Path parent, Path child) {
		if (!parent.getComparePath().equals(child.getParentPath())) {
			return false;
		}
		// Removes the parent's text from the child's compare path, leaving the child's own name
		// plus its trailing character.
		String path = child.getComparePath().replace(parent.getComparePath(), "");
		path = path.substring(0, path.length() - 1); // chop trailing '/'
		boolean slashes = path.indexOf('/') >= 0;
		return !slashes;
	}

	/**
	 * Lists file versions under a folder of a backup. If the query's target is this computer, the
	 * archive is local: the BackupServer answers one batch at once. Otherwise the request goes to
	 * the BackupClient, and this method sends nothing on success. On any error code, an empty set
	 * marked done is broadcast so the UI stops waiting.
	 */
	public void receiveMessage(GetChildrenFileVersionsMessage message) {
		logEntering(message);
		logUserActionRequest(message);

		final BackupController bc = getBackupController();
		final BackupQueryData backupQueryData = message.getBackupQueryData();
		try {
			// Comparing the target id with this computer's guid is what separates a local archive
			// from a remote one.
			if (backupQueryData.getTargetId() == app.getMyGuid()) { // restore from source
				final BackupServer source = bc.getBackupServer(backupQueryData.getBackupId());
				if (source != null) {
					// The batch resumes after the last file id the UI already has and holds at
					// most the requested batch size.
					final FileVersionSetBatch batch = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(),
							backupQueryData.getBatchSize()); // batch
					SecureFileVersionSet set = source.getChildrenFileVersions(backupQueryData, batch);
					sendChildrenFileVersions(backupQueryData, set, batch.isDone());
				} else {
					backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
					log.error("No source! - " + backupQueryData);
				}
			} else { // normal restore from target
				final BackupClient target = bc.getBackupClient(backupQueryData.getTargetId());
				if (target != null) {
					target.getChildrenFileVersions(backupQueryData);
				} else {
					backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
					log.error("No target! - " + backupQueryData);
				}
			}
		} catch (IOException e) {
			backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
			log.warn("IOException getting child file versions - " + "backupQueryData=" + backupQueryData, e);
		}
		// Catches both the SEVERE codes set above for an unknown source or target and the
		// IO_EXCEPTION code from the catch.
		if (backupQueryData.hasError()) {
			sendChildrenFileVersions(backupQueryData, new SecureFileVersionSet(), true);
		}
	}

	/**
	 * Broadcasts a page of child versions. When the page is not the last, the file id of its final
	 * entry goes out as the cursor for the next request. Example: a page ending with file F3 and
	 * not done carries F3, which the UI sends back as batchLastFileId. A done or empty page
	 * carries null.
	 */
	public void sendChildrenFileVersions(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet,
			boolean done) {
		log.trace("UIController", "sendChildrenFileVersions", fileVersionSet);
		FileId batchLastFileId = null;
		if (!done) {
			List<SecureFileVersion> fileVersions = fileVersionSet.getFileVersions();
			if (!fileVersions.isEmpty()) {
				batchLastFileId = ((fileVersions.get(fileVersions.size() - 1)).getFileId());
			}
		}
		sendBroadcast(new GetChildrenFileVersionsResultMessage(backupQueryData, fileVersionSet, batchLastFileId));
	}

	/**
	 * Searches a backup's file versions with a regex. The private key sent by the UI becomes a
	 * DataKey, and the search uses the cipher pair from getDefaultCipherPair128. Local archives
	 * answer here with a batch; remote targets are sent the search and answer separately. Crypto
	 * and I/O failures become error codes and an empty, done result.
	 */
	public void receiveMessage(SearchFileVersionsMessage message) {
		logEntering(message);
		logUserActionRequest(message);

		final BackupController bc = getBackupController();
		final BackupQueryData backupQueryData = message.getBackupQueryData();
		final String searchRegex = message.getSearchRegex();
		byte[] key = message.getPrivateKey();

		assert (key != null) : SearchFileVersionsMessage.class.getSimpleName() + " should always pass a key.";
		// The key is used only to build the cipher for this one search; it is not stored by this
		// method.
		BackupCiphers ciphers = new BackupCiphers(new DataKey(key));
		ICipherPair cipher = ciphers.getDefaultCipherPair128();
		try {
			if (backupQueryData.getTargetId() == app.getMyGuid()) { // restore from source
				final BackupServer source = bc.getBackupServer(backupQueryData.getBackupId());
				if (source != null) {
					FileVersionSetBatch batch = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(),
							backupQueryData.getBatchSize()); // batch
					SecureFileVersionSet fileVersionSet = source.searchFileVersions(backupQueryData, searchRegex,
							cipher, batch);
					sendSearchFileVersions(backupQueryData, fileVersionSet, batch.isDone());
				} else {
					backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
					log.error("No source! - " + backupQueryData);
				}
			} else { // normal restore from target
				final BackupClient target = bc.getBackupClient(backupQueryData.getTargetId());
				if (target != null) {
					// The remote search also gets a batch built from the cursor and size, but its
					// result is not sent from here.
					final FileVersionSetBatch batch = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(),
							backupQueryData.getBatchSize());
					target.searchFileVersions(backupQueryData, searchRegex, cipher, batch);
				} else {
					backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
					log.error("No target! - " + backupQueryData);
				}
			}
		} catch (CryptoException e) {
			// Crypto failures get their own error code, so the UI can tell a key problem apart
			// from an I/O failure.
			backupQueryData.setErrorCode(BackupQueryErrorCode.CRYPTO_EXCEPTION);
			log.warn("CryptoException searching file versions - " + "searchRegex=" + searchRegex + ", "
					+ "backupQueryData=" + backupQueryData, e);
		} catch (IOException e) {
			backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
			log.warn("IOException searching file versions - " + "searchRegex=" + searchRegex + ", "
					+ "backupQueryData=" + backupQueryData, e);
		}
		if (backupQueryData.hasError()) {
			sendSearchFileVersions(backupQueryData, new SecureFileVersionSet(), true);
		}
	}

	/**
	 * Unlike sendChildrenFileVersions, no cursor is derived here; the done flag is passed to the
	 * UI as-is.
	 */
	public void sendSearchFileVersions(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet, boolean done) {
		log.trace("UIController", "sendSearchFileVersions", fileVersionSet);
		sendBroadcast(new SearchFileVersionsResultMessage(backupQueryData, fileVersionSet, done));
	}

	/**
	 * Fetches every version of one file, with the same local or remote routing and error fallback
	 * as the other version queries but without batching.
	 */
	public void receiveMessage(GetAllVersionsMessage message) {
		logEntering(message);
		logUserActionRequest(message);

		final BackupController bc = getBackupController();
		final BackupQueryData backupQueryData = message.getBackupQueryData();
		try {
			if (backupQueryData.getTargetId() == app.getMyGuid()) { // restore from source
				final BackupServer source = bc.getBackupServer(backupQueryData.getBackupId());
				if (source != null) {
					VersionSet set = source.getAllVersions(backupQueryData);
					sendAllVersions(backupQueryData, set);
				} else {
					backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
					log.error("No source! - " + backupQueryData);
				}
			} else { // normal restore from target
				final BackupClient target = bc.getBackupClient(backupQueryData.getTargetId());
				if (target != null) {
					target.getAllVersions(backupQueryData);
				} else {
					backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
					log.error("No target! - " + backupQueryData);
				}
			}
		} catch (IOException e) {
			backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
			log.warn("IOException getting all versions - " + "backupQueryData=" + backupQueryData, e);
		}
		// An errored query always gets an empty VersionSet, so the UI receives exactly one result
		// for the request.
		if (backupQueryData.hasError()) {
			sendAllVersions(backupQueryData, new VersionSet());
		}
	}

	public void sendAllVersions(BackupQueryData backupQueryData, VersionSet versionSet) {
		log.trace("UIController", "sendAllVersions", versionSet);
		sendBroadcast(new GetAllVersionsResultMessage(backupQueryData, versionSet));
	}

	/**
	 * source peer request
	 * 
	 * @param message
	 */
	public void receiveMessage(GetFileContentsMessage message) {
		// Reads a file's backed-up contents. For a local archive the work runs on a
		// FileContentsThread, so the request returns before the data is ready. A remote target is
		// asked directly. A MessageException is reported with the IO_EXCEPTION code, and an empty
		// FileContents for the requested file id is sent.
		logEntering(message);
		logUserActionRequest(message);

		final BackupController bc = getBackupController();
		final BackupQueryData backupQueryData = message.getBackupQueryData();
		try {
			if (backupQueryData.getTargetId() == app.getMyGuid()) { // restore from source
				final BackupServer source = bc.getBackupServer(backupQueryData.getBackupId());
				if (source != null) {
					getLocalFileContents(backupQueryData, source);
				} else {
					backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
					log.error("No source! - " + backupQueryData);
				}
			} else { // normal restore from target
				final BackupClient target = bc.getBackupClient(backupQueryData.getTargetId());
				if (target != null) {
					target.getFileContents(backupQueryData);
				} else {
					backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
					log.error("No target! - " + backupQueryData);
				}
			}
		} catch (MessageException e) {
			backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
			log.warn("MessageException getting file contents - " + "backupQueryData=" + backupQueryData, e);
		}
		if (backupQueryData.hasError()) {
			sendFileContents(backupQueryData, new FileContents(backupQueryData.getFileId()));
		}
	}

	/**
	 * source peer call for file contents request
	 * 
	 * @param backupQueryData
	 * @param source
	 */
	private void getLocalFileContents(BackupQueryData backupQueryData, BackupServer source) {
		// Returns without starting a thread when one is already working on the same query, so
		// repeated requests do not start duplicate reads.
		if (FileContentsThread.isProcessing(backupQueryData)) {
			return;
		}

		// Inside the anonymous subclass below, this refers to the thread, so the controller is
		// captured beforehand for sending results.
		final UIController self = this;
		// countFileContents does the read on the new thread and hands itself to the source;
		// sendResults then broadcasts whatever contents the thread produced.
		final FileContentsThread thread = new FileContentsThread(backupQueryData) {
			@Override
			public FileContents countFileContents() throws IOException {
				final FileContents contents = source.getFileContents(backupQueryData, this);
				return contents;
			}

			@Override
			protected void sendResults(FileContents contents) {
				self.sendFileContents(backupQueryData, contents);
			}
		};
		thread.start();
	}

	/**
	 * Broadcast rather than replied, so a result from the file-contents thread or a remote target
	 * reaches the UI without the original request.
	 */
	public void sendFileContents(BackupQueryData backupQueryData, FileContents contents) {
		log.trace("UIController", "sendFileContents", contents);
		sendBroadcast(new GetFileContentsResultMessage(backupQueryData, contents));
	}

	/**
	 * Answers the UI's first status query and prepares the session. The app code is stored for
	 * later (ExitingMessage reads it). A "CPD" client clears the new-alert flag, and a changed
	 * user home is saved. While not authenticated, it may adopt the machine username and
	 * auto-register, or wait for a running auto-register. The reply depends on the message type
	 * stored in the session: a full StatusResponseMessage or a small StatusTrayMessage.
	 */
	public void receiveMessage(StatusQueryMessage message) {
		logEntering(message);
		logUserActionRequest(message);

		// Save the application code for separate tray/gui
		message.getSession().put(UISession.Property.APP_CODE, message.getAppCode());
		// Clear model only for the GUI
		if ("CPD".equals(message.getAppCode())) {
			// The model is saved straight away so the cleared new-alert flag survives a restart.
			app.getModel().getAlerts().clearNewAlert();
			app.getModel().save();
		}
		// check for usr.home and save the config if it is changed.
		final boolean saveConfig = app.storeUserHome(message.getUserHome());
		// storeUserHome reports whether the value changed, so the configuration is written only
		// when needed.
		if (saveConfig) {
			app.getConfig().save();
		}

		// Check for possible auto register at this point to attempt get a quick
		// login returned versus the login response being delayed.
		if (!app.getModel().isAuthenticated()) {
			// A username still holding the missing-parameter marker is replaced with the UI's
			// machine username. Config, user and model are saved only when useMachineUsername
			// reports a change.
			final User user = app.getMyUser();
			if (AuthorityLocation.isMissingParam(user.getUsername())) {
				final AuthorityLocation authLocation = app.getConfig().servicePeer.authority.getValue();
				final boolean changed = authLocation.useMachineUsername(message.getUserName());
				if (changed) {
					app.getConfig().save();
					app.getMyUser().setUsername(authLocation.getUsername());
					app.getModel().save();
				}
				// Starts auto-registration now so the login result can reach the UI quickly
				// instead of arriving late.
				if (Authorizer.isAutoRegister()) {
					log.info("AutoRegister at CPD launch...");
					Authorizer.autoRegister();
				}
			} else if (Authorizer.isAutoRegister()) {
				// When a username is already set, the handler blocks this request for at most 30
				// seconds, checking once a second, while the initial auto-register is still trying
				// and the model is not authenticated. Interrupts are ignored.
				long maxWait = 30000L;
				final Stopwatch sw = new Stopwatch();
				while (!app.getModel().isAuthenticated() && Authorizer.isAttemptingInitialAutoRegister()
						&& sw.getElapsed() < maxWait) {
					try {
						log.info("CPD waiting for AutoRegister.");
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		// Ok, do the status query to respond
		final Class cl = (Class) message.getSession().get(UISession.Property.MESSAGE_TYPE_KEY);

		// The session's message type class chooses the reply. Without one, only a warning is
		// logged and the UI gets no status.
		if (cl != null) {
			if (cl.isAssignableFrom(IServiceMessage.class)) {
				final ServiceConfig conf = app.getConfig();
				final User user = app.getMyUser();
				final AuthorityLocation authLocation = app.getConfig().servicePeer.authority.getValue();
				final OrgType orgType = conf.orgType.get();
				final boolean upgrading = app.isUpgrading();
				String password = null;
				final boolean autoLogin = conf.serviceUI.autoLogin.getValue();
				// Blocked counts only once authorized, and then when either the computer or the
				// user is blocked.
				final boolean blocked = app.getModel().isAuthorized()
						&& (app.getMyComputer().isBlocked() || app.getMyUser().isBlocked());
				final boolean loginDeferred = app.getModel().isLdapAndLoginDeferred();
				// The stored auto-login hash goes out only when auto-login is on, the account is
				// not blocked and no LDAP login is deferred; otherwise the password field stays
				// null.
				if (autoLogin && !blocked && !loginDeferred) { // give them the stored value if it exists
					password = conf.serviceUI.autoLoginPasswordHash.getValue();
				}

				// Uses the same builder as sendComputerLicense, without forcing a config password
				// update.
				final UpdateLicenseMessage licMsg = buildLicenseMessage(false);

				final String locale = conf.serviceUI.getLocale().toString();
				final String websiteHost = conf.servicePeer.centralConfig.websiteHost.getValue();
				final String defaultRestoreFolder = CpsFolders.getDefaultRestoreFolder(message.getUserHome(),
						message.getDesktopFolder());
				final Os serviceOs = SystemProperties.getOs();
				// Only on Mac: the name of the volume mounted at "/" is used, falling back to
				// FileUtility when no volume name was found. On other systems it stays null.
				String macRootDriveName = null;
				if (SystemProperties.isOs(Os.Macintosh)) {
					final List<Volume> rootFiles = RootPaths.getRootFiles();
					for (Volume v : rootFiles) {
						if (v.getRootDir().getAbsolutePath().equals("/")) {
							// it's the root directory, get the label.
							macRootDriveName = v.getName();
							break;
						}
					}
					if (!hasValue(macRootDriveName)) {
						macRootDriveName = FileUtility.getMacRootVolumeName();
					}
				}
				final Enum reauthorizeError = app.getModel().getAppState().getReauthorizeError();

				final StatusResponseMessage response = new StatusResponseMessage(user, authLocation, orgType,
						upgrading, password, licMsg, locale, websiteHost, defaultRestoreFolder, serviceOs,
						macRootDriveName, reauthorizeError);
				sendResponse(message, response);
				logUserActionResponse(response);
			} else if (cl.isAssignableFrom(ITrayMessage.class)) {
				// The tray only needs authorization, upgrade state and the application base name.
				final StatusTrayMessage response = new StatusTrayMessage(app.getModel().isAuthorized(),
						app.isUpgrading(), CPService.getAppBaseName());
				sendResponse(message, response);
			} else {
				log.warn("Unknown message type, " + cl.getName());
			}
		} else {
			log.warn("No message type set.");
		}
	}

	/**
	 * Queues a restore after checking the destination. For a non-empty restore path, free space
	 * must cover the bytes to restore and a write test must pass; otherwise NO_SPACE or READ_ONLY
	 * is returned and the job is not added. Example: 5 GB to restore with 3 GB free gives
	 * NO_SPACE. A job without a restore path skips both checks. A response is always sent.
	 */
	public void receiveMessage(AddRestoreMessage message) {
		logEntering(message);
		logUserActionRequest(message);

		final AddRestoreResponseMessage response = new AddRestoreResponseMessage();
		try {
			final RestoreJob job = message.getJob();
			long freeSpace = 0;

			if (hasValue(job.getRestorePath())) {
				File location = new File(job.getRestorePath());
				long bytes = job.getNumBytesToRestore();

				freeSpace = DiskSpace.getFreeSpace(location);

				// The write test runs only when the space check passed, so one request reports at
				// most one of the two restore errors.
				if (freeSpace >= bytes) {
					try {
						WriteAccessTest writeTest = new WriteAccessTest(location.getAbsolutePath());
						writeTest.performTest();

					} catch (Throwable e) {
						response.addError(CPErrors.Restore.READ_ONLY);
					}
				} else {
					log.warn("Unable to restore to " + location.getAbsolutePath()
							+ ", not enough space available (size=" + Formatter.getFileSizeString(bytes) + ", "
							+ "available=" + Formatter.getFileSizeString(freeSpace) + ").");
					response.addError(CPErrors.Restore.NO_SPACE);
				}
			}

			// Any error added above keeps the job out of the controller's restore queue.
			if (response.isSuccess()) {
				getBackupController().addRestore(job);
			}
		} catch (Throwable e) {
			log.warn("Unable to start restore. " + e.getMessage(), e);
			response.addError(CPErrors.Global.SYSTEM);
		}
		// Sent for success and failure alike, including the SYSTEM error from the outer catch.
		sendMessage(message, response);
		logUserActionResponse(response);
	}

	/**
	 * Removes, starts or stops a restore by id. No response is sent; the UI sees the effect
	 * through later restore messages.
	 */
	public void receiveMessage(ControlRestoreMessage message) {
		logEntering(message);
		logUserActionRequest(message);

		if (message.getAction().equals(ControlRestoreMessage.Action.REMOVE)) {
			app.getBackupController().removeRestore(message.getRestoreId());
		} else if (message.getAction().equals(ControlRestoreMessage.Action.START)) {
			app.getBackupController().startRestore(message.getRestoreId());
		} else if (message.getAction().equals(ControlRestoreMessage.Action.STOP)) {
			app.getBackupController().stopRestore(message.getRestoreId());
		} else {
			assert false;
		}

	}

	public void receiveMessage(GetComputersMessage message) {
		logEntering(message);

		// The order matters: social data and the discovery status go first, then an
		// ActionCompletedMessage naming the request class tells the UI the sequence is finished.
		sendSocial(message);
		sendConnectionDiscoveryStatus(message, null);
		sendActionCompleted(message.getClass());
	}

	/**
	 * Sends users, computers and target usages, then asks the backup controller to resend its
	 * pending messages. modelChanged calls this with a null request. In that case, with no session
	 * open, nothing is built or sent.
	 */
	private void sendSocial(IMessage request) {
		if (!isSession() && request == null) {
			// no one is there, just get anything that might be pending later
			return;
		}

		final SocialNetworkModel social = app.getModel().getSocial();

		final List<User> users = social.getUsers();
		// Zero stands in when the service has no user yet.
		final int userId = this.app.getMyUser() != null ? this.app.getMyUser().getUserId() : 0;
		final UsersMessage response = new UsersMessage(userId, users);
		sendMessage(request, response);

		// Each computer is pushed into the peer before being sent. Computers marked as self that
		// lack a data-key checksum get one looked up from the backup controller.
		final List<Computer> computers = social.getComputers();
		for (final Computer c : computers) {
			app.getPeer().updateComputer(c);
			final BackupController bc = app.getBackupController();
			if (c.isSelf() && c.getDataKeyChecksum() == null) {
				// XXX-Should this be here or somewhere else? Do we know their key checksum if it is available?
				final MD5Value md5 = bc.findPrivateKeyChecksum(c.getGuid());
				c.setDataKeyChecksum(md5);
			}
		}

		// The computers message is built after the loop, so the checksums filled in above are
		// included.
		final ComputersMessage response1 = new ComputersMessage(computers, true);
		sendMessage(request, response1);

		final List<TargetComputerUsage> targetComputerUsages = social.getTargetComputerUsages();
		final TargetComputerUsagesMessage response2 = new TargetComputerUsagesMessage(targetComputerUsages);
		sendMessage(request, response2);

		// Sent last, after the users, computers and usages.
		getBackupController().resendMessages(request);

	}

	/**
	 * Sends the whole history log file as bytes. A missing file or any read error gives an empty
	 * array, so the UI always gets a response.
	 */
	public void receiveMessage(GetHistoryLogMessage message) {
		logEntering(message);
		logUserActionRequest(message);

		final String pattern = app.getConfig().historyLog.getPattern();
		File file = HistoryLogger.getFile(pattern);
		log.info(String.format("Retrieve History; file=%1$s, exists=%2$b, length=%3$d, path=%4$s", file.getName(),
				file.exists(), file.length(), file.getPath()));
		byte[] historyBytes;
		try {
			historyBytes = FileUtility.readBytes(file.getAbsolutePath());
		} catch (FileNotFoundException e) {
			// A missing file is expected before anything has been logged, so it is not written to
			// the warning log.
			historyBytes = new byte[0];
		} catch (IOException e) {
			log.warn(e.toString(), e);
			historyBytes = new byte[0];
		}
		final GetHistoryLogResponseMessage response = new GetHistoryLogResponseMessage(historyBytes);
		sendResponse(message, response);
		logUserActionResponse(response);
	}

	/**
	 * With no scan stats for the set, only a warning is logged and no reply is sent.
	 */
	public void receiveMessage(GetScanStatsMessage message) {
		logEntering(message);

		final ScanStats scanStats = getBackupController().getBackupSetsManager()
				.getScanStats(message.getBackupSetId());

		if (scanStats != null) {
			sendScanStats(message, scanStats);
		} else {
			log.warn("No scan stats!");
		}
	}

	public void sendScanStats(IMessage message, ScanStats scanStats) {
		sendMessage(message, new ScanStatsMessage(scanStats));
	}

	/**
	 * A positive target id returns stats for that one target, or nothing when it is unknown. Zero
	 * or less sends one BackupStatsMessage for each backup client.
	 */
	public void receiveMessage(GetBackupStatsMessage message) {
		logEntering(message);

		if (message.getTargetId() > 0) {
			BackupClient target = getBackupController().getBackupClient(message.getTargetId());
			if (target == null) {
				log.trace("Unable to get backup stats, unknown targetId=" + message.getTargetId() + ". ");
				return;
			}

			sendBackupStats(message, target);
		} else {
			List targets = getBackupController().getBackupClients();
			Iterator iter = targets.iterator();
			while (iter.hasNext()) {
				BackupClient target = (BackupClient) iter.next();
				sendBackupStats(message, target);
			}
		}
	}

	/**
	 * Pushes stats for every backup entity with a null request, without waiting for a UI to ask.
	 */
	public void sendAllBackupStats() {
		List<BackupEntity> entities = app.getBackup().getBackupEntities();
		for (BackupEntity entity : entities) {
			sendBackupStats(null, entity);
		}
	}

	public void sendBackupStats(IMessage message, BackupEntity entity) {
		final BackupStats stats = entity.getStats();
		sendMessage(message, new BackupStatsMessage(stats));
	}

	/**
	 * The same choice between one id and all, applied to backup servers: each source's stats go
	 * out as a separate SourceBackupStatsMessage.
	 */
	public void receiveMessage(GetSourceBackupStatsMessage message) {
		logEntering(message);

		final long sourceId = message.getSourceId();
		if (sourceId > 0) {
			final BackupServer source = getBackupController().getBackupServer(sourceId);
			if (source == null) {
				log.trace("Unable to get backup stats, unknown sourceId=" + sourceId + ". ");
				return;
			}

			final BackupStats stats = source.getStats();
			sendResponse(message, new SourceBackupStatsMessage(stats));
		} else {
			final List sources = getBackupController().getBackupServers();
			Iterator iter = sources.iterator();
			while (iter.hasNext()) {
				BackupServer source = (BackupServer) iter.next();
				final BackupStats stats = source.getStats();
				sendResponse(message, new SourceBackupStatsMessage(stats));
			}
		}
	}

	public void receiveMessage(GetBackupStatsSummaryMessage message) {
		logEntering(message);

		sendResponse(message, new BackupStatsSummaryMessage(getBackupController().getBackupStatsSummary()));
	}

	/**
	 * Runs the login checks in order: registration key default, upgrade state, required fields,
	 * consumer registration fields, then blocked computer or user. Next it tries a local password
	 * match when already authorized and not LDAP. Only then does it update the authority address
	 * and call Authorizer.authorize. A response is sent here only for an early error, a local
	 * success or an authorize error; a started authorization answers later.
	 */
	public void receiveMessage(LoginRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		LoginResponseMessage response = new LoginResponseMessage();
		try {
			// A registration without a key takes the key from the configured authority location.
			if (msg.isRegister() && !hasValue(msg.getRegistrationKey())) {
				final String regKey = app.getConfig().servicePeer.authority.getValue().getRegistrationKey();
				msg.setRegistrationKey(regKey);
				log.trace("LoginRequest: Set registration key from config if not given by user.");
			}

			// During an upgrade the login is refused with UPGRADING before any credential is
			// checked.
			boolean upgrading = app.isUpgrading();
			if (upgrading) {
				response.addError(CPErrors.Global.UPGRADING);

				log.trace("LoginRequest: Upgrading");
				sendResponse(msg, response);
				return;
			}

			// Missing fields throw, and the outer catch turns that into a SYSTEM error response.
			String username = msg.getUsername();
			if (!hasValue(username) || !hasValue(msg.getPassword())) {
				throw new RuntimeException("Missing username or password, CPD should have done validation. " + msg);
			}
			// Consumer registrations also need a valid email as username and both first and last
			// name.
			if (msg.isRegister() && app.getConfig().orgType.isConsumer()) {
				if (hasValue(username) && !EmailRule.isValidEmail(username)) {
					throw new RuntimeException("Invalid email, CPD should have done validation. " + msg);
				}
				if (!hasValue(msg.getFirstName()) || !hasValue(msg.getLastName())) {
					throw new RuntimeException("Missing first or last name, CPD should have done validation. " + msg);
				}
			}

			// The blocked checks apply only to an already authenticated model. Both return the
			// generic FAILED error.
			if (app.getModel().isAuthenticated()) {
				if (app.getMyComputer().isBlocked()) {
					log.trace("LoginRequest: computer blocked");
					response.addError(CPErrors.Login.FAILED);
					sendResponse(msg, response);
					return;
				}
				if (app.getMyUser().isBlocked()) {
					log.trace("LoginRequest: user blocked");
					response.addError(CPErrors.Login.FAILED);
					sendResponse(msg, response);
					return;
				}
			}

			/**
			 * If we already Authorized with the CPC, try to login with local information.
			 * LDAP will require a trip to the server.
			 */
			if (app.getModel().isAuthorized() && hasValue(app.getModel().getPassword())) {
				// A local match answers with a success response at once, without contacting the
				// server. LDAP accounts always go to the server.
				log.trace("LoginRequest: Trying to login without CPC; we are authorized and have password in model.");
				AuthorizeRules rules = app.getModel().getAuthRules();
				// Missing auth rules are treated as non-LDAP.
				boolean ldap = rules != null ? rules.isLdap() : false;
				if (!ldap && app.getModel().isPasswordMatch(msg.getPassword())) {
					log.trace("LoginRequest: SUCCESS - not LDAP and local password match.");
					sendResponse(msg, response);
					return;
				}
				log.trace("LoginRequest: Attempt to login via CPC; ldap=" + ldap);
			}

			// Must run before authorize, so the request goes to the address the user typed when
			// not yet authorized.
			updateAuthorityAddressFromLogin(msg.getServerAddress());

			// A null error means the request was sent. The login response then comes from
			// elsewhere, not from this method.
			CPErrors.Error error = Authorizer.authorize(msg);
			if (error != null) {
				// Check again whether we are upgrading, the failed attempt may have been caused by it.
				upgrading = app.isUpgrading();
				// A failure during an upgrade is reported as UPGRADING rather than the
				// authorizer's error.
				if (upgrading) {
					log.trace("LoginRequest: Upgrading");
					response.addError(CPErrors.Global.UPGRADING);
				} else {
					response.addError(error);
				}
				sendResponse(msg, response);
			}
		} catch (Throwable e) {
			// Any unexpected failure, including the validation exceptions above, becomes a SYSTEM
			// error response.
			log.warn("Failed to login via CPD, " + e.getMessage(), e);
			response.addError(CPErrors.Global.SYSTEM);
			sendResponse(msg, response);
		} finally {
			// Only failed responses are logged here; a login that succeeds locally sends its
			// response without this log line.
			if (!response.isSuccess()) {
				logUserActionResponse(response);
			}
		}
	}

	/**
	 * Switches the configured server address to the one given at login. It does nothing for an
	 * empty address, an already authorized service or an address equal to the current one.
	 * Otherwise it disconnects the current server connection, waiting 500 ms if one was closed. It
	 * then stores primary and secondary addresses, saves config and model, updates the server
	 * computer record and notifies social observers so the UI redraws.
	 */
	private void updateAuthorityAddressFromLogin(String serverAddress) {
		if (!hasValue(serverAddress)) {
			return;
		}
		if (app.getModel().isAuthorized()) {
			// already authorized, don't change address
			return;
		}

		log.trace("serverAddress=" + serverAddress);
		// Resolves ports first, so the comparison below uses the full primary address.
		final ServerAddresses addresses = getServerAddresses(serverAddress);

		log.trace("addresses=" + addresses);

		if (equalsAuthorityAddress(addresses.primaryAddress)) {
			log.trace("Address match. address=" + addresses.primaryAddress);
			return;
		}
		// The disconnect comes before the address change so a later connection uses the new
		// address.
		boolean disconnected = app.getPeer().disconnectAndRemoveCPC();
		if (disconnected) {
			// wait for disconnect to be complete before changing address and retrying
			ThreadUtils.delay(500L, "CPC address changed, waiting for disconnect.");
		}

		final Computer cpc = app.getCPC();
		log.info("Updating authority address; current=" + cpc.getFullAddress() + ", new=" + addresses.primaryAddress);
		// Config, server computer record and model are all updated, so the new address is used
		// consistently wherever it is read.
		final AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
		auth.setAddress(addresses.primaryAddress);
		if (addresses.secondaryAddress != null) {
			log.info("Adding secondary authority address: " + addresses.secondaryAddress);
		}
		auth.setSecondaryAddress(addresses.secondaryAddress);
		log.info("Storing new authority=" + auth);
		app.getConfig().servicePeer.authority.setValue(auth);
		app.saveConfig();
		cpc.setAddress(auth.getFullAddress());
		cpc.setPublicAddress(auth.getSecondaryAddress());
		app.getModel().save();

		// notify observers to update the CPD UI
		app.getModel().getSocial().notifyObservers();
	}

	/**
	 * Resolves a typed server address into primary and secondary addresses. An address that
	 * already has a port is used alone. Otherwise the primary uses the public port and the
	 * secondary the alternate port. If the public port is unreachable and the alternate is
	 * reachable, they swap. Example: "host" gives "host:<public>" then "host:<alternate>",
	 * reversed when only the alternate answers. When neither answers, the public port stays
	 * primary.
	 */
	private ServerAddresses getServerAddresses(String serverAddress) {
		final ServerAddresses addresses = new ServerAddresses();
		String before = serverAddress;
		serverAddress = Location.ensurePort(serverAddress, CPConstant.ServerPorts.PUBLIC_SERVER_PORT);
		// ensurePort returns an equal string when a port was present, which is how this branch
		// detects a user-supplied port.
		if (LangUtils.equals(serverAddress, before)) {
			// address had port
			addresses.primaryAddress = serverAddress;
		} else {
			Location firstLocation = new Location(serverAddress);
			Location secondLocation = new Location(before, CPConstant.ServerPorts.ALTERNATE_PUBLIC_SERVER_PORT);
			addresses.primaryAddress = serverAddress;
			addresses.secondaryAddress = secondLocation.getFullAddress();

			ConnectivityTester.ConnectivityTestResult result = ConnectivityTester.isReachable(firstLocation.getAddress(),
					firstLocation.getPort(), TEST_TIMEOUT, TEST_RETRY);
			if (!result.isReachable()) {
				result = ConnectivityTester.isReachable(secondLocation.getAddress(), secondLocation.getPort(),
						TEST_TIMEOUT, TEST_RETRY);
				if (result.isReachable()) {
					addresses.primaryAddress = secondLocation.getFullAddress();
					addresses.secondaryAddress = serverAddress;
				}
			}
		}
		return addresses;
	}

	/**
	 * Compares full addresses case-insensitively. A server with no address yet counts as
	 * different, so the caller goes on to set one.
	 */
	private boolean equalsAuthorityAddress(String address) {
		Computer authority = app.getCPC();
		if (authority.getAddress() == null) {
			// not supposed to happen
			return false;
		}
		if (authority.getFullAddress().equalsIgnoreCase(address)) {
			return true;
		}
		return false;
	}

	public void receiveMessage(GetConfigRequestMessage msg) {
		sendConfigResponse(msg);
	}

	/**
	 * Sends the configuration as XML plus the ad feed URL, sender email and Twitter consumer
	 * credentials from the model. A conversion failure still sends the response, with a SYSTEM
	 * error. A null request with no open session sends nothing.
	 */
	public void sendConfigResponse(IMessage requestMessage) {
		if (requestMessage == null && !isSession()) {
			// no one is there, just get anything that might be pending later
			return;
		}

		// Built before the try, so a partly filled response still goes out if a later getter
		// throws.
		GetConfigResponseMessage response = new GetConfigResponseMessage();
		try {
			String xml = app.getConfig().toXmlString();
			response.setConfigXml(xml);
			String v = app.getModel().getAdFeedUrl();
			response.setAdFeedUrl(v);
			v = app.getModel().getSenderEmail();
			response.setSenderEmail(v);
			final String key = app.getModel().getTwitterConsumerKey();
			final String secret = app.getModel().getTwitterConsumerSecret();
			response.setTwitterConsumer(key, secret);
		} catch (Exception e) {
			DebugException de = new DebugException("Unable to convert ServiceConfig to XML.", e);
			log.warn("" + de.getMessage(), de);
			response.addError(CPErrors.Global.SYSTEM);
		}
		sendMessage(requestMessage, response);
	}

	/**
	 * Validates the UI's configuration before applying it. The XML is parsed into a fresh
	 * ServiceConfig so the live one is untouched during the checks. A changed backup listen
	 * address is test-bound. Tweets for newly enabled opt-ins require the server to accept the
	 * request. Only with no errors is the live config replaced, the auto-login hash stored or
	 * cleared, and everything saved. The current config XML is returned in every case so the UI
	 * can resync.
	 */
	public void receiveMessage(UpdateConfigRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		final ServiceConfig config = this.app.getConfig();
		// The old location and opt-in flags are read first; the comparisons below need the values
		// from before the update.
		final ILocation oldBackupLocation = config.getLocation();
		final boolean oldTwitterStatusOptIn = config.serviceBackup.twitterStatusUpdateOptIn.getValue();
		final boolean oldFollowersOptIn = config.serviceBackup.twitterFollowersOptIn.getValue();
		final UpdateConfigResponseMessage response = new UpdateConfigResponseMessage();
		try {
			String xml = msg.getConfigXml();

			boolean sendStatusUpdateTweet = false;
			boolean sendFollowersTweet = false;

			ServiceConfig newConfig = new ServiceConfig();
			newConfig.fromXml(xml);

			ILocation newBackupLocation = newConfig.getLocation();

			// The bind test runs only when backup listening is on and the full address changed. A
			// temporary UIServer is started and stopped at once, and an IOException becomes
			// LOCATION_BIND_FAILED.
			if (newConfig.servicePeer.listenForBackup.getValue()
					&& !oldBackupLocation.getFullAddress().equals(newBackupLocation.getFullAddress())) {
				try {
					// test it
					@SuppressWarnings("resource")
					MessageProvider mp = new MessageProvider();
					@SuppressWarnings("resource")
					UIServer server = new UIServer(mp, null, newBackupLocation);
					try {
						// start it
						server.start();
					} finally {
						// and stop it right away, with its message provider, even when start fails
						server.stop();
					}
				} catch (IOException e) {
					log.warn("Unable to change backup listen port " + newBackupLocation + ", " + e.getMessage());
					response.addError(CPErrors.PreferencesPanel.LOCATION_BIND_FAILED);
				}
			}

			// Determine if we will need to send any Tweets
			sendStatusUpdateTweet = newConfig.serviceBackup.twitterStatusUpdateOptIn.getValue()
					&& !oldTwitterStatusOptIn;
			// A tweet goes out only when an opt-in changes from off to on. Example: old false and
			// new true sends it; true and true does not.
			sendFollowersTweet = newConfig.serviceBackup.twitterFollowersOptIn.getValue() && !oldFollowersOptIn;
			if (sendStatusUpdateTweet || sendFollowersTweet) {
				// Send a request to the CPC to do tweets if opting in
				// Each Tweet is optional, but required if opting in

				final String statusTweet = sendStatusUpdateTweet ? msg.getStatusTweet() : null;
				final String followerTweet = sendFollowersTweet ? msg.getFollowerTweet() : null;
				final CPCTwitterRequestMessage request = new CPCTwitterRequestMessage(statusTweet, followerTweet);
				// If the server request cannot be sent, CPC_UNAVAILABLE with the server address is
				// added, which blocks the whole update.
				final boolean sent = app.getPeer().sendCPCRequest(request);
				if (!sent) {
					log.warn("Unable to update config, CPC must be online so we can send tweet.");
					response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
				}
			}

			if (response.isSuccess()) {
				// The same XML is applied to the live object only after every check passed.
				config.fromXml(xml);

				// hack to reset the calculated backup set drive, should probably have a better way of doing this
				final List<BackupSetConfig> sets = config.serviceBackup.backup.backupSets.values();
				// After loading, each backup set's path set is given the current OS.
				for (BackupSetConfig set : sets) {
					set.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());
				}

				// Store password for auto-login
				if (config.serviceUI.autoLogin.getValue()) {
					// Get and store the current password for next login
					String modelPasswordHash = app.getModel().getPassword();
					config.serviceUI.autoLoginPasswordHash.setValue(modelPasswordHash);

				} else { // Remove this value if it exists
					config.serviceUI.autoLoginPasswordHash.setValue(null);
				}

				// XXX: send a msg to the UI so that the new config is updated (or refactor the UI to save a local config and use it instead)
				app.saveConfigNow();

				// XXX: Should this be done when the user assigns the BackupSet during the Connect To action? Or can we leave it here?
				if (app.getConfig().serviceBackup.backup.backupSets.isReadyForBackup()) {
					// When the backup sets are ready, the reassign-identity alert is removed; the
					// model is saved and observers are told only if an alert was actually removed.
					boolean changedAlerts = app.getModel().getAlerts().remove(ReassignIdentityAlert.GUID);
					if (changedAlerts) {
						app.getModel().save();
						app.getModel().getAlerts().notifyObservers();
					}
				}

				HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");
			}

		} catch (Exception e) {
			DebugException de = new DebugException("Unable to update config ", e);
			log.warn("" + de.getMessage(), de);
			response.addError(CPErrors.Global.SYSTEM);
		}

		// Runs after both success and failure, so the response always carries the configuration as
		// it now stands.
		try {
			String newXml = config.toXmlString();
			response.setConfigXml(newXml);
		} catch (Exception e) {
			log.warn(e.toString(), e);
		}

		sendResponse(msg, response);
		logUserActionResponse(response);
	}

	/**
	 * Reports free space for the requested path. Any failure is logged and reported as 0 bytes
	 * rather than as an error.
	 */
	public void receiveMessage(GetFreeSpaceMessage message) {
		logUserActionRequest(message);

		final Path path = message.getPath();
		long freeSpace = 0;
		try {
			freeSpace = DiskSpace.getFreeSpace(new File(path.getSafePath()));
		} catch (Exception e) {
			log.warn("Exception getting free space for path=" + path + ", " + e, e);
		}
		final GetFreeSpaceResponseMessage response = new GetFreeSpaceResponseMessage(path, freeSpace);
		sendResponse(message, response);
	}

	/**
	 * Trace-level entry log shared by most handlers.
	 */
	private static void logEntering(IMessage message) {
		log.trace("UIController", "receiveMessage", new Object[] { message });
	}

	/**
	 * No response is sent when the controller has no restore stats for the target and source pair.
	 */
	public void receiveMessage(GetRestoreStatsMessage msg) {
		logEntering(msg);

		final RestoreStats stats = app.getBackupController().getRestoreStats(msg.getTargetId(), msg.getSourceId());
		if (stats != null) {
			sendResponse(msg, new RestoreStatsMessage(stats));
		}
	}

	/**
	 * Answers with a fixed list of six tokens.
	 */
	public void receiveMessage(TestRepeatMessage message) {
		final List<String> tokens = new ArrayList<String>();
		tokens.add("one");
		tokens.add("two");
		tokens.add("three");
		tokens.add("four");
		tokens.add("five");
		tokens.add("six");
		final TestRepeatMessage rmsg = new TestRepeatMessage(tokens);
		sendResponse(message, rmsg);
	}

	// -- Authorization / Authentication -------------------------------------------------

	public void sendComputerLicense(boolean updateConfigPassword) {
		// Sent only when a session is open. The license broadcast is followed by an app-state push
		// to the tray.
		if (isSession()) {
			log.trace("UIController", "sendComputerLicense");

			final UpdateLicenseMessage response = buildLicenseMessage(updateConfigPassword);
			sendBroadcast(response);

			sendAppStateToTray();
		}
	}

	/**
	 * Builds the license message for both sendComputerLicense and the status query. The license
	 * and blocked flags count only once authorized. The password hash is left out when an LDAP
	 * login is deferred. The custom data key is included only for the CustomKey security type. A
	 * reauthorize error is set only when present.
	 */
	private UpdateLicenseMessage buildLicenseMessage(boolean updateConfigPassword) {
		// This logic is also used by receiveMessage(StatusQueryMessage)

		final boolean blocked = app.getModel().isAuthorized()
				&& (app.getMyComputer().isBlocked() || app.getMyUser().isBlocked());
		final ILicense lic = app.getModel().isAuthorized() ? app.getModel().getLicense() : null;

		final boolean authenticated = app.getModel().isAuthenticated();
		final UpdateLicenseMessage licMsg = new UpdateLicenseMessage();
		licMsg.setAuthenticated(authenticated);
		licMsg.setLicense(lic);
		licMsg.setUsername(app.getComputerUniqueId().getUsername()); // current username
		if (!app.getModel().isLdapAndLoginDeferred()) {
			licMsg.setPassword(app.getModel().getPassword()); // current password hash
		}
		licMsg.setUpdateConfigPassword(updateConfigPassword); // forces the UI to update config with new password (for if the user has not disabled autoLogin)
		licMsg.setAuthorizeRules(app.getModel().getAuthRules());
		licMsg.setBlocked(blocked);
		final ComputerUniqueId guid = app.getComputerUniqueId();
		// Other key types send a null key, so the key material leaves the service only for custom
		// keys.
		final DataKey customDataKey = guid.getSecurityKeyType().equals(SecurityKeyType.CustomKey) ? guid.getDataKey()
				: null;
		licMsg.setSecurityKey(guid.getSecurityKeyType(), guid.isDataKey(), customDataKey);
		final Enum reauthorizeError = app.getModel().getAppState().getReauthorizeError();
		if (reauthorizeError != null) {
			licMsg.setReauthorizeError(reauthorizeError);
		}
		return licMsg;
	}

	/**
	 * Passes the change to the peer with the session id, so a later server reply can be routed
	 * back. The UI hears from this handler only when the peer rejects the change at once.
	 */
	public void receiveMessage(ChangePasswordMessage msg) {
		log.trace("UIController", "receiveMessage");
		logUserActionRequest(msg);

		ChangePasswordResultMessage response = new ChangePasswordResultMessage();

		CPErrors.Error error = app.getPeer().changePassword(msg.getCurrentPasswordHash(), msg.getNewPassword(),
				msg.getSession().getSessionId());

		if (error != null) {
			// it failed...otherwise we expect the CPC will respond.
			response.addError(error);
			sendResponse(msg, response);
			logUserActionResponse(response);
		}
	}

	/**
	 * Reacts to observed model changes by type, taking the first matching branch. Alerts broadcast
	 * the list and a desktop count of 1 or 0. Social changes resend users and computers. Restore
	 * queue changes resend the job list. Other service model changes refresh the tray.
	 */
	public void modelChanged(Model model) {
		log.trace("UIController", "modelChanged");
		if (model instanceof AlertModel) {
			if (isSession()) {
				AlertModel alerts = app.getModel().getAlerts();
				sendBroadcast(new AlertListMessage(alerts.list(), alerts.isNewAlert()));
				sendBroadcast(new AlertCountMessage(alerts.isNewDesktopAlert() ? 1 : 0));
				sendAppStateToTray();
			}
		} else if (model instanceof SocialNetworkModel) {
			sendSocial(null);
		} else if (model instanceof RestoreJobQueue) {
			sendRestoreJobs(null);
		} else if (model instanceof ServiceModel) {
			// Model has changed, update the tray -- inefficient but good enough for now.
			sendAppStateToTray();
		}
	}

	/**
	 * After removing the alert, clearing the new flag and saving, notifyObservers makes
	 * modelChanged broadcast the updated list to every session.
	 */
	public void receiveMessage(AlertRemoveMessage msg) {
		log.trace("UIController", "receiveMessage");
		logUserActionRequest(msg);
		app.getModel().getAlerts().remove(msg.getId());
		app.getModel().getAlerts().clearNewAlert();
		app.getModel().save();
		app.getModel().getAlerts().notifyObservers();
	}

	/**
	 * Replies with the alert list and a desktop count. The count is 1 only when no "CPD" session
	 * is connected and a new desktop alert exists.
	 */
	public void receiveMessage(AlertRequestMessage msg) {
		AlertModel alerts = app.getModel().getAlerts();
		sendResponse(msg, new AlertListMessage(alerts.list(), alerts.isNewAlert()));
		boolean showDesktopAlert = !isConnected("CPD") && alerts.isNewDesktopAlert();
		sendResponse(msg, new AlertCountMessage(showDesktopAlert ? 1 : 0));
	}

	/**
	 * Runs the command text through the service and always replies from the finally block,
	 * carrying either the results or a SYSTEM error.
	 */
	public void receiveMessage(CommandMessage msg) {
		logUserActionRequest(msg);

		CommandResponseMessage response = new CommandResponseMessage();
		try {
			String commandFlat = msg.getCommand();
			List<CommandResult> results = app.runCommand(commandFlat);
			response.setResults(results);
		} catch (Throwable e) {
			log.warn("Exception while running commands, " + e.getMessage(), e);
			response.addError(CPErrors.Global.SYSTEM);
		} finally {
			sendResponse(msg, response);
		}
	}

	/**
	 * Tray version of the command handler, with the same always-reply behavior and a tray response
	 * type.
	 */
	public void receiveMessage(CommandTrayRequestMessage msg) {
		logUserActionRequest(msg);

		CommandTrayResponseMessage response = new CommandTrayResponseMessage();
		try {
			String commandFlat = msg.getValue();
			List<CommandResult> results = app.runCommand(commandFlat);
			response.setResults(results);
		} catch (Throwable e) {
			log.warn("Exception while running commands, " + e.getMessage(), e);
			response.addError(CPErrors.Global.SYSTEM);
		} finally {
			sendResponse(msg, response);
		}
	}

	/**
	 * Stops the whole service without replying.
	 */
	public void receiveMessage(StopServiceMessage msg) {
		CPService.stop();
	}

	/**
	 * Marks the session as ended normally. When a "CPD" client exits while a "CPT" session is
	 * connected, the tray gets a still-running popup, but only the first time. Recording
	 * STILL_RUNNING in helpNovice and saving the config stops it from showing again.
	 */
	public void receiveMessage(ExitingMessage msg) {
		log.info("UIClient exited normally.");
		msg.getSession().put(UISession.Property.DISCONNECT_NORMALLY, Boolean.TRUE);

		String ac = (String) msg.getSession().get(UISession.Property.APP_CODE);
		// The app code was stored in the session by the status query; a session that never sent
		// one is treated as not "CPD".
		boolean cpdExited = hasValue(ac) && ac.equals("CPD");

		if (cpdExited) {
			final boolean cptConnected = isConnected("CPT");
			final boolean firstTime = !app.getConfig().helpNovice.is(HelpNovice.STILL_RUNNING);
			if (cptConnected && firstTime) {
				// Send up a "we're still running" message & birth-balloon
				sendBroadcast(new TrayPopupMessage(TrayPopupMessage.Popup.STILL_RUNNING));

				// set that the user has seen this.
				app.getConfig().helpNovice.add(HelpNovice.STILL_RUNNING);
				app.saveConfig();
			}
		}
	}

	/**
	 * Stores an optional computer config, saves it and pushes the new config to the UIs. With a
	 * destination computer, the save goes to the server on a UIRequestToCPCThread that sends the
	 * response; without one, the request is answered directly. Any failure returns a SYSTEM error.
	 */
	public void receiveMessage(SaveDestinationMessage msg) {
		logUserActionRequest(msg);
		SaveDestinationResponseMessage response = new SaveDestinationResponseMessage();

		try {
			ComputerConfig config = msg.getConfig();
			if (config != null) {
				app.getConfig().socialNetwork.computerConfigs.add(config);
				app.saveConfigNow();
				sendConfigResponse(null); // send to any -CPD UI
			}

			Computer destination = msg.getDestination();
			if (destination != null) {
				CPCSaveComputerMessage cpcRequest = new CPCSaveComputerMessage(destination);
				new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
			} else {
				msg.reply(response);
			}
		} catch (Throwable e) {
			log.warn(e.getMessage(), e);
			response.addError(CPErrors.Global.SYSTEM);
			sendResponse(msg, response);
			logUserActionResponse(response);
		}

	}

	/**
	 * Saves a friend's settings. A changed manifest path must be a readable, writable directory
	 * that passes a write test; otherwise INVALID_MANIFEST_PATH is returned and nothing is saved.
	 * After a local save, the user record is sent to the server on a UIRequestToCPCThread, which
	 * owns the response. That server save runs even when the message carried no config.
	 */
	public void receiveMessage(SaveFriendMessage msg) {
		logUserActionRequest(msg);
		SaveFriendResponseMessage response = new SaveFriendResponseMessage();
		try {
			UserConfig userConfig = msg.getConfig();
			if (userConfig != null) {
				// Get the current UserConfig and see if the ManifestPath has changed
				String newManifestPath = msg.getConfig().manifestPath.getValue();
				UserConfig currentUserConfig = app.getConfig().socialNetwork.userConfigs.get(msg.getUserId());
				String currentManifestPath = currentUserConfig.manifestPath.getValue();

				// Validation runs only when the path differs from the stored one, so an unchanged
				// path is not re-tested.
				if (!newManifestPath.equals(currentManifestPath)) {
					// See if the manifest folder exists
					File file = new File(newManifestPath);
					if (!FileUtility.isDirectory(file) || !file.exists() || !file.canRead() || !file.canWrite()) {
						// See if they want to save, bad manifest folder
						response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
						sendResponse(msg, response);
						logUserActionResponse(response);
						return;
					}

					// Test manifest folder for being writeable, this will throw an exception for a variety of reasons
					try {
						WriteAccessTest test = new WriteAccessTest(newManifestPath);
						test.performTest();
					} catch (Throwable e) {
						response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
						sendResponse(msg, response);
						logUserActionResponse(response);
						return;
					}
				}

				app.getConfig().socialNetwork.userConfigs.add(userConfig);
				app.saveConfigNow();

				sendConfigResponse(null); // send to any -CPD UI
			}

			CPCSaveFriendMessage cpcRequest = new CPCSaveFriendMessage(msg.getUser());
			new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
		} catch (Throwable e) {
			log.warn(e.getMessage(), e);
			response.addError(CPErrors.Global.SYSTEM);
			sendResponse(msg, response);
			logUserActionResponse(response);
		}
	}

	/**
	 * Removes a friend through the server. If no server connection can be made, the UI gets
	 * CPC_UNAVAILABLE with the server address. Otherwise the request carries the session id as the
	 * reply route, and no response is sent here.
	 */
	public void receiveMessage(RemoveFriendMessage msg) {
		logUserActionRequest(msg);

		RemotePeer cpc = app.getPeer().connectCPC(false);
		if (cpc == null) {
			SaveFriendResponseMessage response = new SaveFriendResponseMessage();
			response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
			sendResponse(msg, response);
			logUserActionResponse(response);
			return;
		}

		CPCRemoveFriendMessage cpcMsg = new CPCRemoveFriendMessage(msg.getUserId());
		app.getPeer().sendRequest(cpc, cpcMsg, Long.valueOf(msg.getSession().getSessionId()));
	}

	/**
	 * The same connect-or-fail pattern as removing a friend, forwarding the user, license key and
	 * transfer flag.
	 */
	public void receiveMessage(AccountMessage msg) {
		logUserActionRequest(msg);

		RemotePeer cpc = app.getPeer().connectCPC(false);
		if (cpc == null) {
			AccountResponseMessage response = new AccountResponseMessage();
			response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
			sendResponse(msg, response);
			logUserActionResponse(response);
			return;
		}

		CPCAccountMessage cpcMsg = new CPCAccountMessage(msg.getUser(), msg.getLicenseKey(), msg.isTransferAllowed());
		app.getPeer().sendRequest(cpc, cpcMsg, Long.valueOf(msg.getSession().getSessionId()));
	}

	/**
	 * The UI is told about the upgrade only after the upgrade dependencies were copied. A null
	 * version is sent as an empty string, and the 250 ms sleep gives the broadcast time to leave.
	 * If copying fails, only a warning is logged.
	 */
	public void sendUpgradingMessage(Long latestVersion) {
		log.trace("UIController", "sendUpgradingMessage", latestVersion);
		// prep the upgrade module for use...basically copy stuff to a temp dir.
		if (UpgradeSupport.copyDependencies()) {
			String latestVersionString = (latestVersion == null) ? "" : latestVersion.toString();
			sendBroadcast(new UpgradingMessage(latestVersionString));
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// ignore
			} // wait for UpgradingMessage to go out 
		} else {
			log.warn("Failed to copy upgrade dependencies!");
		}
	}

	/**
	 * Echoes the request's text back.
	 */
	public void receiveMessage(PingRequestMessage msg) {
		sendResponse(msg, new PingResponseMessage(msg.getMessage()));
	}

	/**
	 * Sends the restore job list as a reply when a request is given and as a broadcast otherwise.
	 * modelChanged passes null, and with no open session it returns before building anything. A
	 * failed reply is ignored.
	 */
	public void sendRestoreJobs(RestoreJobsRequestMessage msg) {
		if (!isSession() && msg == null) {
			// no one is there, just get anything that might be pending later
			return;
		}

		RestoreJobsResponseMessage response = new RestoreJobsResponseMessage();
		response.setJobs(app.getModel().getRestoreQueue().list());

		if (msg != null) {
			try {
				msg.reply(response);
			} catch (MessageException e) {
				// ignore
			}
		} else {
			sendBroadcast(response);
		}
	}

	public void receiveMessage(RestoreJobsRequestMessage msg) {
		sendRestoreJobs(msg);
	}

	/**
	 * Without a job id, every SourceManifestCopyJob in the copy queue that matches both the target
	 * and source guid gets its own response; no match means no reply. With an id, only that job is
	 * sent, and an unknown id sends nothing.
	 */
	public void receiveMessage(CopyJobRequestMessage msg) {
		if (msg.getJobId() == null) {
			final List<CopyJob> jobs = app.getModel().getCopyQueue().list();
			for (CopyJob j : jobs) {
				if (j == null || !(j instanceof SourceManifestCopyJob)) {
					continue;
				}
				final SourceManifestCopyJob sjob = (SourceManifestCopyJob) j;
				if (sjob.getTargetGuid() == msg.getTargetGuid() && sjob.getSourceGuid() == msg.getSourceGuid()) {
					CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
					jobMsg.setJob(j);
					sendResponse(msg, jobMsg);
				}
			}
		} else {
			CopyJob job = app.getModel().getCopyQueue().getJob(msg.getJobId());
			if (job != null) {
				CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
				jobMsg.setJob(job);
				sendMessage(msg, jobMsg);
			}
		}
	}

	/**
	 * Cancels a copy job by id. When the queue returns the cancelled job, the model is saved and
	 * the job goes to every listening UI. When it returns null, nothing is sent.
	 */
	public void receiveMessage(CopyJobCancelRequestMessage msg) {
		logUserActionRequest(msg);
		final CopyJob job = app.getModel().getCopyQueue().cancel(msg.getValue());
		if (job != null) {
			app.getModel().save();
			CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
			jobMsg.setJob(job);
			app.getUI().sendMessage(null, jobMsg); // send response to any listening UIs
			logUserActionResponse(jobMsg);
		}
	}

	/**
	 * Starts a connection to the computer, then replies with the social data.
	 */
	public void receiveMessage(ComputerConnectRequestMessage msg) {
		app.getPeer().connect(msg.getGuid());
		sendSocial(msg);
	}

	/**
	 * Builds a flat list for a remote folder browser. In parent-paths mode it adds each root
	 * volume with its children, then walks from the current path up through each parent, adding
	 * each readable directory and its children. Example: "/Users/a/docs" adds docs, then
	 * "/Users/a", "/Users" and "/", ending when getParent returns null. Otherwise only the current
	 * folder's children are listed. contains() keeps each path once.
	 */
	public void receiveMessage(LoadRemotePathRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		final String currentPath = msg.getPath();
		final List<RemotePath> paths = new ArrayList<RemotePath>();
		if (msg.isParentPaths()) {
			// drives
			final List<Volume> rootFiles = RootPaths.getRootFiles();
			final boolean isMac = SystemProperties.isOs(Os.Macintosh);
			for (Volume rootFile : rootFiles) {
				RemotePath path = isMac ? new MacRootRemotePath(rootFile.getName(), rootFile.getRootDir())
						: new RemotePath(rootFile.getRootDir().getAbsolutePath(), true);
				// construction paths should take care of this, but just to be sure
				path.setExists(true);
				if (!paths.contains(path)) {
					paths.add(path);
					addChildren(new File(path.getComparePath()), msg.getFilter(), paths);
				}
			}
			// parent paths
			String parent = currentPath;
			// File.getParent returns null at the top of the tree, which ends the walk.
			while (hasValue(parent)) {
				File file = new File(parent);
				if (file.exists() && file.canRead()) {
					assert (file != null);
					assert (file.isDirectory());
					// The "/Volumes/" folder itself is skipped; its entries already appear as root
					// volumes.
					if (!"/Volumes/".equals(Path.getComparePath(file.getAbsolutePath(), true))) {
						RemotePath path = new RemotePath(file.getAbsolutePath(), true);
						path.setExists(true);
						if (!paths.contains(path)) {
							paths.add(path);
						}
						addChildren(file, msg.getFilter(), paths);
					}
				}
				parent = file.getParent();
			}
		} else {
			File file = new File(currentPath);
			addChildren(file, msg.getFilter(), paths);
		}
		final LoadRemotePathResponseMessage response = new LoadRemotePathResponseMessage(paths);
		sendResponse(msg, response);
		logUserActionResponse(response);
	}

	/**
	 * Appends the readable children that pass the filter, skipping "/Volumes/" and any path
	 * already in the list. A missing or unreadable folder, or a null listing, adds nothing.
	 */
	private void addChildren(File file, FileFilter filter, List<RemotePath> paths) {
		if (file.exists() && file.canRead()) {
			File[] children = file.listFiles(filter);
			if (children != null) {
				for (File child : children) {
					RemotePath childPath = new RemotePath(child);
					if (child.exists() && child.canRead() && !"/Volumes/".equals(childPath.getComparePath())) {
						childPath.setExists(true);
						if (!paths.contains(childPath)) {
							paths.add(childPath);
						}
					}
				}
			}
		}
	}

	/**
	 * Changes the data security key type. A type with a lower ordinal than the current one is
	 * refused. PrivatePassword needs a password of at least 8 characters. A real type change needs
	 * the server and is sent with the session id for the reply. Keeping CustomKey applies the new
	 * key locally, replies and reauthorizes. Keeping any other type does nothing and sends no
	 * reply.
	 */
	public void receiveMessage(SecurityKeyTypeRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		final ComputerUniqueId guid = app.getComputerUniqueId();
		final boolean customKey = msg.getType().equals(SecurityKeyType.CustomKey);
		final boolean typeChange = !guid.getSecurityKeyType().equals(msg.getType());

		// Downgrade means a lower enum ordinal. Example: a current ordinal of 2 and a requested
		// ordinal of 1 is refused with a SYSTEM error.
		final int currentOrdinal = guid.getSecurityKeyType().ordinal();
		final int newOrdinal = msg.getType().ordinal();
		if (newOrdinal < currentOrdinal) {
			// sent UPDATE_SECURITY_KEY_TYPE_RESPONSE with an error code (FAILED?)
			log.warn("We do not allow downgrade of data security key type.");
			final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
			response.addError(CPErrors.Global.SYSTEM, app.getCPC().getFullAddress());
			sendResponse(msg, response);
			logUserActionResponse(response);
			return;
		}

		if (msg.getType().equals(SecurityKeyType.PrivatePassword)) {
			boolean error = false;
			if (!hasValue(msg.getDataPassword())) {
				error = true;
				// sent UPDATE_SECURITY_KEY_TYPE_RESPONSE with an error code (INVALID_DATA_PASSWORD?)
				log.warn("If changing to private password, then an archive password is required.");
			} else if (msg.getDataPassword().length() < 8) {
				// Shorter passwords get the same generic SYSTEM error as a missing one.
				error = true;
				// sent UPDATE_SECURITY_KEY_TYPE_RESPONSE with an error code (INVALID_DATA_PASSWORD?)
				log.warn("If changing to private password, then the archive password must be 8 characters long.");
			}
			if (error) {
				// sent UPDATE_SECURITY_KEY_TYPE_RESPONSE with an error code (INVALID_DATA_PASSWORD?)
				// default to a generic error until we get new codes.
				final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
				response.addError(CPErrors.Global.SYSTEM, app.getCPC().getFullAddress());
				sendResponse(msg, response);
				logUserActionResponse(response);
				return;
			}
		}

		if (typeChange) {
			// A type change cannot proceed without the server. CPC_UNAVAILABLE is sent, and the
			// local type stays as it was.
			final RemotePeer cpc = app.getPeer().connectCPC(false);
			if (cpc == null) {
				final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
				response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
				sendResponse(msg, response);
				logUserActionResponse(response);
				return;
			}

			app.getPeer().sendSecurityKeyType(msg.getType(), msg.getDataPassword(), msg.getPrivateKey(),
					msg.getSession().getSessionId());
		} else if (customKey) {
			final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
			// The key is set under the current type, the response is sent, and only then does
			// reauthorize run.
			app.getBackupController().setSecurityKey(guid.getSecurityKeyType(), msg.getPrivateKey(), null);
			app.getUI().sendMessage(msg, response);

			Authorizer.reauthorize(); // creates/saves identity, imports private key, etc.
		}
	}

	/**
	 * Unlocks the data key with what the user typed. For PrivatePassword the password decrypts the
	 * backup key, and a failure gives INCORRECT_LOGIN_PASSWORD. For CustomKey the text must be a
	 * valid DataKey and is then installed. Every return goes through the finally block, so the UI
	 * always gets a response, empty when the service already has a key or uses another type.
	 */
	public void receiveMessage(UseDataPasswordRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		final UseDataPasswordResponseMessage response = new UseDataPasswordResponseMessage();
		try {
			final ComputerUniqueId guid = app.getComputerUniqueId();
			// With a data key already present, the method returns; the finally block still sends
			// an empty success response.
			if (guid.isDataKey()) {
				// We must assume the UI is wrong (out of date copy).  Not good.
				// XXX: Notify UI?  Password might be changing someplace else.
				assert (false) : "We shouldn't be receiving this message if we already have a backup key.";
				return;
			}

			// XXX: issue the password attempts only once (here), not again if running the BU archive.
			if (guid.getSecurityKeyType().equals(SecurityKeyType.PrivatePassword)) {
				// The result of decryptBackupKey alone decides the reply; nothing else is changed
				// here.
				final boolean success = getBackupController().decryptBackupKey(msg.getDataPassword());
				if (!success) {
					response.addError(CPErrors.Login.INCORRECT_LOGIN_PASSWORD);
				}
				return;
			} else if (!guid.getSecurityKeyType().equals(SecurityKeyType.CustomKey)) {
				// XXX: Should this trigger us to worry about getting data out of the cloud?
				// XXX: Should we send a reply to error and UI transaction reply handling?
				return;
			}

			// Determine if this is a valid key.
			// If it is invalid, we should return an error and have the user try again.

			if (isValidCustomKey(msg.getDataPassword())) {
				// Put the custom key in the guid and try to restore from it.
				DataKey privateKey = new DataKey(msg.getDataPassword());
				// Installed as CustomKey regardless of the key type currently stored.
				getBackupController().setSecurityKey(SecurityKeyType.CustomKey, privateKey, null);
			} else {
				response.addError(CPErrors.PreferencesPanel.SECURITY_INVALID_CUSTOM_KEY);
			}
		} catch (Throwable e) {
			log.warn(e.toString(), e);
			response.addError(CPErrors.Global.SYSTEM);
		} finally {
			sendResponse(msg, response);
			logUserActionResponse(response);
		}

	}

	/**
	 * Delegates to DataKey.isValid on the raw text.
	 */
	private static boolean isValidCustomKey(String key) {
		return DataKey.isValid(key);
	}

	/**
	 * Requests a web login key from the server on a UIRequestToCPCThread set with
	 * setCpcConnectEvenIfDeauthorized(false). The thread sends the response.
	 */
	public void receiveMessage(WebLoginKeyRequestMessage msg) {
		logEntering(msg);

		CPCWebLoginKeyRequestMessage cpcRequest = new CPCWebLoginKeyRequestMessage();
		WebLoginKeyResponseMessage response = new WebLoginKeyResponseMessage();
		new UIRequestToCPCThread(app, cpcRequest, msg, response).setCpcConnectEvenIfDeauthorized(false).start();
	}

	/**
	 * Tray version of the web login key request; only the response type differs.
	 */
	public void receiveMessage(WebLoginKeyTrayRequestMessage msg) {
		logEntering(msg);

		CPCWebLoginKeyRequestMessage cpcRequest = new CPCWebLoginKeyRequestMessage();
		WebLoginKeyTrayResponseMessage response = new WebLoginKeyTrayResponseMessage();
		new UIRequestToCPCThread(app, cpcRequest, msg, response).setCpcConnectEvenIfDeauthorized(false).start();
	}

	/**
	 * These handlers only wrap the UI request in the matching server message and hand both to a
	 * UIRequestToCPCThread, which sends the response.
	 */
	public void receiveMessage(AddFriendDestinationRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		CPCAddFriendDestinationRequestMessage cpcRequest = new CPCAddFriendDestinationRequestMessage(
				msg.getFriendOfferCode());
		AddFriendDestinationResponseMessage response = new AddFriendDestinationResponseMessage();
		new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
	}

	public void receiveMessage(AddFriendRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		CPCAddFriendRequestMessage cpcRequest = new CPCAddFriendRequestMessage(msg.getFriendOfferCode());
		AddFriendResponseMessage response = new AddFriendResponseMessage();
		new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
	}

	public void receiveMessage(ResetBackupCodeRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		CPCResetBackupCodeRequestMessage cpcRequest = new CPCResetBackupCodeRequestMessage();
		ResetBackupCodeResponseMessage response = new ResetBackupCodeResponseMessage();
		new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
	}

	/**
	 * Creates a backup folder archive as a new child computer with a freshly generated id. The
	 * folder must be a readable, writable directory that passes a write test and is not used by
	 * another drive. If it already holds this computer's archive, the archive properties are
	 * returned so the UI can switch to attach. Otherwise the child's manifest path is configured,
	 * the config must be sent within 10000 ms, and the child is saved on the server.
	 */
	public void receiveMessage(CreateFolderArchiveRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		// create a fake id for the drive
		long guid = UniqueId.generateId();

		CreateFolderArchiveResponseMessage response = new CreateFolderArchiveResponseMessage();
		try {
			if (!hasValue(msg.getPath())) {
				log.warn("Attempt to create a child computer without a path. Ignoring request.");
				response.addError(CPErrors.Global.SYSTEM);
				sendResponse(msg, response);
				logUserActionResponse(response);
				return;
			}
			
			final boolean isMac = SystemProperties.isOs(Os.Macintosh);
			// On Mac the path "/" becomes a MacRootRemotePath named after the volume mounted
			// there; if several volumes match, the last one wins.
			final boolean isRoot = "/".equals(msg.getPath());
			Path path = new Path(msg.getPath(), true);
			if (isMac && isRoot) {
				// We need to find and use the locally named root partition
				final List<Volume> roots = FileManager.getInstance().getVolumes();
				for (Volume v : roots) {
					if (v.getRootDir().getAbsolutePath().equals("/")) {
						String rootName = v.getName();
						path = new MacRootRemotePath(rootName, new File("/"));
					}
				}
			}
			final File file = new File(path.getSafePath());
			if (!FileUtility.isDirectory(file) || !file.exists() || !file.canRead() || !file.canWrite()) {
				// not a directory to use as a drive
				response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
				sendResponse(msg, response);
				logUserActionResponse(response);
				return;
			}

			// test the directory for write access
			try {
				WriteAccessTest test = new WriteAccessTest(path.getSafePath());
				test.performTest();
			} catch (Throwable e) {
				response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
				sendResponse(msg, response);
				logUserActionResponse(response);
				return;
			}

			// don't allow drive to drive backup copy
			if (getBackupController().isDrivePathUsed(path.getComparePath())) {
				// A location already used by another drive is refused with
				// DRIVE_PATH_ALREADY_USED.
				log.warn("Unable to create drive, another drive already using location. dst="
						+ path.getComparePath());
				response.addError(CPErrors.Global.DRIVE_PATH_ALREADY_USED);
				sendResponse(msg, response);
				logUserActionResponse(response);
				return;
			}

			// check for an existing backup archive
			try {
				// check for the client's archive
				final String archivePath = path.getSafePath() + "/" + app.getMyGuid() + "/";
				// Looks in the folder named after this computer's guid, for example path + "/" +
				// guid + "/".
				final Properties archiveProperties = getBackupController().findArchive(archivePath);
				if (hasElements(archiveProperties)) {
					log.info("  " + "Unable to create new folder archive, archive already exists. Switch to attach. "
							+ "archive=" + archiveProperties);
					// Archive properties in a response without errors are the signal to attach
					// instead of create; no child computer is made.
					response.setArchiveProperties(archiveProperties);
					sendResponse(msg, response);
					logUserActionResponse(response);
					return;
				}
			} catch (InvalidArchiveException e) {
				log.warn(e.getMessage());
				response.addError(CPErrors.Import.INVALID_ARCHIVE);
				sendResponse(msg, response);
				logUserActionResponse(response);
				return;
			} catch (Throwable e) {
				log.warn(e.toString(), e);
				response.addError(CPErrors.Global.SYSTEM);
				sendResponse(msg, response);
				logUserActionResponse(response);
				return;
			}

			// update the backup set
			ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
			// The manifest path is stored against the generated id before the server hears of it.
			cc.manifestPath.setValue(path.getComparePath());
			cc.manifestPathDefault.setValue(false);
			// A false result is turned into an exception, which the outer catch reports as SYSTEM.
			boolean sent = app.saveConfig(10000L);
			if (!sent) {
				// failed to send the saved config to the server.
				throw new Exception("Unable to update config, failed to send config to server.");
			}

			// send the request to the CPC
			CPCSaveChildComputerMessage cpcRequest = new CPCSaveChildComputerMessage(guid, path.getName(), false);
			// The response is sent by this thread once the server answers.
			new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
		} catch (Throwable e) {
			log.warn(e.toString(), e);
			response.addError(CPErrors.Global.SYSTEM);
			sendResponse(msg, response);
			logUserActionResponse(response);
			return;
		}
	}

	/**
	 * Moves a manifest to a new folder. If the destination already holds an archive for the source
	 * guid, either it is the same archive in its current place (the job is stopped) or its
	 * properties are returned so the UI can attach. Otherwise the move is set up and queued. If
	 * the source is missing, only the new location is saved. The finally block always sends the
	 * response.
	 */
	public void receiveMessage(MoveJobRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		SourceManifestCopyJob job = msg.getJob();

		CopyJobResponseMessage response = new CopyJobResponseMessage();
		try {
			// check destination for existing manifest
			final String findArchiveFolder = msg.getNewArchiveLocation() + "/" + job.getSourceGuid();
			// The destination is checked at the new location plus "/" plus the source guid.
			final Properties archiveProperties = getBackupController().findArchive(findArchiveFolder);
			if (hasElements(archiveProperties)) {

				// There is a manifest present, see if it is the same one we're trying to move.
				BackupServerProperties archiveServerProps = new BackupServerProperties(archiveProperties);

				boolean sameLocation = false;
				// Counts as the same archive only when the guid matches and a live source's
				// manifest path equals the found location.
				if (archiveServerProps.getGuid() == job.getSourceGuid()) {
					final BackupServer source = getBackupController().getBackupServer(job.getSourceGuid(),
							job.getTargetGuid());
					if (source != null) {
						String newLocation = archiveServerProps.getLocation();
						String sourcePath = source.getManifestMgr().getManifestPath();
						sameLocation = FileUtility.equals(newLocation, sourcePath);
					}
				}

				// XXX: if sameLocation, we raced another operation moving the manifest with us...
				// XXX: we could v.1 cancel job b/c the previous move accomplished what we intended
				if (sameLocation) {
					log.debug("  " + "Unable to move archive, archive already exists. Same location, ignore. "
							+ "archive=" + archiveProperties);
					// The job is stopped and the method returns; the finally block still sends the
					// response, which carries neither job nor properties.
					job.stop(true);
					return;
				}

				log.debug("  " + "Unable to move archive, archive already exists. Switch to attach. " + "archive="
						+ archiveProperties);
				// The properties tell the UI an archive is already there; the job is neither set
				// up nor queued.
				response.setArchiveProperties(archiveProperties);

				// XXX: do something else?  We need a way for the Move Dialog to instruct the app to attach the same location, and delete the alert
				return;
			}

			// set up the manifest for the move
			getBackupController().setupMoveManifest(job, msg.getNewArchiveLocation());
			// add the move operation to the copy queue
			response.setJob(job);
			// Only a job with no error that is not done is handed to the file copier.
			if (!(job.isError() || job.isDone())) {
				log.info("Moving manifest, " + job);
				app.getFileCopier().add(job);
			} else if (job.getFirstError().equals(CopyJob.Error.FILE_NOT_FOUND)) {
				// A FILE_NOT_FOUND source sends no job but flags the source as missing.
				response.setJob(null);
				response.setSourceMissing(true);

				// source did not exist, keep default manifestPath but save the new location
				final boolean self = job.getSourceGuid() == app.getMyGuid();
				// The config entry chosen is the other party: the target when the source is this
				// computer, otherwise the source.
				final long guid = self ? job.getTargetGuid() : job.getSourceGuid();
				final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
				cc.manifestPath.setValue(msg.getNewArchiveLocation());
				cc.manifestPathDefault.setValue(false);
				app.saveConfig();

				// may have to update the UI if it is running still
				app.getUI().sendConfigResponse(null);
			}
		} catch (InvalidArchiveException e) {
			log.warn(e.getMessage());
			response.addError(CPErrors.Import.INVALID_ARCHIVE);
		} catch (Throwable e) {
			log.warn(e.getMessage(), e);
			// Unexpected failures are recorded on the job and stop it, not on the response; the
			// response is still sent by the finally block.
			job.setError(CopyJob.Error.SYSTEM);
			job.stop(true);
		} finally {
			sendResponse(msg, response);
			logUserActionResponse(response);
		}
	}

	/**
	 * Looks for this computer's archive under the given path. It replies with the archive
	 * properties, ARCHIVE_NOT_FOUND, INVALID_ARCHIVE or SYSTEM, always from the finally block.
	 */
	public void receiveMessage(FindArchiveRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		// check for an existing backup archive
		FindArchiveResponseMessage response = new FindArchiveResponseMessage();
		try {
			// check for the client's archive
			String archivePath = msg.getPath() + "/" + app.getMyGuid() + "/";
			Properties archiveProperties = app.getBackupController().findArchive(archivePath);
			if (hasElements(archiveProperties)) {
				response.setArchive(archiveProperties);
			} else {
				response.addError(CPErrors.Import.ARCHIVE_NOT_FOUND);
			}
		} catch (InvalidArchiveException e) {
			log.warn(e.getMessage());
			response.addError(CPErrors.Import.INVALID_ARCHIVE);
		} catch (Throwable e) {
			log.warn(e.toString(), e);
			response.addError(CPErrors.Global.SYSTEM);
		} finally {
			sendResponse(msg, response);
			logUserActionResponse(response);
		}
	}

	/**
	 * Attaches an existing archive folder. The archive's guid classifies it as self, own (another
	 * computer of this user) or friend, and each kind must be allowed by the account. The folder
	 * must be usable and, for self, not used by another drive. An archive already in use is
	 * re-pointed to the new parent folder. Otherwise the config is saved and a child computer or
	 * network is set up on the server.
	 */
	public void receiveMessage(AttachArchiveRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		AttachArchiveResponseMessage response = new AttachArchiveResponseMessage();

		try {
			// Errors are raised as exceptions so that a single catch block sends the failure
			// response.
			Properties details = msg.getArchiveProperties();
			if (details == null) {
				throw new RuntimeException("Must specify archive properties.");
			}
			BackupServerProperties archive = new BackupServerProperties(details);

			if (archive.isEmpty()) {
				throw new RuntimeException("Must provide archive properties.");
			}

			final boolean self = (archive.getGuid() == app.getMyGuid());
			// The archive folder is the attach location, and its parent is the drive path.
			// Example: "/mnt/ext/123" has the parent "/mnt/ext".
			final String attachLocation = Path.getSafePath(archive.getLocation());
			final Path attachParentLocation = new Path(new File(attachLocation).getParentFile());
			final Computer sourceComputer = app.getComputer(archive.getGuid());
			// own needs a known computer that reports isOwn. An unknown computer that is not self
			// is treated as a friend.
			final boolean own = !self && sourceComputer != null && sourceComputer.isOwn();
			final boolean friend = (!self && !own);

			// Test the account allowances.
			if (self && !app.getMyUser().isAllowLocalFolders()) {
				// Each policy check adds its specific error before throwing, so the catch block
				// keeps it instead of adding SYSTEM.
				log.warn("Unable to attach, back up to local folders is not allowed.");
				response.addError(CPErrors.Import.FOLDER_DENIED);
				throw new RuntimeException();
			}

			if (own && !app.getMyUser().isAutoOfferSelf()) {
				log.warn("Unable to attach, back up to your other computers is not allowed.");
				response.addError(CPErrors.Import.ACCOUNT_DENIED);
				throw new RuntimeException();
			}

			if (friend && !app.getConfig().orgType.isConsumer()) {
				log.warn("Unable to attach, back up to friends is not allowed.");
				response.addError(CPErrors.Import.FRIEND_DENIED);
				throw new RuntimeException();
			}

			// make sure the folder is a directory we can read & write to.
			File file = new File(attachLocation);
			if (!FileUtility.isDirectory(file) || !file.exists() || !file.canRead() || !file.canWrite()) {
				log.warn(String.format(
						"Unable to attach, invalid location; directory=%b, exists=%b, canRead=%b, canWrite=%b, location=%s",
						FileUtility.isDirectory(file), file.exists(), file.canRead(), file.canWrite(), attachLocation));
				// not a directory to use as a drive
				response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
				throw new RuntimeException();
			}

			// test the directory for write access
			try {
				WriteAccessTest test = new WriteAccessTest(attachLocation);
				test.performTest();
			} catch (Throwable e) {
				log.warn("Unable to attach, failed to write to location: " + attachLocation);
				response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
				throw new RuntimeException();
			}

			// don't allow drive to drive backup copy
			if (self && getBackupController().isDrivePathUsed(attachParentLocation.getSafePath())) {
				// The drive check applies to self archives only and uses the parent folder.
				log.warn("Unable to attach, drive already using location. dst=" + attachParentLocation);
				response.addError(CPErrors.Global.DRIVE_PATH_ALREADY_USED);
				throw new RuntimeException();
			}

			// attach to an existing server or offer out a new one
			BackupServer src = null;
			// Not self: look up the server by the archive's guid. Self with a child guid: look up
			// that child. Self without one: leave src null, which leads to the new-network branch.
			if (!self) {
				// friend, own id, orphan guid
				src = getBackupController().getBackupServer(archive.getGuid());
			} else if (msg.getChildGuid() != null) {
				// existing child computer
				src = getBackupController().getBackupServer(app.getMyGuid(), msg.getChildGuid());
			}

			// Only an existing server that is in use for backup is re-attached in place.
			if (src != null && src.isUsingForBackup()) {
				// ATTACH: attach to an existing server

				// Be smart if they attach to the same location that it already is using!
				final String manifestPath = Path.getSafePath(src.getManifestMgr().getManifestPath());
				// Attaching to the folder already in use replies with an empty success and changes
				// nothing.
				if (LangUtils.equals(manifestPath, attachLocation)) {
					log.warn("User attempted to attach an archive into same location. " + manifestPath);
					sendResponse(msg, response);
					return;
				}

				BackupServerProperties originalArchive = null;
				// The original archive's properties and disk usage are reported when readable. An
				// IOException only means no original archive was there.
				try {
					// This may throw an exception if the original archive is not available
					originalArchive = src.getManifestMgr().getServerProperties();
					// Set the size
					final long size = FileUtility.calcDiskUsage(new File(manifestPath));
					originalArchive.setSize(size);
					response.setOriginalArchive(originalArchive);
				} catch (IOException e) {
					// ignore - it must not have been there to get the old.
					log.info("Attach, no original archive existed at " + manifestPath);
				}

				// The controller is given the parent folder, not the archive folder itself.
				getBackupController().attach(src, attachParentLocation.getSafePath()); // new manifest files

				sendResponse(msg, response);
				logUserActionResponse(response);
			} else {
				// Forming a new network with an existing archive.
				// ATTACH: create an empty manifest folder (wait for child computer network establishment)

				Long childGuid = msg.getChildGuid();
				// A self archive without a child guid gets a new generated id, which becomes the
				// new drive.
				if (self && childGuid == null) {
					childGuid = UniqueId.generateId(); // create a fake id for the drive
				}

				// save the config first
				final long guid = self ? childGuid : archive.getGuid();
				// The config entry is the child id for self and the archive's guid otherwise. It
				// must reach the server within 10000 ms before the network request goes out.
				ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
				cc.manifestPath.setValue(attachParentLocation.getSafePath());
				cc.manifestPathDefault.setValue(false);
				boolean sent = app.saveConfig(10000L);
				if (!sent) {
					log.warn("Unable to update config, failed to send config to server.");
					response.addError(CPErrors.Global.SYSTEM);
					throw new RuntimeException();
				}

				// then establish the network
				CPCRequestMessage cpcRequest;
				// XXX: We need to know if this is a new child if we are going to replace the archive key.
				if (self && msg.getChildGuid() == null) {
					// new child computer
					String name = attachParentLocation.getName();
					// The final true argument differs from CreateFolderArchive, which passes false
					// when creating a new child.
					cpcRequest = new CPCSaveChildComputerMessage(childGuid, name, true);
					log.info(String.format("ATTACH, create new drive - %d at %s", childGuid, attachParentLocation));
				} else {
					// friend, existing child, own id, orphan guid
					final long srcGuid = archive.getGuid();
					// The destination is the child for self archives and this computer otherwise.
					final long dstGuid = self ? msg.getChildGuid() : app.getMyGuid();
					cpcRequest = new CPCEstablishNetworkRequestMessage(srcGuid, dstGuid, true);
					log.info(String.format("ATTACH, establish network with CPC. %d to %d at %s", srcGuid, dstGuid,
							attachParentLocation));
				}
				new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
			}
		} catch (Throwable e) {
			// A response that already has an error keeps it; only failures with no recorded error
			// become SYSTEM.
			if (response.isSuccess()) {
				log.warn(e.toString(), e);
				response.addError(CPErrors.Global.SYSTEM);
			}
			sendResponse(msg, response);
			logUserActionResponse(response);
		}
	}

	/**
	 * Deletes the archive at the location named in the properties. No response is sent.
	 */
	public void receiveMessage(DeleteArchiveRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		BackupServerProperties archiveProperties = new BackupServerProperties(msg.getArchiveProperties());
		final String loc = archiveProperties.getLocation();
		getBackupController().deleteOldBackupArchive(loc);
	}

	/**
	 * Collects one SecurityKeyInfo for each requested source guid. A failure part-way still sends
	 * the infos gathered so far, along with a SYSTEM error.
	 */
	public void receiveMessage(RestorePrivateKeyRequest msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		RestorePrivateKeyResponse response = new RestorePrivateKeyResponse();
		try {
			final BackupController bc = getBackupController();
			final List<Long> sourceGuids = msg.getSourceGuids();
			for (long guid : sourceGuids) {
				final SecurityKeyInfo info = bc.getSecurityKeyInfo(guid);
				response.addSecurityKeyInfo(info);
			}
		} catch (Throwable e) {
			log.warn(e.toString(), e);
			response.addError(CPErrors.Global.SYSTEM);
		} finally {
			sendResponse(msg, response);
			logUserActionResponse(response);
		}
	}

	/**
	 * Hands the notification, delivery method and parameters to the peer; no response is sent
	 * here.
	 */
	public void receiveMessage(SendNotificationRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		app.getPeer().sendNotificationRequest(msg.getNotification(), msg.getDeliveryMethod(), msg.getParams());
	}

	/**
	 * Forwards the Twitter account details to the server on a UIRequestToCPCThread, which sends
	 * the response.
	 */
	public void receiveMessage(SetupTwitterRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		CPCSetupTwitterRequestMessage cpcRequest = new CPCSetupTwitterRequestMessage(msg.getUserId(),
				msg.getScreenName(), msg.getAccessToken(), msg.getAccessTokenSecret());
		SetupTwitterResponseMessage response = new SetupTwitterResponseMessage();
		new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
	}

	/**
	 * Only logs the request; nothing is changed or answered.
	 */
	public void receiveMessage(SimpleRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);
	}

	/**
	 * Changes the archive password. The new password must be at least 8 characters, the key type
	 * must be PrivatePassword, and a secured key must exist. The current password must unlock it,
	 * with failures counted by the login monitor. The identity's data key is then secured with the
	 * new password and sent to the server. Failures are thrown as exceptions and answered from the
	 * catch block.
	 */
	public void receiveMessage(ChangeDataPasswordRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		final ComputerUniqueId id = app.getComputerUniqueId();
		final SimpleResponseMessage response = new SimpleResponseMessage(
				SimpleRequestMessage.MessageId.CHANGE_DATA_PASSWORD);
		try {
			// Checks:
			// length (8 chars) - included here so we don't do overall changed strength that's sent up, which would update the server as well incorrectly
			if (msg.getNewPassword().length() < 8) {
				// Length is checked first, before the current password is tried, so a too-short
				// password neither reaches the server nor counts as a failed attempt.
				response.addError(CPErrors.Login.INVALID_PASSWORD);
				throw new Exception();
			}

			// currentPassword (required), unlock pvt & pub key to check
			if (!id.getSecurityKeyType().equals(SecurityKeyType.PrivatePassword)) {
				throw new Exception("Unable to change data password, invalid security model. type="
						+ id.getSecurityKeyType());
			}
			final SecureDataKey pub = id.getSecureDataKey();
			if (pub == null) {
				throw new Exception("Unable to change data password, no public key exists.");
			}
			// A locked-out key is refused before the current password is even tried.
			if (loginMonitor.isDisabled(LOGIN_MONITOR_CHANGE_ARCHIVE_PASSWORD)) {
				response.addError(CPErrors.Login.TOO_MANY_ATTEMPTS);
				throw new Exception();
			}
			// A null key means the current password did not unlock the secured key.
			final DataKey pvt = pub.getDataKey(msg.getCurrentPassword());
			if (pvt == null) {
				// A failure records an attempt unless the key is already disabled. A success
				// clears the count, so only consecutive failures lead to lockout.
				if (loginMonitor.isDisabled(LOGIN_MONITOR_CHANGE_ARCHIVE_PASSWORD)) {
					response.addError(CPErrors.Login.TOO_MANY_ATTEMPTS);
				} else {
					loginMonitor.loginFailed(LOGIN_MONITOR_CHANGE_ARCHIVE_PASSWORD);
					response.addError(CPErrors.Login.INCORRECT_LOGIN_PASSWORD);
				}
				// invalid key, don't allow change
				throw new Exception();
			} else {
				// successful password check.  appropriately clear fail counts.
				loginMonitor.loginSucceeded(LOGIN_MONITOR_CHANGE_ARCHIVE_PASSWORD);
			}

			// secure the data key with the new password
			final SecureDataKey newPub = SecureDataKey.create(id.getDataKey(), msg.getNewPassword());

			// Make sure CPC is connected here
			final RemotePeer cpc = app.getPeer().connectCPC(false);
			// The server must be connected before the new secured key can be sent, or
			// CPC_UNAVAILABLE is returned.
			if (cpc == null) {
				response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
				throw new Exception();
			}

			// send the message to the CPC
			final CPCSecurityKeyTypeRequestMessage cpcMsg = new CPCSecurityKeyTypeRequestMessage(newPub);
			// The thread sends the response once the server answers; nothing is sent here on this
			// path.
			new UIRequestToCPCThread(app, cpcMsg, msg, response).start();
		} catch (Throwable e) {
			// Errors already added above keep their codes; bare exceptions with no recorded error
			// become SYSTEM.
			if (response.isSuccess()) {
				// catch all errors that didn't make it to the response message
				log.warn(e.toString(), e);
				response.addError(CPErrors.Global.SYSTEM);
			}
			sendResponse(msg, response);
			logUserActionResponse(response);
		}
	}

	/**
	 * Passes the UI's last-activity time to the backup controller; no response is sent.
	 */
	public void receiveMessage(UserActivityMessage msg) {
		logEntering(msg);
		app.getBackupController().setUserActivity(msg.getLastActivity());
	}

	/**
	 * Forwards a usage request to the server on a UIRequestToCPCThread, which replies.
	 */
	public void receiveMessage(UserComputerUsagesRequestMessage msg) {
		logEntering(msg);
		logUserActionRequest(msg);

		CPCUserComputerUsagesRequestMessage cpcRequest = new CPCUserComputerUsagesRequestMessage();
		UserComputerUsagesResponseMessage response = new UserComputerUsagesResponseMessage();
		new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
	}

	/**
	 * Both of these status requests build their reply from the whole service state and answer at
	 * once.
	 */
	public void receiveMessage(AppStateRequestMessage msg) {
		logEntering(msg);

		AppStateMessage response = AppStateMessage.buildMessage(app);
		sendResponse(msg, response);
	}

	public void receiveMessage(StatsRequestMessage msg) {
		logEntering(msg);

		StatsMessage response = StatsMessage.buildMessage(app);
		sendResponse(msg, response);
	}

	/**
	 * Lists the wireless SSIDs from the native helper. An empty list adds NO_WIRELESS_NETWORKS,
	 * and any failure adds SYSTEM. The finally block always sends the response.
	 */
	public void receiveMessage(WirelessNetworksRequestMessage msg) {
		logEntering(msg);

		WirelessNetworksResponseMessage response = new WirelessNetworksResponseMessage();
		try {
			final String[] networks = app.getNativeHelper().networkSSIDs();
			for (String network : networks) {
				response.add(network);
			}
			if (networks.length < 1) {
				response.addError(CPErrors.PreferencesPanel.NO_WIRELESS_NETWORKS);
			}
		} catch (Throwable e) {
			log.warn("Unable to get wireless networks", e);
			response.addError(CPErrors.Global.SYSTEM);
		} finally {
			sendResponse(msg, response);
		}
	}

	/**
	 * Adds every network interface the JDK reports. A SocketException adds SYSTEM, and the
	 * response is sent from the finally block either way.
	 */
	public void receiveMessage(NetworkInterfacesRequestMessage msg) {
		logEntering(msg);

		NetworkInterfacesResponseMessage response = new NetworkInterfacesResponseMessage();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				response.add(networkInterface);
			}
		} catch (SocketException e) {
			log.warn("Unable to get network interfaces, ", e);
			response.addError(CPErrors.Global.SYSTEM);
		} finally {
			sendResponse(msg, response);
		}
	}

	/**
	 * Result holder for getServerAddresses. secondaryAddress stays null when the typed address
	 * already included a port.
	 */
	private static class ServerAddresses {
		String primaryAddress;
		String secondaryAddress;

		/**
		 * Overrides parent to provide a nice string representation for diagnostics
		 * 
		 * @return a String representation of this object
		 */
		@Override
		public String toString() {
			return "ServerAddresses [primaryAddress=" + primaryAddress + ", secondaryAddress=" + secondaryAddress + "]";
		}
	}
}
