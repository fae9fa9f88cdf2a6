/*
 * Dispatches messages arriving from the backup server to a BackupClient, with one overload per
 * message type. Each handler unpacks the message's fields and then either calls the matching
 * method on the client or, for query results, wraps them in an event and hands it to the client's
 * sendEvent. Java picks the overload from the argument's compile-time type, so a message whose
 * declared type is only Message reaches the catch-all handler, which just logs a warning. The
 * receiver holds no state besides the client it forwards to.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.backup.BackupServerStatsMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.query.GetAllVersionsResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.GetFileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.Message;

import java.util.Collection;

public class BackupClientMessageReceiver {
    private static final Logger log = LoggerFactory.getLogger(BackupClientMessageReceiver.class.getName());
    /**
     * Client that every handler forwards to; it is set once in the constructor and never changed
     * here.
     */
    private BackupClient target;

    public BackupClientMessageReceiver(BackupClient backupTarget) {
        target = backupTarget;
    }

    /**
     * Fallback overload, chosen when no more specific parameter type matches, so the message is
     * only logged and otherwise dropped.
     */
    public void receiveMessage(Message message) {
        log.warn("BackupClientMessageReceiver: Unhandled message received- message=" + message + ", backupTarget=" + target);
    }

    /**
     * Copies the four validity flags plus the block number, timestamp, replace and cancel flags
     * out of the result and passes them in the same order as validateManifestResult's parameters.
     */
    public void receiveMessage(ValidateManifestResultMessage message) {
        boolean txValid = message.isTxValid();
        boolean bmfValid = message.isBmfValid();
        boolean propsValid = message.isPropsValid();
        boolean pathsValid = message.isPathsValid();
        long lastBlockNum = message.getLastBlockNum();
        long timestamp = message.getTimestamp();
        boolean replace = message.isReplace();
        boolean cancelValidating = message.isCancelValidating();

        target.validateManifestResult(txValid, bmfValid, propsValid, pathsValid, lastBlockNum, timestamp, replace, cancelValidating);
    }

    /**
     * Covers every ABackupReadyMessage subtype without a closer overload, such as
     * BackupReadyMessage; BackupNotReadyMessage has its own overload below, which Java prefers
     * when the static type is exactly that class.
     */
    public void receiveMessage(ABackupReadyMessage message) {
        BackupNotReadyCode notReadyCode = message.getNotReadyCode();

        target.backupReady(notReadyCode);
    }

    /**
     * Forwards the code to backupNotReady rather than backupReady.
     */
    public void receiveMessage(BackupNotReadyMessage message) {
        BackupNotReadyCode notReadyCode = message.getNotReadyCode();

        target.backupNotReady(notReadyCode);
    }

    /**
     * Unpacks the version, handler id, block count and restore metadata and starts the client's
     * per-file restore with them.
     */
    public void receiveMessage(FileRestoreStartedMessage message) {
        SecureFileVersion fileVersion = message.getFileVersion();
        short handlerId = message.getHandlerId();
        int numBlocks = message.getNumberOfBlocks();
        RestoreMetadata restoreMetadata = message.getRestoreMetadata();

        target.fileRestoreStarted(fileVersion, handlerId, numBlocks, restoreMetadata);
    }

    public void receiveMessage(RestoreBackupDataMessage message) {
        target.restoreBackupData(message.getBackupData());
    }

    public void receiveMessage(FileRestoreFailedMessage message) {
        target.fileRestoreFailed(message.getFileVersion());
    }

    public void receiveMessage(RestoreStartedMessage message) {
        target.restoreStarted();
    }

    /**
     * Reports how the restore ended, passing the completed and error flags separately along with
     * the session timestamp.
     */
    public void receiveMessage(RestoreStoppedMessage message) {
        boolean completed = message.isCompleted();
        boolean error = message.isError();
        long sessionTimestamp = message.getSessionTimestamp();

        target.restoreStopped(completed, error, sessionTimestamp);
    }

    public void receiveMessage(RestoreNotReadyMessage message) {
        target.restoreNotReady();
    }

    public void receiveMessage(ClearManifestResultMessage message) {
        boolean ok = message.getValue();

        target.clearManifestResult(ok);
    }

    /**
     * Query results are not applied directly: they become a ChildrenFileVersionsEvent with the
     * client as event source, carrying the original query data and the done flag unchanged.
     */
    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        BackupQueryData backupQueryData = message.getBackupQueryData();
        SecureFileVersionSet set = message.getFileVersionSet();
        boolean done = message.isDone();

        target.sendEvent(new ChildrenFileVersionsEvent(target, backupQueryData, set, done));
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
        BackupQueryData backupQueryData = message.getBackupQueryData();
        VersionSet versionSet = message.getVersionSet();

        target.sendEvent(new AllVersionsEvent(target, backupQueryData, versionSet));
    }

    /**
     * Passes the source id, this message's path data and its done flag to buildRelatedPathsFile;
     * nothing is buffered here, so the client sees each message's data as it arrives.
     */
    public void receiveMessage(RelatedPathsDataMessage message) {
        Collection<SecureBackupFilePaths.BackupFilePathData> data = message.getData();
        boolean done = message.isDone();
        long sourceId = message.getSourceId();

        target.buildRelatedPathsFile(sourceId, data, done);
    }

    /**
     * Follows the same event pattern as the children query; done is read straight from the message
     * rather than computed here.
     */
    public void receiveMessage(SearchFileVersionsResultMessage message) {
        BackupQueryData backupQueryData = message.getBackupQueryData();
        SecureFileVersionSet set = message.getFileVersionSet();

        target.sendEvent(new SearchFileVersionsEvent(target, backupQueryData, set, message.isDone()));
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        BackupQueryData backupQueryData = message.getBackupQueryData();
        FileContents fileContents = message.getFileContents();

        target.sendEvent(new FileContentsEvent(target, backupQueryData, fileContents));
    }

    /**
     * This and the next two handlers store server-side figures on the client: out-of-space stats,
     * archive maintenance stats and the server's backup stats.
     */
    public void receiveMessage(OutOfSpaceMessage message) {
        OutOfSpaceStats stats = message.getOutOfSpaceStats();

        target.setOutOfSpace(stats);
    }

    public void receiveMessage(ArchiveMaintenanceMessage message) {
        ArchiveMaintenanceStats s = message.getMaintenanceStats();

        target.setArchiveMaintenanceStats(s);
    }

    public void receiveMessage(BackupServerStatsMessage message) {
        BackupStats remoteStats = message.getBackupStats();

        target.setRemoteBackupStats(remoteStats);
    }

}
