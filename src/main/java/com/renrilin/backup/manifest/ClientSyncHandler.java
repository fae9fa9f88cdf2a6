/*
 * Runs as a chain of requests and replies: syncManifest or replaceManifest sends a request, and
 * each receiveMessage handler stores the reply and sends the next request, until done() closes the
 * sync and asks for a new validation. The flags propsValid, pathsValid, txValid and bmfValid come
 * from SyncHandler and decide which steps are still owed. Progress through the file histories and
 * block records is stored in the client properties after each batch, so an interrupted transfer
 * asks for the rest instead of starting over. Each handler opens the manifest through
 * openAndConfirmManifest and closes it in a finally block before returning, so no manifest stays
 * open while a reply is awaited.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceResource;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.BlockManifestDataMessage;
import com.renrilin.backup.message.manifest.sync.GetBackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.GetBlockManifestMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentMessage;
import com.renrilin.backup.message.manifest.sync.SyncBackupPathsMessage;
import com.renrilin.backup.message.manifest.sync.SyncManifestPropertiesMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.SecurePath;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The client side of a manifest sync: after a validation found the local manifest (the cache of
 * what the destination holds) out of step, it sends what the destination lacks (the source
 * properties, the selected paths) and brings its block manifest and file histories in step with the
 * destination's, then validates again. When the transaction logs don't meet, the local manifest is
 * replaced by the destination's.
 */
public class ClientSyncHandler extends SyncHandler<BackupClient> {

    private static final Logger log = LoggerFactory.getLogger(ClientSyncHandler.class.getName());

    /**
     * Set through setServerLastBlockNum and read here only for the log line in replaceManifest.
     */
    private long serverLastBlockNum;
    /**
     * Set by replaceManifest and cleared by done(). While it is set, transaction log results are
     * ignored, and the final block manifest batch marks the manifest as validated.
     */
    private boolean replacing;
    /** Replays the destination's version reductions; the points of one reduction follow its start. */
    private ArchiveMaintenanceJob replayJob;

    public ClientSyncHandler(BackupClient backupClient) {
        super(backupClient);
    }

    @Override
    protected ManifestManager mgr() {
        return backupEntity.getManifestMgr();
    }

    public void setServerLastBlockNum(long serverLastBlockNum) {
        this.serverLastBlockNum = serverLastBlockNum;
    }

    /**
     * Sends what the destination lacks, then syncs the block manifest and the transaction log.
     */
    public void syncManifest() {
        // Properties and paths go first; the transaction log is synced before the block manifest,
        // and done() is reached only when both are already valid.
        try {
            sendPropertiesAndPaths();
            if (!txValid) {
                Manifest manifest = openAndConfirmManifest();
                // A null manifest ends this step without sending anything.
                if (manifest == null) {
                    return;
                }
                MD5Value lastTxChecksum;
                // The manifest is closed before the request goes out, even when reading the
                // checksum throws, so it is not held open while the destination searches its log.
                try {
                    lastTxChecksum = manifest.getTxLog().getChecksum();
                } finally {
                    mgr().closeManifest(manifest);
                }
                sendMessage(new SyncTransactionLogMessage(timestamp, lastTxChecksum));
            } else if (!bmfValid) {
                // The stored record number lets an interrupted block manifest transfer resume from
                // the last record kept; it is 0 when no transfer is under way.
                sendMessage(new GetBlockManifestMessage(timestamp, mgr().getClientProperties().getBmfRecordNumber()));
            } else {
                done();
            }
        } catch (Throwable e) {
            // Throwable is caught so that any failure ends the sync through logAndClose instead of
            // reaching the caller.
            logAndClose("SYNC:: Exception syncing manifest!", e);
        }
    }

    /**
     * Replaces the local manifest with the destination's: its file histories, then its block
     * manifest. Resumes where an interrupted replace stopped.
     */
    public void replaceManifest() {
        try {
            replacing = true;
            sendPropertiesAndPaths();
            BackupClientProperties props = mgr().getClientProperties();
            int fmfEntryNumber = props.getFmfEntryNumber();
            // An entry number of 0 means no replace is under way, because each finished history
            // transfer resets it to 0. Only a fresh replace wipes the local manifest; a resumed
            // one, say at entry 500, keeps what the earlier batches wrote and asks for entries
            // from 500 on.
            if (fmfEntryNumber == 0) {
                Manifest manifest = openAndConfirmManifest();
                if (manifest == null) {
                    return;
                }
                try {
                    manifest.getFileManifest().clear();
                    manifest.getBlockManifest().reset();
                    manifest.getTxLog().clear();
                } finally {
                    mgr().closeManifest(manifest);
                }
                // The block manifest was just reset, so its saved record number must go back to 0
                // for the later block request to start from the first record.
                props.setBmfRecordNumber(0L).store();
            }
            log.info(msg("SYNC:: Replacing manifest, fmfEntryNumber=" + fmfEntryNumber + ", serverLastBlockNum=" + serverLastBlockNum));
            sendMessage(new GetBackupFileHistoriesMessage(timestamp, fmfEntryNumber));
        } catch (Throwable e) {
            logAndClose("SYNC:: Exception replacing manifest!", e);
        }
    }

    private void sendPropertiesAndPaths() throws Exception {
        // Each part is sent at most once per sync because its flag is set right after sending, so
        // calling this again in replaceManifest after syncManifest sends nothing twice.
        if (!propsValid) {
            sendMessage(new SyncManifestPropertiesMessage(timestamp,
                    backupEntity.getBackupManager().getBackupSourceIdentityProperties(backupEntity.getTargetId())));
            propsValid = true;
        }
        if (!pathsValid) {
            Collection<SecurePathSet> paths = new ArrayList<SecurePathSet>();
            long targetGuid = backupEntity.getTargetId();
            for (BackupSetConfig set : backupEntity.getBackupManager().getConfig().backupSets.values()) {
                // Only backup sets that have this target as a destination contribute paths.
                if (set.isDestination(targetGuid)) {
                    SecurePathSet securePathSet = new SecurePathSet();
                    for (Path path : set.backupPaths.pathSet.getValue().getAllPaths()) {
                        // in the form FileManifest.getSecureComparePath builds: the file ids from the root down
                        File file = new File(path.getSafePath());
                        // The file id of each ancestor is prefixed in turn, up to the root. For
                        // /a/b the result is id(/)/id(a)/id(b), with a trailing "/" added only
                        // when b is a directory.
                        String securePath = FileId.getFileId(file) + (path.isDirectory() ? "/" : "");
                        while ((file = file.getParentFile()) != null) {
                            securePath = FileId.getFileId(file) + "/" + securePath;
                        }
                        securePathSet.addSecurePath(new SecurePath(securePath, path.isSelected()));
                    }
                    paths.add(securePathSet);
                }
            }
            long lastModifiedSum = backupEntity.getBackupManager().getConfig().backupSets.getBackupSetPathsLastModifiedSum();
            // The paths go with the sum of the sets' last-modified times and the target's
            // retention policy.
            sendMessage(new SyncBackupPathsMessage(timestamp, lastModifiedSum, paths,
                    backupEntity.getBackupManager().getRetentionPolicy(targetGuid)));
            pathsValid = true;
        }
    }

    /**
     * The destination found where the logs meet and rolled back its versions added after it; the
     * rest of its transactions after it are replayed here. Without a meeting point the local
     * manifest is replaced.
     */
    public void receiveMessage(SyncTransactionLogResultMessage message) {
        if (!confirmMessage(message) || replacing) {
            // the later batches of a rollback find the manifest already being replaced
            return;
        }
        try {
            // The results can come in several batches. Every batch replays its transactions, but
            // only the batch marked done decides the next step.
            if (message.getTransactions() != null && !message.getTransactions().isEmpty()) {
                replayTransactions(message);
            }
            // A last checksum in the final batch means no meeting point was found, so the local
            // manifest is replaced.
            if (message.getLastTxChecksum() != null && message.isDone()) {
                replaceManifest();
            } else if (message.isDone()) {
                // The logs now agree, so the block manifest is synced next, or the sync ends if
                // that is also valid.
                txValid = true;
                if (!bmfValid) {
                    sendMessage(new GetBlockManifestMessage(timestamp, mgr().getClientProperties().getBmfRecordNumber()));
                } else {
                    done();
                }
            }
        } catch (Throwable e) {
            logAndClose("SYNC:: Exception receiving sync transaction log result!", e);
        }
    }

    /**
     * Commits the destination's transactions to the local log, as the version reductions expect
     * on this side, and runs the reductions they carry on the local manifest.
     */
    private void replayTransactions(SyncTransactionLogResultMessage message) throws Exception {
        Manifest manifest = openAndConfirmManifest();
        if (manifest == null) {
            return;
        }
        try {
            // The job is created once and kept across batches, so a reduction started in one batch
            // can take its points and its completion from later batches.
            if (replayJob == null) {
                replayJob = new ArchiveMaintenanceJob(new ArchiveMaintenanceResource(backupEntity), control);
            }
            // Without a policy or path set in this batch, the job keeps the settings it was given
            // earlier.
            if (message.getSecurePathSet() != null || message.getRetentionPolicy() != null) {
                replayJob.enableReduce(message.getRetentionPolicy(), message.getSecurePathSet());
            }
            for (ITransaction tx : message.getTransactions()) {
                control.check();
                if (tx instanceof VersionAdded) {
                    continue; // rolled back on the destination
                }
                // Each transaction is committed to the local log before its reduction step is
                // applied to the manifest.
                manifest.getTxLog().commitTransaction(tx);
                if (tx instanceof VersionReductionStarted) {
                    replayJob.applyReductionStartedTx(manifest, (VersionReductionStarted) tx);
                } else if (tx instanceof VersionReductionPoint) {
                    replayJob.applyReductionPointTx((VersionReductionPoint) tx);
                } else if (tx instanceof VersionReductionCompleted) {
                    replayJob.applyReductionCompletedTx((VersionReductionCompleted) tx);
                } else if (tx instanceof MissingParent) {
                    // the parents of the file go to both manifests
                    ICipherPair cipher = backupEntity.getBackupManager().getDefaultCipherPair128();
                    SecureFileVersion child = manifest.getClosestFileVersion(tx.getFileId(), Long.MAX_VALUE);
                    // With no local version of the file, no parents are built or sent.
                    if (child != null) {
                        List<Manifest.MissingParentItem> parents = new ArrayList<Manifest.MissingParentItem>();
                        manifest.buildMissingParentItems(parents, child.toFileVersion(cipher).getBackupFile(), cipher);
                        manifest.addMissingParents(parents);
                        // The parents added locally are also sent to the destination, so both
                        // manifests gain the same items.
                        sendMessage(new MissingParentMessage(timestamp, parents));
                    }
                }
            }
            log.info(msg("SYNC:: Replayed transactions. #transactions=" + message.getTransactions().size() + ", done=" + message.isDone()));
        } finally {
            mgr().closeManifest(manifest);
        }
    }

    /**
     * A batch of the destination's file histories; they replace the local ones.
     */
    public void receiveMessage(BackupFileHistoriesMessage message) {
        if (!confirmMessage(message)) {
            return;
        }
        Manifest manifest = openAndConfirmManifest();
        if (manifest == null) {
            return;
        }
        try {
            FileManifest fileManifest = manifest.getFileManifest();
            for (byte[] bytes : message.getBackupFileHistories()) {
                control.check();
                BackupFileHistory bfh = new BackupFileHistory(ByteBuffer.wrap(bytes));
                FileHistory fileHistory = bfh.getFileHistory();
                // Histories without a last version are skipped, since the secure version is built
                // from that last version's data.
                if (fileHistory != null && fileHistory.getLastVersionData() != null) {
                    SecureFileVersion sfv = new SecureFileVersion(bfh.getBackupFile(), fileHistory.getLastVersionData());
                    fileManifest.saveSecureBackupFileVersionAndFileHistory(sfv, fileHistory);
                }
            }
            // The entry number is stored after every batch, so an interrupted replace asks for the
            // entries after this batch.
            mgr().getClientProperties().setFmfEntryNumber(message.getEntryNumber()).store();
            if (message.isDone()) {
                // The entry number goes back to 0 before the block manifest is requested, which
                // marks the history transfer as finished for the next replaceManifest call.
                mgr().getClientProperties().setFmfEntryNumber(0).store();
                sendMessage(new GetBlockManifestMessage(timestamp, mgr().getClientProperties().getBmfRecordNumber()));
            }
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("SYNC:: Exception receiving backup file histories!", e);
        } finally {
            mgr().closeManifest(manifest);
        }
    }

    /**
     * A batch of the destination's block records (34 bytes each); the local block manifest takes
     * them from the first record number on.
     */
    public void receiveMessage(BlockManifestDataMessage message) {
        if (!confirmMessage(message)) {
            return;
        }
        Manifest manifest = openAndConfirmManifest();
        if (manifest == null) {
            return;
        }
        try {
            IBlockManifest bmf = manifest.getBlockManifest();
            long first = message.getFirstRecordNum();
            // Local records from the first record number on are dropped and then rewritten from
            // the batch. For example, with 120 local records and a first record of 100, the last
            // 20 are truncated and the batch is appended from record 100.
            if (bmf.getNumRecords() > first) {
                bmf.truncateRecords(bmf.getNumRecords() - first);
            }
            ByteBuffer buf = ByteBuffer.wrap(message.getData());
            // Each record takes 8+4+4+16+1+1 = 34 bytes; trailing bytes shorter than a full record
            // are ignored.
            while (buf.remaining() >= SourceBlock.DATA_SIZE) {
                control.check();
                long blockNumber = buf.getLong();
                int sourceLength = buf.getInt();
                int weak = buf.getInt();
                byte[] strong = new byte[MD5Value.LENGTH];
                buf.get(strong);
                byte state = buf.get();
                byte type = buf.get();
                SourceBlock block = new SourceBlock(blockNumber, sourceLength, weak, new MD5Value(strong), state, type);
                if (block.isRemoved()) {
                    block.removed();
                }
                bmf.addExistingBlockRecord(block);
            }
            // The record count is stored after every batch, so a resumed transfer asks for the
            // records after those already kept.
            mgr().getClientProperties().setBmfRecordNumber(bmf.getNumRecords()).store();
            if (message.isDone()) {
                bmfValid = true;
                mgr().getClientProperties().setBmfRecordNumber(0L).store();
                if (replacing) {
                    // Only a replace marks the manifest as validated here; a plain sync relies on
                    // the revalidation that done() starts.
                    markAsValidated(manifest);
                }
                done();
            }
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("SYNC:: Exception receiving block manifest data!", e);
        } finally {
            mgr().closeManifest(manifest);
        }
    }

    /** The sync is over: validate again. */
    private void done() {
        log.info(msg("SYNC:: Sync done, revalidating. replacing=" + replacing));
        // The flag is cleared before closing, so the next validation starts without the replace in
        // progress.
        replacing = false;
        close();
        backupEntity.revalidateManifest();
    }
}
