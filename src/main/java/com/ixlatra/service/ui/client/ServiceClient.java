/*
 * Wraps UIClient with one method per service operation, each building the matching message and
 * handing it to sendMessage or, when a receiver or requestor object should go along, to
 * sendRequest. No state is kept beyond what UIClient holds. stop is the one method that touches
 * the server session directly, announcing the exit before closing it. File version queries pack
 * their source id, target id, file id, timestamp and paging values into a BackupQueryData before
 * wrapping it in the message.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.shell.ShellFolder;

/**
 * A {@link UIClient} used to interface with the CP Service. The client provides convenience methods to send messages to the service.
 * 
 * 
 */
public class ServiceClient extends UIClient {

    private static final Logger log = LoggerFactory.getLogger(ServiceClient.class.getName());

    public ServiceClient(String appCode, IClientReceiver reciever, ILocation location) {
        super(appCode, reciever, location);
    }

    public ServiceClient(String appCode, IMessageProvider provider, IClientReceiver receiver, ILocation location) {
        super(appCode, provider, receiver, location);
    }

    /**
     * Sends ExitingMessage only while the session is still open, then sleeps 500 ms so the message
     * can go out before the session is closed; an interrupt cuts the wait short but the close
     * still happens.
     */
    public void stop() {
        if (serverSession != null) {
            if (!serverSession.isClosed()) {
                sendMessage(new ExitingMessage());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            // Runs whether the session was open or already closed, and before UIClient's own stop;
            // a null session skips straight to super.stop.
            serverSession.close();
        }
        super.stop();
    }

    public void getApplicationStatus() {
        final String appCode = getAppCode();
        final String username = SystemProperties.getOptional("user.name");
        final String userHome = SystemProperties.getUserHome();
        // The desktop path is resolved only on Windows; every other OS sends an empty string in
        // its place.
        final String desktopFolder = SystemProperties.isOs(Os.Windows) ? ShellFolder.DESKTOP.getAbsolutePath() : "";
        log.info("Getting initial application state for " + appCode + ", username=" + username + ", userHome=" + userHome
                + ", desktopFolder=" + desktopFolder);
        sendMessage(new StatusQueryMessage(appCode, username, userHome, desktopFolder));
    }

    /**
     * Uses sendRequest, so the receiver and context objects are handed over with the message,
     * unlike the plain sendMessage calls.
     */
    public void sendCommand(String command, Object receiver, Object context) {
        sendRequest(new CommandMessage(command), receiver, context);
    }

    public void getChildrenPaths(long backupSetId, PathSelectionRules rules, Path parentPath, int startIndex, int batchSize,
            Object receiver, Object context) {
        // Pages by startIndex and batchSize, whereas the file version queries below page by the
        // last FileId of the previous batch.
        sendRequest(new GetChildrenPathsMessage(backupSetId, rules, parentPath, startIndex, batchSize), receiver, context);
    }

    public void getAllVersions(long sourceId, long targetId, FileId fileId) {
        // Sends 0 in the timestamp position and true for includeDeleted, matching the argument
        // order used by getFileContents, so the caller cannot narrow this query.
        sendMessage(new GetAllVersionsMessage(new BackupQueryData(sourceId, targetId, fileId, 0L, true)));
    }

    public void getChildrenFileVersions(long sourceId, long targetId, FileId fileId, long timestamp,
            boolean includeDeleted, FileId batchLastFileId, int batchSize) {
        sendMessage(new GetChildrenFileVersionsMessage(new BackupQueryData(sourceId, targetId, fileId, timestamp,
                includeDeleted, batchLastFileId, batchSize)));
    }

    public void getAlerts() {
        sendMessage(new AlertRequestMessage());
    }

    public void resumeSystem() {
        sendMessage(new ResumeSystemMessage());
    }

    public void controlRestore(long restoreId, ControlRestoreMessage.Action action) {
        sendMessage(new ControlRestoreMessage(restoreId, action));
    }

    public void getFileContents(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
        sendMessage(new GetFileContentsMessage(new BackupQueryData(sourceId, targetId, fileId, timestamp,
                includeDeleted)));
    }

    public void fileContentsInterrupt(long sourceId, long targetId, FileId fileId) {
        // Reuses GetFileContentsMessage but with the four-argument BackupQueryData ending in true
        // and no timestamp, so the data, not a separate message type, marks this request.
        sendMessage(new GetFileContentsMessage(new BackupQueryData(sourceId, targetId, fileId, true)));
    }

    public void addRestore(RestoreJob job, Object requestor) {
        // Sends through sendRequest with a requestor but no context object, unlike sendCommand and
        // getChildrenPaths.
        sendRequest(new AddRestoreMessage(job), requestor);
    }

    public void searchFileVersions(long sourceId, long targetId, String searchRegex, long timestamp,
            boolean includeDeleted, FileId batchLastFileId, int batchSize, byte[] privateKey) {
        // FileId.NULL_ID fills the file id position because the search is driven by searchRegex
        // rather than one file; privateKey is passed through as given.
        sendMessage(new SearchFileVersionsMessage(new BackupQueryData(sourceId, targetId, FileId.NULL_ID,
                timestamp, includeDeleted, batchLastFileId, batchSize), searchRegex, privateKey));
    }

    public void getRootPaths(Long backupSetId, PathSelectionRules rules, IMessageReceiver receiver) {
        // Here the receiver must be an IMessageReceiver, while the other request methods accept
        // any Object.
        sendRequest(new GetRootPathsMessage(backupSetId, rules), receiver);
    }

    public void getFreeSpace(Path path) {
        sendMessage(new GetFreeSpaceMessage(path));
    }

    public void getScanStats(Long backupSetId) {
        sendMessage(new GetScanStatsMessage(backupSetId));
    }

    public void getBackupStats() {
        // Sends target id 0 where the overload below sends the caller's id; the no-argument
        // getSourceBackupStats does the same with source id 0.
        sendMessage(new GetBackupStatsMessage(0L));
    }

    public void getBackupStats(long targetId) {
        sendMessage(new GetBackupStatsMessage(targetId));
    }

    public void getRestoreStats(long sourceId, long targetId) {
        sendMessage(new GetRestoreStatsMessage(sourceId, targetId));
    }

    public void getSourceBackupStats() {
        sendMessage(new GetSourceBackupStatsMessage(0L));
    }

    public void getSourceBackupStats(long sourceId) {
        sendMessage(new GetSourceBackupStatsMessage(sourceId));
    }

    public void removeAlert(String alertId) {
        sendMessage(new AlertRemoveMessage(alertId));
    }

    public void changePassword(String curretPassword, String newPassword) {
        final ChangePasswordMessage message = new ChangePasswordMessage();
        // The first argument is stored through setCurrentPasswordHash exactly as given; no hashing
        // happens here, and the new password also goes in as received.
        message.setCurrentPasswordHash(curretPassword);
        message.setNewPassword(newPassword);
        sendMessage(message);
    }

    public void getComputers(boolean includeEvents) {
        sendMessage(new GetComputersMessage(includeEvents));
    }

    public void getRestoreJobs() {
        sendMessage(new RestoreJobsRequestMessage());
    }

    public void getHistoryLogFile() {
        sendMessage(new GetHistoryLogMessage());
    }

    public void pauseSystem(int minutes) {
        sendMessage(new PauseSystemMessage(minutes));
    }

    public void getBackupStatsSummary() {
        sendMessage(new GetBackupStatsSummaryMessage());
    }

    public void exiting() {
        // Only announces the exit; unlike stop, it neither waits nor closes the session.
        sendMessage(new ExitingMessage());
    }

    public void stopService() {
        sendMessage(new StopServiceMessage());
    }

    public void pauseBackup(long guid, Long backupSetId, long resumeTime) {
        // backupSetId is unboxed, so passing null throws NullPointerException before anything is
        // sent.
        sendMessage(new PauseBackupMessage(guid, backupSetId.longValue(), resumeTime));
    }

    public void getConfig() {
        // Passes a null requestor, as ping does.
        sendRequest(new GetConfigRequestMessage(), null);
    }

    public void updateConfig(ServiceConfig config, Object requestor) {
        sendRequest(new UpdateConfigRequestMessage(config), requestor);
    }

    public void ping(String msg) {
        sendRequest(new PingRequestMessage(msg), null);
    }

}
