/*
 * Dispatches messages arriving from a backup client to a BackupServer, with one overload per
 * message type and a catch-all that only logs. Most handlers unpack fields and call the matching
 * server method, but migrate, clear and maintain requests first check that the message's source id
 * equals the server's own. Children, all-versions and search queries are answered synchronously by
 * building a result message and sending it back through the same server. File-contents requests
 * run on a separate FileContentsThread that reports through callbacks. Exceptions in query
 * handling are not rethrown; they go to the server's logAndClose.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.DataKeyChangedMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetAllVersionsResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.GetFileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.RestoreHardlinkedMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.Message;

import java.io.IOException;
import java.util.Collection;

public class BackupServerMessageReceiver {
    private static final Logger log = LoggerFactory.getLogger(BackupServerMessageReceiver.class.getName());

    /**
     * Server that every handler delegates to and through which replies are sent; it is final, so
     * it is fixed for the receiver's lifetime.
     */
    private final BackupServer source;

    public BackupServerMessageReceiver(BackupServer source) {
        this.source = source;
    }

    /**
     * Catch-all for message types without their own overload; it logs the message and the server
     * and does nothing else.
     */
    public void receiveMessage(Message message) {
        log.warn("BackupServerMessageReceiver: Unhandled message received- message=" + message + ", backupSource=" + source);
    }

    /**
     * Passes the client's two checksums, its last block number, its paths modification sum and its
     * selection flag to validateManifest in parameter order.
     */
    public void receiveMessage(ValidateManifestMessage message) {
        MD5Value txLogChecksum = message.getTxLogChecksum();
        long lastSourceBlockNum = message.getLastSourceBlockNum();
        MD5Value propertiesChecksum = message.getPropertiesChecksum();
        long pathsLastModSum = message.getPathsLastModifiedSum();
        boolean selectedForBackup = message.isSelectedForBackup();

        source.validateManifest(txLogChecksum, lastSourceBlockNum, propertiesChecksum, pathsLastModSum, selectedForBackup);
    }

    public void receiveMessage(DataKeyChangedMessage message) {
        MD5Value dataKeyChecksum = message.getDataKeyChecksum();

        source.dataKeyChanged(dataKeyChecksum);
    }

    /**
     * Migration runs only when the message targets this server's source id; on a mismatch the
     * request is logged and dropped, and no reply is sent.
     */
    public void receiveMessage(MigrateManifestMessage message) {
        long sourceId = message.getSourceId();
        if (sourceId == source.getSourceId()) {
            source.migrateManifest();
        } else {
            log.warn("sourceId MISMATCH during migrate manifest request! msg.sourceId=" + sourceId + ", " + source);
        }
    }

    public void receiveMessage(SaveBackupDataMessage message) {
        source.saveBackupData(message.getBackupData());
    }

    public void receiveMessage(SaveBackupFileMessage message) {
        SecureFileVersion fileVersion = message.getFileVersion();
        VersionData vd = message.getVersionData();

        source.saveBackupFile(fileVersion, vd);
    }

    public void receiveMessage(DeleteBackupFileMessage message) {
        source.deleteBackupFile(message.getFileVersion());
    }

    public void receiveMessage(RemoveBackupFileMessage message) {
        FileId fileId = message.getFileId();
        long timestamp = message.getTimestamp();

        source.removeBackupFile(fileId, timestamp);
    }

    /**
     * Ignores the message's contents and passes null as the first argument.
     */
    public void receiveMessage(BackupStartedMessage message) {
        source.backupStarted(null);
    }

    /**
     * Forwards the stop code and both last-backup timestamps, again with null as the first
     * argument.
     */
    public void receiveMessage(BackupStoppedMessage message) {
        BackupStopCode stopReasonCode = message.getStopReasonCode();
        long lastBackupTimestamp = message.getLastBackupTimestamp();
        long lastCompletedBackupTimestamp = message.getLastCompletedBackupTimestamp();

        source.backupStopped(null, stopReasonCode, lastBackupTimestamp, lastCompletedBackupTimestamp);
    }

    public void receiveMessage(BackupUsageStatsMessage message) {
        BackupUsageStats backupUsageStats = message.getBackupUsageStats();
        source.setBackupUsageStats(backupUsageStats);

    }

    /**
     * Hands the not-ready code supplied by the client to checkBackupReadiness.
     */
    public void receiveMessage(BackupReadyCheckMessage message) {
        BackupNotReadyCode notReadyCode = message.getNotReadyCode();

        source.checkBackupReadiness(notReadyCode);
    }

    public void receiveMessage(StartRestoreMessage message) {
        source.startRemoteRestore(message.getRemoteRestoreJob());
    }

    public void receiveMessage(StopRestoreMessage message) {
        boolean cancelled = message.isCancelled();

        source.stopRemoteRestore(cancelled);
    }

    public void receiveMessage(RestoreHardlinkedMessage message) {
        FileId fileId = message.getFileId();

        source.remoteRestoreFileHardlinked(fileId);
    }

    /**
     * Uses the same source id guard as migration, so clearing happens only for a matching id.
     */
    public void receiveMessage(ClearManifestMessage message) {
        long sourceId = message.getSourceId();

        if (sourceId == source.getSourceId()) {
            source.clearManifest();
        } else {
            log.warn("sourceId MISMATCH during clear manifest request! msg.sourceId=" + sourceId + ", " + source);
        }
    }

    /**
     * The required flag is read only after the id matches; on a mismatch the request is logged and
     * ignored.
     */
    public void receiveMessage(MaintainArchiveMessage message) {
        long sourceId = message.getSourceId();

        if (sourceId == source.getSourceId()) {
            boolean required = message.isRequired();

            source.maintainArchive(required);
        } else {
            log.warn("sourceId MISMATCH during maintain archive request! msg.sourceId=" + sourceId + ", " + source);
        }
    }

    public void receiveMessage(GetChildrenFileVersionsMessage message) {
        try {
            BackupQueryData backupQueryData = message.getBackupQueryData();
            // The batch is built from the query's last file id and batch size and handed to
            // getChildrenFileVersions. batch.isDone() is read only after that call, so it reflects
            // the state the call left behind.
            FileVersionSetBatch batch = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(), backupQueryData.getBatchSize());

            SecureFileVersionSet fileVersionSet = source.getChildrenFileVersions(backupQueryData, batch);
            source.sendMessage(new GetChildrenFileVersionsResultMessage(backupQueryData, fileVersionSet, batch.isDone()));
        } catch (Exception e) {
            source.logAndClose("Exception getting child versions! message=" + message, e);
        }
    }

    public void receiveMessage(GetAllVersionsMessage message) {
        try {
            BackupQueryData backupQueryData = message.getBackupQueryData();

            // Builds the whole version set in one call with no batching, then sends it back with
            // the same query data.
            VersionSet versionSet = source.getAllVersions(backupQueryData);
            source.sendMessage(new GetAllVersionsResultMessage(backupQueryData, versionSet));
        } catch (Exception e) {
            source.logAndClose("Exception getting all versions! message=" + message, e);
        }
    }

    /**
     * Unlike the manifest requests, the requested source id is passed to sendRelatedPaths without
     * being compared to the server's own.
     */
    public void receiveMessage(GetRelatedPathsMessage message) {
        long sourceId = message.getSourceId();

        source.sendRelatedPaths(sourceId);
    }

    public void receiveMessage(SearchFileVersionsMessage message) {
        try {
            BackupQueryData backupQueryData = message.getBackupQueryData();
            Collection<FileId> fileIds = message.getFileIds();
            // Looks up the closest version for every requested file id in one call; the done flag
            // in the reply is copied from the request, not computed.
            SecureFileVersionSet fileVersionSet = source.getClosestFileVersionForAll(backupQueryData, fileIds);

            source.sendMessage(new SearchFileVersionsResultMessage(backupQueryData, fileVersionSet, message.isDone()));
        } catch (Exception e) {
            source.logAndClose("Exception searching file versions! message=" + message, e);
        }
    }

    public void receiveMessage(final GetFileContentsMessage message) {
        final BackupQueryData backupQueryData = message.getBackupQueryData();

        // A request whose query data is already being processed returns at once, and this call
        // sends no reply.
        if (FileContentsThread.isProcessing(backupQueryData)) {
            return;
        }

        // self lets the anonymous thread subclass reach this receiver's source explicitly.
        final BackupServerMessageReceiver self = this;
        // The anonymous subclass binds the generic thread to this server: countFileContents does
        // the counting and sendResults sends what it is given back to the client.
        FileContentsThread thread = new FileContentsThread(backupQueryData, 1000L) {
            @Override
            protected void sendResults(FileContents contents) {
                // Send failures are caught here, so they end in logAndClose instead of escaping
                // into the thread.
                try {
                    self.source.sendMessage(new GetFileContentsResultMessage(backupQueryData, contents));
                } catch (Exception e) {
                    self.source.logAndClose("Exception GetFileContents progess! message=" + message, e);
                }
            }

            @Override
            protected FileContents countFileContents() throws IOException {
                // Passes the running thread itself to getFileContents along with the query data.
                FileContents fc = self.source.getFileContents(backupQueryData, this);

                return fc;
            }
        };

        // Starts the work asynchronously, so this handler returns before any result is sent.
        thread.start();
    }

}
