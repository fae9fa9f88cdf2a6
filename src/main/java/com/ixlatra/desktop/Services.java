/*
 * Connects the desktop UI to the local backup service through one ServiceClient and relays traffic
 * both ways. Outgoing calls forward their arguments to the client, often wrapped in a request
 * message along with a requestor, context or receiver object. Incoming messages arrive through
 * typed receiveMessage overloads. Most of these are dropped until setAcceptSecureMessages(true) is
 * called; after that they are published through the inherited sendEvent, either as-is or wrapped
 * in a desktop event. The connect, connected and disconnected methods turn client callbacks into
 * ConnectedEvent, ConnectFailedEvent or DisconnectedEvent, and stop silences them once shutdown
 * begins.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.Computer;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.ads.Ad;
import com.ixlatra.desktop.events.AlertMessageEvent;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.desktop.events.service.BackupStatsSummaryEvent;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.events.service.RegisterResultEvent;
import com.ixlatra.desktop.events.service.RestoreStatsEvent;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddFriendRequestMessage;
import com.ixlatra.service.ui.message.AddFriendResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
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
import com.ixlatra.service.ui.message.DeleteArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesRequestMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.Publisher;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

import java.io.FileFilter;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Level;

/**
 * Serves as the UI's outgoing facade and as the IClientReceiver handed to its own ServiceClient.
 * The client therefore calls back into this object for connection changes and incoming messages.
 * Listeners registered through Publisher see each message or event only after the checks in these
 * handlers.
 */
public class Services extends Publisher implements IClientReceiver {

    private static final Logger log = LoggerFactory.getLogger(Services.class.getName());

    /**
     * host and port are used only to build the client's Location in the constructor.
     */
    private final String host;
    private final int port;

    /**
     * The single client for all traffic. It is built in the constructor with this object as its
     * callback target and is never replaced.
     */
    private final ServiceClient uiClient;

    /**
     * Set only after uiClient.connect returns without throwing, and cleared by connected() or
     * disconnected(). disconnected() reads it to tell a failed attempt from a dropped link.
     */
    private boolean connecting;
    /**
     * True from a connected() callback until the next disconnected() or connect(). While it is
     * true, a repeated connected() only logs a warning.
     */
    private boolean connected;
    /**
     * Set once by stop() and never cleared, so every later disconnected() call returns without
     * publishing anything.
     */
    private boolean stopping;
    /**
     * Defaults to false, so every gated receiveMessage overload drops its message until
     * setAcceptSecureMessages(true). The status, register, license, ping, shutdown and upgrade
     * handlers skip this check.
     */
    private boolean acceptSecureMessages;

    /**
     * Holds the most recently constructed instance; each new Services replaces the previous one
     * here.
     */
    private static Services self;

    public static Services getInstance() {
        // The assertion fires only when the JVM runs with assertions enabled. Otherwise, calling
        // this before any instance exists returns null.
        assert self != null : "Unable to get Services, instance not created yet.";
        return self;
    }

    public Services(String host, int port) {
        this.host = host;
        this.port = port;
        // The client gets this object as its receiver, so connection callbacks and messages flow
        // back into the methods of this class.
        uiClient = new ServiceClient("CPD", this, new Location(this.host, this.port));

        // Assigned after uiClient is built, so any instance returned by getInstance already has
        // its client.
        self = this;
    }

    public void stop() {
        // Raised before the client stops, so a disconnected() callback caused by the shutdown sees
        // it set and publishes neither DisconnectedEvent nor ConnectFailedEvent.
        stopping = true;
        uiClient.stop();
    }

    public synchronized void connect() throws IOException {
        // Both flags are cleared so each attempt starts from a neutral state. If uiClient.connect
        // throws IOException, connecting stays false and the exception reaches the caller.
        connected = false;
        connecting = false;
        uiClient.connect(IServiceMessage.class);
        // Set only after the call returns. connect() and connected() are both synchronized, so a
        // connected() callback on another thread waits until this assignment is done and then
        // clears the flag again.
        connecting = true;
    }

    public synchronized void connected() {
        // Guards against duplicate callbacks: only the first connected() after a connect() or a
        // disconnect publishes a ConnectedEvent.
        if (!connected) {
            log.trace("Heard Connected Message");
            connected = true;
            connecting = false;

            // Log categories are registered with the client before the ConnectedEvent is
            // published, so they are already in place when listeners react. Ad's category is
            // registered at INFO.
            uiClient.addLogCategory("");
            uiClient.addLogCategory(Ad.class.getName(), Level.INFO);

            // Every ConnectedEvent built here passes true as its second argument.
            sendEvent(new ConnectedEvent(this, true));
        } else {
            log.warn("Services already connected!");
        }
    }

    public synchronized void disconnected() {
        if (stopping) {
            // ui is exiting, nothing to do
            return;
        }

        // A drop while still connecting means the attempt failed, so ConnectFailedEvent is sent. A
        // drop after connected() sends DisconnectedEvent. With neither flag set, for example on a
        // second disconnected() in a row, nothing is published.
        if (connecting) {
            connected = false;
            connecting = false;

            sendEvent(new ConnectFailedEvent(this));
        } else if (connected) {
            log.info("DISCONNECTED!");
            connected = false;
            connecting = false;
            sendEvent(new DisconnectedEvent(this));
        }
    }

    /**
     * The getters are synchronized with the connection callbacks, so callers read the flags as
     * those methods last wrote them.
     */
    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /*
     * Received Messages
     */

    public void receiveMessage(Message message) {
        // A message handled by this general overload is logged as a warning and is not published.
        log.warn("ClientMessageReceiver: unhandled message=" + message);
    }

    public void receiveMessage(StatusResponseMessage msg) {
        // Not gated by acceptSecureMessages, so status replies reach listeners even while secured
        // messages are being dropped.
        sendEvent(msg);
    }

    @Deprecated
    public void receiveMessage(RegisterResultMessage message) {
        // Not gated. Only the result code is kept: it is wrapped in a RegisterResultEvent, and the
        // message itself is not published.
        sendEvent(new RegisterResultEvent(this, message.getResultCode()));
    }

    public void receiveMessage(ChangePasswordResultMessage message) {
        // Each gated handler follows this pattern. When acceptSecureMessages is false it logs at
        // trace, building the string only if trace is enabled, and returns without publishing.
        // Otherwise it publishes the message or an event built from it.
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(final ComputerConnectedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(final ComputerDisconnectedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(final BackupStartedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(final BackupStoppedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(final BackupCompletedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(final ScanStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(final RestoreStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        // Listeners receive a RestoreStatsEvent holding only the stats object, not the message
        // itself.
        sendEvent(new RestoreStatsEvent(this, message.getRestoreStats()));
    }

    public void receiveMessage(final BackupStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        // The target and source ids are read from the stats object and passed next to the whole
        // stats, so listeners can filter by either id without unpacking it.
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(),
                        message.getBackupStats()));
    }

    public void receiveMessage(SourceBackupStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }

        // Builds the same BackupStatsEvent as the BackupStatsMessage handler, so listeners cannot
        // tell from the event which of the two message types produced it.
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(),
                        message.getBackupStats()));
    }

    public void receiveMessage(BackupStatsSummaryMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        // Only the summary stats are forwarded, inside a BackupStatsSummaryEvent.
        sendEvent(new BackupStatsSummaryEvent(this, message.getStats()));
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(GetRootPathsResponseMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(GetFreeSpaceResponseMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(ComputersMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(TargetComputerUsagesMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(AlertListMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        // The alert list is unwrapped from the message and published inside an AlertMessageEvent.
        sendEvent(new AlertMessageEvent(this, message.getAlerts()));
    }

    public void receiveMessage(ComputerUnauthorizedMessage message) {
        // Consuming this message on the desktop for now.
    }

    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(GetHistoryLogResponseMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(RestoreStartedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(RestoreStoppedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(ScanStartedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(ScanStoppedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(UpdateLicenseMessage message) {
        // Not gated, so license updates are published even while acceptSecureMessages is false.
        sendEvent(message);
    }

    /*
     * Sent Messages
     */

    public void getHistoryLogFile() {
        uiClient.getHistoryLogFile();
    }

    public void removeAlert(String alertId) {
        uiClient.removeAlert(alertId);
    }

    public void getApplicationStatus() {
        uiClient.getApplicationStatus();
    }

    public void changePassword(String currentPassword, String newPassword) {
        uiClient.changePassword(currentPassword, newPassword);
    }

    public void getRootPaths(Long backupSetId, PathSelectionRules rules, IMessageReceiver receiver) {
        // Unlike most outgoing calls, this one hands the client a receiver for the reply.
        // backupSetId is a boxed Long and passes through unchanged, null included.
        uiClient.getRootPaths(backupSetId, rules, receiver);
    }

    public void getScanStats(Long backupSetId) {
        uiClient.getScanStats(backupSetId);
    }

    public void getBackupStats(long targetId) {
        uiClient.getBackupStats(targetId);
    }

    public void getSourceBackupStats(long sourceId) {
        uiClient.getSourceBackupStats(sourceId);
    }

    public void getRestoreStats(long sourceId, long targetId) {
        uiClient.getRestoreStats(sourceId, targetId);
    }

    public void getBackupStatsSummary() {
        uiClient.getBackupStatsSummary();
    }

    public void getComputers() {
        // Passes true as the client's only argument; this wrapper offers no way to pass false.
        uiClient.getComputers(true);
    }

    public void getRestoreJobs() {
        uiClient.getRestoreJobs();
    }

    public void getChildrenPaths(long backupSetId, PathSelectionRules rules, Path parentPath, int startIndex, int batchSize,
            IMessageReceiver receiver, Object context) {
        // All seven arguments pass through in the same order, with the receiver and context handed
        // to the client along with the request.
        uiClient.getChildrenPaths(backupSetId, rules, parentPath, startIndex, batchSize, receiver, context);
    }

    public void getChildrenFileVersions(long sourceId, long targetId, FileId parentFileId, long timestamp,
            boolean includeDeleted, FileId batchLastFileId, int batchSize) {
        // Batches here are marked by batchLastFileId rather than by an index as in
        // getChildrenPaths.
        uiClient.getChildrenFileVersions(sourceId, targetId, parentFileId, timestamp, includeDeleted, batchLastFileId, batchSize);
    }

    public void searchFileVersions(long sourceId, long targetId, String searchPattern, long fileTimestamp,
            boolean includeDeleted, byte[] privateKey, FileId batchLastFileId, int batchSize) {
        // The argument order differs from the client's: privateKey is taken before the batch
        // arguments here but passed last, after batchSize.
        uiClient.searchFileVersions(sourceId, targetId, searchPattern, fileTimestamp, includeDeleted, batchLastFileId, batchSize,
                privateKey);
    }

    public void getAllVersions(long sourceId, long targetId, FileId fileId) {
        uiClient.getAllVersions(sourceId, targetId, fileId);
    }

    public void getFileContents(long sourceId, long targetId, FileId fileId, long fileTimestamp, boolean includeDeleted) {
        uiClient.getFileContents(sourceId, targetId, fileId, fileTimestamp, includeDeleted);
    }

    /**
     * Identifies the file by the same source, target and file id as getFileContents, without its
     * timestamp or includeDeleted flag.
     */
    public void fileContentsInterrupt(long sourceId, long targetId, FileId fileId) {
        uiClient.fileContentsInterrupt(sourceId, targetId, fileId);
    }

    public void controlRestore(long restoreId, ControlRestoreMessage.Action action) {
        uiClient.controlRestore(restoreId, action);
    }

    public void restoreFiles(RestoreJob job, Object requestor) {
        // restoreFiles hands the job to the client's addRestore, with requestor as the second
        // argument.
        uiClient.addRestore(job, requestor);
    }

    public void getAlerts() {
        uiClient.getAlerts();
    }

    public void getDestinations() {
        log.trace("Get Destinations");
    }

    public void sendCommand(String command, Object receiver) {
        String msg = ("Sent '" + command + "' to service.");
        // For example, "force.idle" or "auto.idle" log at trace and any other command logs at
        // info. Calling equals on the literal also keeps a null command on the info path instead
        // of throwing here.
        if ("force.idle".equals(command) || "auto.idle".equals(command)) {
            log.trace(msg);
        } else {
            log.info(msg);
        }
        // The command string is passed twice: once as the command and again as the last argument,
        // after receiver.
        uiClient.sendCommand(command, receiver, command);
    }

    public void receiveMessage(ActionCompletedMessage message) {
        // Nothing to do here.
    }

    public void receiveMessage(ShutdownMessage message) {
        log.info("Exiting... (the service is shutting down)");
        // Not gated. A shutdown notice ends the UI process with status 0 even while
        // acceptSecureMessages is false, and the call does not return.
        System.exit(0);
    }

    public void receiveMessage(UpgradingMessage message) {
        log.info("The service is upgrading, starting up the UI.  Latest Version:" + message.getNewVersion());
        // The upgrade UI runs first with the new version string. System.exit(0) runs only after
        // runUpgradeUI returns.
        UpgradeUIApp.runUpgradeUI(message.getNewVersion());
        log.info("Exiting... (the service is shutting down)");
        System.exit(0);
    }

    public void receiveMessage(UsersMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(message);
    }

    public void removeFriend(int userId) {
        // Sent with sendMessage rather than sendRequest, so no requestor or context goes with it.
        uiClient.sendMessage(new RemoveFriendMessage(userId));
    }

    public void receiveMessage(RemoveFriendResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void receiveMessage(SaveFriendResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void pauseBackup(long guid, Long backupSetId, long resumeTime) {
        // backupSetId is a boxed Long and passes through unchanged, including null; guid and
        // resumeTime are forwarded as given.
        uiClient.pauseBackup(guid, backupSetId, resumeTime);
    }

    public void updateAccountInformation(User user, String licenseKey, boolean confirmed) {
        // Builds an AccountMessage and sends it with a null context, so no caller object
        // accompanies the request.
        uiClient.sendRequest(new AccountMessage(user, licenseKey, confirmed), null);
    }

    public void receiveMessage(AccountResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void receiveMessage(GetConfigResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void getConfig() {
        uiClient.getConfig();
    }

    public void updateConfig(ServiceConfig config, Object requestor) {
        // Uses the client's own updateConfig. updateConfigWithTweet builds the
        // UpdateConfigRequestMessage itself instead, so it can add the two tweet strings.
        uiClient.updateConfig(config, requestor);
    }

    public void updateConfigWithTweet(ServiceConfig config, String statusTweet, String followerTweet, Object requestor) {
        // statusTweet and followerTweet travel in the same request as the config, with requestor
        // as the context.
        uiClient.sendRequest(new UpdateConfigRequestMessage(config, statusTweet, followerTweet), requestor);
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void receiveMessage(AddRestoreResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void ping(String msg) {
        // The log line is written only after the client call returns, so if ping throws, no PING
        // entry is logged.
        uiClient.ping(msg);
        log.info("PING " + msg + " sent");
    }

    public void receiveMessage(PingResponseMessage msg) {
        // Not gated, so ping replies are published regardless of acceptSecureMessages.
        sendEvent(msg);
    }

    public void saveDestination(long guid, Computer computer, ComputerConfig config, Object requestor) {
        // saveDestination and saveFriend each build their message from every argument except the
        // requestor, which goes as the context.
        uiClient.sendRequest(new SaveDestinationMessage(guid, computer, config), requestor);
    }

    public void saveFriend(int userId, User user, UserConfig config, boolean confirmChangeLocation, Object requestor) {
        uiClient.sendRequest(new SaveFriendMessage(userId, user, config, confirmChangeLocation), requestor);
    }

    public void receiveMessage(SaveDestinationResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void receiveMessage(RestoreJobsResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void receiveMessage(CopyJobResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void sendMoveJobRequest(SourceManifestCopyJob job, String newArchiveLocation, Object context) {
        MoveJobRequestMessage request = new MoveJobRequestMessage(job, newArchiveLocation);
        // The job and the new archive location go in one MoveJobRequestMessage, with context
        // passed alongside.
        uiClient.sendRequest(request, context);
    }

    public void sendCopyJobRequest(long jobId) {
        CopyJobRequestMessage request = new CopyJobRequestMessage();
        // This overload identifies the job only by its id and sends no context. The overload below
        // identifies it by source and target GUIDs and does carry a context.
        request.setJobId(jobId);
        uiClient.sendRequest(request);
    }

    public void sendCopyJobRequest(long sourceGuid, long targetGuid, Object context) {
        CopyJobRequestMessage request = new CopyJobRequestMessage();
        request.setSource(sourceGuid, targetGuid);
        uiClient.sendRequest(request, context);
    }

    public void sendCopyJobCancelRequest(long jobId) {
        CopyJobCancelRequestMessage request = new CopyJobCancelRequestMessage(jobId);
        // Sent with sendMessage rather than sendRequest, so no context travels with the cancel.
        uiClient.sendMessage(request);
    }

    public void sendComputerConnect(long computerGuid) {
        ComputerConnectRequestMessage request = new ComputerConnectRequestMessage(computerGuid);
        // Sent with a null context, so no caller object is attached to the connect request.
        uiClient.sendRequest(request, null);
    }

    public void sendLoadRemotePath(String path, boolean parentPaths, FileFilter filter, IMessageReceiver receiver, Object context) {
        LoadRemotePathRequestMessage request = new LoadRemotePathRequestMessage(path, parentPaths, filter);
        // The only wrapper here that passes both a receiver and a context to sendRequest; the
        // FileFilter itself is carried inside the request message.
        uiClient.sendRequest(request, receiver, context);
    }

    public void receiveMessage(ConnectionDiscoveryStatusMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void updateDataPassword(SecurityKeyType type, String dataPassword, DataKey privateKey, Object context) {
        // The key type, data password and private key are packed into a single request, with
        // context passed alongside.
        SecurityKeyTypeRequestMessage request = new SecurityKeyTypeRequestMessage(type, dataPassword, privateKey);
        uiClient.sendRequest(request, context);
    }

    public void receiveMessage(SecurityKeyTypeResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void sendUseDataPassword(String password, Object source) {
        UseDataPasswordRequestMessage request = new UseDataPasswordRequestMessage(password);
        uiClient.sendRequest(request, source);
    }

    public void receiveMessage(UseDataPasswordResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void getWebLoginKey(Object requestor) {
        WebLoginKeyRequestMessage request = new WebLoginKeyRequestMessage();
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(WebLoginKeyResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void sendAddFriendDestination(String friendOfferCode, Object requestor) {
        // sendAddFriendDestination and sendAddFriend both send a bare friend offer code, each in
        // its own request type.
        AddFriendDestinationRequestMessage request = new AddFriendDestinationRequestMessage(friendOfferCode);
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(AddFriendDestinationResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void sendAddFriend(String friendOfferCode, Object requestor) {
        AddFriendRequestMessage request = new AddFriendRequestMessage(friendOfferCode);
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(AddFriendResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void sendResetBackupCode(Object requestor) {
        // The reset request is built with no arguments, so only the requestor goes with it.
        ResetBackupCodeRequestMessage request = new ResetBackupCodeRequestMessage();
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(ResetBackupCodeResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");
            }
            return;
        }
        sendEvent(msg);
    }

    public void sendCreateFolder(String path, Object context) {
        // The path is logged at info before the request is built, so it appears in the log even if
        // sending fails.
        log.info("Send request to CPS to create folder at " + path);
        CreateFolderArchiveRequestMessage request = new CreateFolderArchiveRequestMessage(path);
        uiClient.sendRequest(request, context);
    }

    public void sendFindArchiveRequest(String selectedDirectory, Object context) {
        log.info("Send request to CPS to retrieve archive details from " + selectedDirectory);
        FindArchiveRequestMessage request = new FindArchiveRequestMessage(selectedDirectory);
        uiClient.sendRequest(request, context);
    }

    public void sendAttachArchiveRequest(Properties importPropertiesDetails, Long childGuid, Object context) {
        // childGuid is a boxed Long and is placed into the request unchanged, null included, along
        // with the import properties.
        AttachArchiveRequestMessage request = new AttachArchiveRequestMessage(importPropertiesDetails, childGuid);
        uiClient.sendRequest(request, context);
    }

    public void sendDeleteArchiveRequest(Properties archive) {
        DeleteArchiveRequestMessage request = new DeleteArchiveRequestMessage(archive);
        // Sent through the one-argument sendRequest, with no context.
        uiClient.sendRequest(request);
    }

    public void sendRequest(IRequestMessage request, Object context) {
        // A generic passthrough for request types that have no dedicated wrapper in this class.
        uiClient.sendRequest(request, context);
    }

    public void sendUserComputerUsagesRequest(IMessageReceiver receiver) {
        UserComputerUsagesRequestMessage request = new UserComputerUsagesRequestMessage();
        // The receiver goes in the same two-argument sendRequest slot that the other wrappers use
        // for a context object.
        uiClient.sendRequest(request, receiver);

    }

    public void setAcceptSecureMessages(boolean acceptSecureMessages) {
        // Opens or closes the gate checked by every secured receiveMessage handler. Set it to true
        // before gated replies are expected: a message dropped while it is false is not queued or
        // replayed by this class.
        this.acceptSecureMessages = acceptSecureMessages;
    }

}
