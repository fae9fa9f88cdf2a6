/*
 * Serves the target side of archive sync: it answers a source's requests for block manifest
 * records, file histories, transaction log rollbacks, missing parents, and key, property and path
 * updates. Each receiveMessage first passes confirmMessage. The heavier requests are queued as
 * ABackupWork, and that work re-checks its sync timestamp with confirmSync before it touches the
 * manifest. Bulk data goes back in batches sized from replaceMsgSize, each carrying a position the
 * request can later resume from. Handlers that open the manifest with openAndConfirmManifest close
 * it through mgr().closeManifest in a finally block, and unexpected failures go to
 * logAndCloseWithManifestCheck.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.event.backup.DataKeyChecksumFailedEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.BlockManifestDataMessage;
import com.renrilin.backup.message.manifest.sync.GetBackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.GetBlockManifestMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundResponseMessage;
import com.renrilin.backup.message.manifest.sync.SyncBackupPathsMessage;
import com.renrilin.backup.message.manifest.sync.SyncManifestPropertiesMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used on the server to synchronize the archive.
 */
public class ServerSyncHandler extends SyncHandler<BackupServer> {

    /** Standard Logger */
    private static final Logger log = Logger.getLogger(ServerSyncHandler.class.getName());

    /**
     * Default byte budget for one reply batch: 128 * 1024 = 131072 bytes.
     */
    private static final int REPLACE_MSG_SIZE = 128 * 1024;
    /**
     * Per-instance budget from which every batch size here is derived: 131072 / 34 = 3855 block
     * records per block manifest batch, 131072 / 53 = 2473 transactions per rollback batch, and a
     * file-history batch is flushed once its bytes reach 131072.
     */
    private int replaceMsgSize = REPLACE_MSG_SIZE;

    /**
     * Creates a new server sync handler.
     * 
     * @param backupEntity The backup entity to which this handler will be applied. For example: The current server
     */
    public ServerSyncHandler(BackupServer backupEntity) {
        super(backupEntity);
    }

    @Override
    protected ServerManifestManager mgr() {
        // Narrows the inherited accessor to ServerManifestManager, so the server-only calls below
        // (getServerProperties, getRemoteRetentionPolicy, saveSecurePathSets) compile without
        // casts.
        return backupEntity.getManifestMgr();
    }

    /**
     * Changes the budget for batch sizes that are computed after the call; a batch size already
     * computed by a running send keeps its value.
     */
    public void setReplaceMsgSize(int replaceMsgSize) {
        this.replaceMsgSize = replaceMsgSize;
    }

    /*================
     * GET BLOCK MANIFEST
     ================*/

    public void receiveMessage(final GetBlockManifestMessage message) {
        // A message that fails confirmMessage is dropped without a reply.
        if (!confirmMessage(message)) {
            return;
        }
        // The validate time is refreshed on receipt, and again when the queued work runs and when
        // sending starts, since the work may run much later.
        backupEntity.setValidateTime();

        // Copied into a final local for the anonymous work; the sync timestamp is read from the
        // message only when the work runs.
        final long recordNumber = message.getRecordNumber();
        ABackupWork work = new ABackupWork("GetBlockManifest", backupEntity) {
            @Override
            public void performWork() {
                performGetBlockManifest(message.getSyncTimestamp(), recordNumber);
            }
        };
        // Runs on the replace queue instead of the message thread, so the reply is sent
        // asynchronously and may be overtaken by a newer sync.
        backupEntity.getBackupManager().enqueueReplaceWork(work);
    }

    private void performGetBlockManifest(long syncTimestamp, long recordNumber) {
        // confirmSync compares the timestamp captured with the request against the current sync,
        // so work queued for an older sync does nothing.
        if (!confirmSync("performGetBlockManifest", syncTimestamp)) {
            return; // stale
        }
        try {
            backupEntity.setValidateTime();
            // Site-local mode is reset only when this call set it, and the reset sits in finally
            // so it also happens when sending throws.
            boolean siteLocal = setSiteLocalIfAppropriate();
            try {
                sendBlockManifest(recordNumber);
            } finally {
                if (siteLocal) {
                    resetSiteLocalIfAppropriate();
                }
            }
        } catch (SyncHandler.SyncStopped e) {
            // A stop request ends the send quietly; every other Throwable, including Errors, goes
            // through logAndCloseWithManifestCheck.
            log.info(msg("SyncStoppedException while sending block manifest."));
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception receiving get block manifest!", e);
        }
    }

    private void sendBlockManifest(long resumeRecordNumber) throws IOException, MessageException {
        backupEntity.setValidateTime();
        // A null manifest means it could not be opened or confirmed, and nothing is sent.
        Manifest manifest = openAndConfirmManifest();
        if (manifest != null) {
            try {
                Stopwatch st = new Stopwatch();
                DecimalFormat per = new DecimalFormat("0.0%");
                log.info(msg("Sending block manifest...resumeRecordNumber=" + resumeRecordNumber));
                IBlockArchive blockArchive = manifest.getBlockArchive();
                // Pointers are verified only for a fresh send from record 0 and only when the
                // archive is a MultiBlockArchive; resumed sends skip the check.
                if (resumeRecordNumber == 0 && blockArchive instanceof MultiBlockArchive) {
                    // Check that all pointers in the BA are good
                    ((MultiBlockArchive) blockArchive).verifyPointers(control);
                }
                long lastBlockNum = blockArchive.getLastBlockNum();
                long totalNumRecords = blockArchive.getNumRecords();
                long start = 0L;
                // A zero or negative resume number starts from record 0.
                if (resumeRecordNumber > 0L) {
                    start = resumeRecordNumber;
                }

                // Number of block records per batch
                int num = replaceMsgSize / 34;

                // Each pass sends num records starting at start. For example, with 10000 records
                // and num = 3855, batches start at 0, 3855 and 7710, and the third is shrunk to
                // 2290 records and flagged done.
                while (start < totalNumRecords) {
                    // Checked before each batch, so a stop request takes effect between batches
                    // rather than in the middle of one.
                    control.check();

                    long startTs = System.currentTimeMillis();

                    // Shrink the last batch to the remaining records
                    if ((start + num) > totalNumRecords)
                        num = (int) (totalNumRecords - start);

                    // Captured before start advances, so the message names the batch's first
                    // record and its position can be tracked against totalNumRecords.
                    long firstRecordNum = start;
                    byte[] data = blockArchive.getSourceBlocks(start, num);
                    start += num;
                    // Computed after advancing: done is true when the batch reaches the last
                    // record.
                    boolean done = (start >= totalNumRecords);

                    log.info(msg("Sending batch of blocks - read(ms)=" + (System.currentTimeMillis() - startTs)
                            + ", first=" + firstRecordNum + ", total=" + totalNumRecords
                            + " (" + per.format(MathUtils.getRatio(firstRecordNum, totalNumRecords))
                            + "), data.length=" + data.length + ", done=" + done
                            + ", " + backupEntity.getSession()));

                    // Uses the handler's current timestamp field, and lastBlockNum and
                    // totalNumRecords are repeated in every batch.
                    sendMessage(new BlockManifestDataMessage(timestamp, data,
                            lastBlockNum, done, firstRecordNum, totalNumRecords));

                    if (done)
                        break;
                }

                if (totalNumRecords == 0L) {
                    // Make sure we send *something* so the target knows we're done.
                    sendMessage(new BlockManifestDataMessage(timestamp, new byte[0], lastBlockNum, true, 0, 0));
                }

                log.info(msg("DONE sending block manifest - time(ms)=" + st.stop()
                        + ", totalNumRecords=" + totalNumRecords
                        + ", lastBlockNum=" + lastBlockNum));

            } catch (SyncHandler.SyncStopped e) {
                log.info(msg("sendBlockManifest: STOPPED"));
            } catch (BlockManifestRuntimeException e) {
                // A broken block manifest is not propagated; the archive is flagged for
                // maintenance, and the finally below still closes the manifest.
                log.warn(msg("sendBlockManifest(): BlockManifestRuntimeException! "
                        + "Sending maintenance required and enqueueing! " + e));
                maintain();
            } finally {
                // Runs only when openAndConfirmManifest returned a manifest, so each open is
                // matched by exactly one close.
                mgr().closeManifest(manifest);
            }
        }
    }

    private void maintain() {
        BackupServer source = backupEntity;
        // The server is first marked not ready for MANIFEST_MAINTENANCE and then asked to maintain
        // the archive.
        source.backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
        source.maintainArchive(true);
    }

    /*================
     * SYNC PROPERTIES
     ================*/

    public void receiveMessage(final SyncManifestPropertiesMessage message) {
        if (!confirmMessage(message))
            return;
        // The manifest is opened here only to confirm it and to read the server's key checksum.
        Manifest manifest = openAndConfirmManifest();
        if (manifest != null) {

            BackupSourceIdentityProperties srcProps = message.getProperties();
            MD5Value serverPrivateKeyChecksum = null;

            try {
                try {
                    BackupServerProperties sp = mgr().getServerProperties();
                    // The server may have no data key checksum; validatePrivateKey treats null as
                    // nothing to compare.
                    serverPrivateKeyChecksum = sp.getDataKeyChecksum();
                } finally {
                    // The manifest is closed before validation, so a soft delete in
                    // validatePrivateKey runs with the manifest already closed here.
                    mgr().closeManifest(manifest);
                }

                boolean ok = validatePrivateKey(srcProps, serverPrivateKeyChecksum);

                // Persist the source properties only when the key is valid
                if (ok) {
                    // The source properties are stored only when the key was accepted; on a
                    // mismatch the archive has been soft deleted and srcProps are discarded.
                    BackupServerProperties sp = mgr().getServerProperties();
                    sp.setFromBackupSourceIdentityProperties(srcProps).store();
                }

            } catch (Throwable e) {
                logAndCloseWithManifestCheck("SyncProperties: Exception receiving sync properties on target side!", e);
            }
        }
    }

    /**
     * Validate the private key checksum between the manifest (srcProps) and the restore server.
     * 
     * @return true if valid
     */
    private boolean validatePrivateKey(BackupSourceIdentityProperties srcProps, MD5Value serverPrivateKeyChecksum) {
        // Checks in order: a missing server checksum accepts, a missing client checksum accepts,
        // and equal checksums accept. Anything else soft deletes with OLDKEY, sends a
        // DataKeyChecksumFailedEvent and rejects, so only two present, unequal checksums cause a
        // deletion.
        try {

            // Missing *server* private key
            if (serverPrivateKeyChecksum == null) {
                log.info(msg("SyncProperties: Missing *server* private key checksum, skipping validation. srcProps="
                        + srcProps));
                return true;
            }

            // Missing *client* private key
            MD5Value clientPrivateKeyChecksum = srcProps.getDataKeyChecksum();
            if (clientPrivateKeyChecksum == null) {
                log.info(msg("SyncProperties: Missing *client* private key checksum, skipping validation. srcProps="
                        + srcProps));
                return true;
            }

            // Validate the private key checksums
            boolean match = clientPrivateKeyChecksum.equals(serverPrivateKeyChecksum);
            if (match) {
                log.info(msg("SyncProperties: private key checksums *MATCH*. srcProps=" + srcProps
                        + ", serverPrivateKeyChecksum=" + serverPrivateKeyChecksum));
                return true;
            }

            SecurityKeyType keyType = srcProps.getSecurityKeyType();
            // Mismatches for CustomKey sources are logged at INFO; all other key types, including
            // a null type, log at WARN.
            boolean customKey = SecurityKeyType.CustomKey.equals(keyType);
            Level lvl = customKey ? Level.INFO : Level.WARN; // Custom keys log at info level

            log.log(lvl, msg("SyncProperties: private key checksums *DON'T MATCH*! Soft deleting archive! "
                    + "keyType=" + keyType
                    + ", srcProps=" + srcProps
                    + ", serverPrivateKeyChecksum=" + serverPrivateKeyChecksum));

            // Soft delete the backup because it's invalid
            mgr().delete(SoftDeleteCode.OLDKEY);

            // Report the failed checksum with a backup event
            String manifestPath = mgr().getManifestPath();
            // The event carries the manifest path read from the manager after the soft delete.
            backupEntity.sendEvent(new DataKeyChecksumFailedEvent(backupEntity, manifestPath));

            return false;

        } catch (Throwable e) {
            logAndCloseWithManifestCheck("SyncProperties: Exception receiving sync properties on target side!", e);
            return false; // Never accept the properties on errors
        }
    }

    /*================
     * SYNC TXLOG
     ================*/

    /**
     * Gets the transaction log from the provided manifest and rolls messages back until it finds a transaction
     * checksum that matches the one sent from the source. All transactions after the matches are sent to the source to
     * sync.
     * 
     * @param message The message holding the checksum from the source transaction log
     */
    public void receiveMessage(SyncTransactionLogMessage message) {
        if (!confirmMessage(message))
            return;
        backupEntity.setValidateTime();

        // Read now so the queued work keeps the checksum the source sent, even if it runs much
        // later.
        final MD5Value lastSourceTxChecksum = message.getLastTxChecksum();

        ABackupWork work = new ABackupWork("SyncTransactionLogOnTarget", backupEntity) {
            @Override
            public int getPriority() {
                // This work overrides the queue's priority with 100, unlike the other queued work
                // here, which keeps the default.
                return 100;
            }

            @Override
            public void performWork() {
                performSyncTransactionLogOnTarget(message.getSyncTimestamp(), lastSourceTxChecksum);
            }
        };
        // Queued with enqueueBackupWork, unlike the block manifest and file history sends, which
        // use the replace queue.
        backupEntity.getBackupManager().enqueueBackupWork(work);
    }

    private void performSyncTransactionLogOnTarget(long syncTimestamp, MD5Value lastSourceTxChecksum) {
        if (!confirmSync("performSyncTransactionLogOnTarget", syncTimestamp)) {
            return; // stale
        }

        Manifest manifest = openAndConfirmManifest();
        if (manifest != null) {
            try {

                log.debug(msg("TX-SERVER: tx log is invalid..."
                        + "received lastSourceTxChecksum=" + lastSourceTxChecksum));
                TransactionLog txLog = manifest.getTxLog();
                // A null result means no transaction in the target log matches the source's last
                // checksum.
                ITransaction matchTx = txLog.getMatchingTransaction(lastSourceTxChecksum);
                log.debug(msg("TX-SERVER: matchTx=" + matchTx));

                if (matchTx != null) {

                    // Rollback matching TL
                    int batchSize = replaceMsgSize / 53;
                    // The whole rollback, including the per-batch messages sent by the handler,
                    // runs while holding the manifest's monitor, so code synchronizing on the same
                    // manifest cannot interleave. Batches hold 131072 / 53 = 2473 transactions at
                    // the default size.
                    synchronized (manifest) {
                        log.debug(msg("TX-SERVER: FOUND MATCH; Rolling back..."
                                + "batchSize=" + batchSize + ", txLog=" + txLog));
                        TargetRollbackHandler rollbackHandler = new TargetRollbackHandler(manifest);
                        txLog.rollbackTransactionsAfterTxChecksum(matchTx.getTxChecksum(),
                                rollbackHandler, batchSize);
                    }

                    // Only at the finest log level is the rolled-back log written to a CSV file
                    // named by dumpName.
                    if (finest()) {
                        log.trace(msg("TX-SERVER: FOUND MATCH; Dumping tl *after rollback*"));
                        txLog.dumpTL(dumpName(".rollback.csv"));
                    }

                } else {
                    // No match found. Nothing to roll back. Just set sync status on source.
                    ITransaction lastTx = txLog.getLastTransaction();
                    // With no match nothing is rolled back: the manifest is marked validated, and
                    // one reply with done = true carries the last checksum (null for an empty log)
                    // and no transactions.
                    log.info(msg("TX-SERVER: NO MATCH; marking as validated & sending response. lastTx=" + lastTx));

                    markAsValidated(manifest);

                    MD5Value lastTxChecksum = lastTx != null ? lastTx.getTxChecksum() : null;
                    sendMessage(new SyncTransactionLogResultMessage(timestamp,
                            lastTxChecksum, null, null, null, true));
                }
            } catch (SyncHandler.SyncStopped e) {
                log.info(msg("TX-SERVER: STOPPED"));
            } catch (Throwable e) {
                logAndCloseWithManifestCheck("TX-SERVER: Exception performing sync on target side!", e);
            } finally {
                // Closes the manifest on every path, including a stop and logged failures.
                mgr().closeManifest(manifest);
            }
        }
    }

    /**
     * This class creates rollback messages and sends them to the source as the manifest calls rollback methods.
     */
    private final class TargetRollbackHandler implements TransactionLog.IRollbackHandler {

        /**
         * Counters accumulate over all rollback calls for one sync, since a new handler is created
         * for each rollback.
         */
        private final Manifest manifest;
        private long numTransactions;
        private long count;
        private long numRolledBack;
        private long numSourceTransactionsToApply;

        public TargetRollbackHandler(Manifest manifest) {
            this.manifest = manifest;
        }

        /**
         * Only records the announced total so that batch and final logs can show progress.
         */
        public void init(long numToRollback) throws Exception {
            this.numTransactions = numToRollback;
            log.info(msg("TX-SERVER: FOUND MATCH; START Rolling back. numTransactions=" + numTransactions));
        }

        /**
         * Called once per batch. VersionAdded entries are undone on the target; all others are
         * counted as work the source must apply. The whole batch is then sent, and on the last
         * batch the manifest is marked validated if no source work was ever seen.
         */
        public void rollback(List<ITransaction> transactions, boolean done) throws Exception {
            log.debug(msg("TX-SERVER: FOUND MATCH; Rolling back batch..."
                    + count + "/" + numTransactions + ", #transactions=" + transactions.size()
                    + ", " + this));

            // Lazy load fds and retention
            boolean needPathSetAndRetentionPolicy = false;

            // control.check() runs per transaction, so a stop request can end the rollback partway
            // through a batch.
            for (ITransaction tx : transactions) {
                control.check();

                // If VA, tell manifest to roll back "locally"
                if (tx instanceof VersionAdded) {
                    // A VersionAdded is undone in the manifest by file id and timestamp, without
                    // waiting for the source.
                    manifest.rollbackVersion(tx.getFileId(), tx.getTimestamp());
                    numRolledBack++;

                } else { // Otherwise, count the tx and sync with source
                    numSourceTransactionsToApply++;

                    // Need to sync fd and retention with source if version reduction
                    if (tx instanceof IVersionReductionTransaction) {
                        // Only version-reducing transactions need the path sets and remote
                        // retention policy, so the flag delays loading them.
                        needPathSetAndRetentionPolicy = true;
                    }
                }
                // count covers every transaction seen, whether rolled back or passed on.
                count++;
            }

            // Load path sets and retention only when needed
            Collection<SecurePathSet> securePathSets = null;
            RetentionPolicy retentionPolicy = null;
            // Loaded at most once per batch, and only if that batch holds a version reduction;
            // otherwise both go out as null.
            if (needPathSetAndRetentionPolicy) {
                securePathSets = mgr().getSecurePathSets();
                retentionPolicy = mgr().getRemoteRetentionPolicy();
            }

            // LAST ITERATION: If no source transactions to apply, complete sync here
            if (done && numSourceTransactionsToApply == 0) {
                // Uses the cumulative counter. For example, if all 5 transactions over all batches
                // are VersionAdded, validation completes here; if any batch held another type,
                // this step does not validate.
                markAsValidated(manifest);
            }

            // Send the transactions to the source to sync
            sendMessage(new SyncTransactionLogResultMessage(timestamp,
                    null, transactions, securePathSets, retentionPolicy, done));

            // The message above carries every transaction in the batch, including the VersionAdded
            // ones already undone, with a null checksum and the done flag.
            if (done) {
                log.info(msg("TX-SERVER: FOUND MATCH; DONE Rolling back. numTransactions=" + numTransactions
                        + ", numRolledBack=" + numRolledBack
                        + ", numSourceTransactionsToApply=" + numSourceTransactionsToApply));
            }
        }
    }

    /*================
     * MISSING PARENTS
     ================*/

    public void receiveMessage(MissingParentMessage message) {
        // Handled inline on the message thread, not queued.
        if (!confirmMessage(message))
            return;

        Manifest manifest = openAndConfirmManifest();
        if (manifest != null) {
            try {
                log.info(msg("TX-SERVER: MissingParentMessage: Adding missing parents"));
                List<Manifest.MissingParentItem> missingParents = message.getMissingParentItems();
                // The source's list of missing parent items is handed to the manifest unchanged.
                manifest.addMissingParents(missingParents);
            } catch (Throwable e) {
                logAndCloseWithManifestCheck("Exception receiving missing parent msg!", e);
            } finally {
                mgr().closeManifest(manifest);
            }
        }
    }

    public void receiveMessage(MissingParentNotFoundMessage message) {
        if (!confirmMessage(message))
            return;

        Manifest manifest = openAndConfirmManifest();
        if (manifest != null) {
            try {
                FileId childFileId = message.getChildFileId();
                log.info(msg("TX-SERVER: MissingParentNotFoundMessage: providing missing child - childFileId="
                        + childFileId));

                // If the child has no secure file version here, no reply is sent.
                SecureFileVersion s = manifest.getFileManifest().getSecureBackupFileVersion(childFileId);
                if (s != null) {
                    // The reply echoes the request's sync timestamp instead of the handler's
                    // timestamp field used by other replies.
                    sendMessage(new MissingParentNotFoundResponseMessage(
                            message.getSyncTimestamp(), s.getBackupFile()));
                }
            } catch (Throwable e) {
                logAndCloseWithManifestCheck("Exception receiving missing parent not found msg!", e);
            } finally {
                mgr().closeManifest(manifest);
            }
        }
    }

    /*================
     * BACKUP PATHS
     ================*/

    /**
     * Sync the backup paths from the source to the target.
     */
    public void receiveMessage(SyncBackupPathsMessage message) {
        if (!confirmMessage(message)) {
            return;
        }
        // Runs inline, without opening the manifest or checking confirmSync.
        try {
            backupEntity.setValidateTime();

            Long lastModifiedSum = message.getLastModifiedSum();
            Collection<SecurePathSet> securePathSets = message.getBackupPaths();
            RetentionPolicy retentionPolicy = message.getRetentionPolicy();
            log.debug(msg("SyncBackupPathsMessage: lastModifiedSum="
                    + lastModifiedSum + ", securePathSets="
                    + securePathSets + ", retentionPolicy=" + retentionPolicy));
            // Path sets and retention policy are saved before the last-modified sum, so the sum is
            // stored only after both saves succeed.
            mgr().saveSecurePathSets(securePathSets);
            mgr().saveRemoteRetentionPolicy(retentionPolicy);
            mgr().getProperties().setBackupPathsLastModifiedSum(lastModifiedSum).store();
            log.info(msg("TARGET: Backup paths have been synchronized. lastModifiedSum=" + lastModifiedSum));
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception receiving sync backup paths!", e);
        }
    }

    /*================
     * REPLACE MANIFEST FILES AND HISTORIES
     ================*/

    /**
     * Send list of backup files and file histories to the target server.
     * 
     * @param message The REPLACE MANIFEST message sent from the target
     */
    public void receiveMessage(GetBackupFileHistoriesMessage message) {
        if (!confirmMessage(message))
            return;

        backupEntity.setValidateTime();

        // Position to resume from; zero or less means a full send.
        final int fmfEntryNumber = message.getFmfEntryNumber();
        ABackupWork work = new ABackupWork("GetBackupFileHistories", backupEntity) {
            @Override
            public void performWork() {
                performGetBackupFileHistories(message.getSyncTimestamp(), fmfEntryNumber);
            }
        };
        // Uses the replace queue, like the block manifest send.
        backupEntity.getBackupManager().enqueueReplaceWork(work);
    }

    private void performGetBackupFileHistories(long syncTimestamp, int fmfEntryNumber) {
        if (!confirmSync("performGetBackupFileHistories", syncTimestamp)) {
            return; // stale
        }
        try {
            backupEntity.setValidateTime();

            // Reset sync status
            bmfValid = false;
            // bmfValid, txValid, propsValid and pathsValid are all cleared before a full replace
            // is sent; markAsValidated is reached only after every file has been sent.
            txValid = false;
            propsValid = false;
            pathsValid = false;

            if (fmfEntryNumber > 0) {
                log.info(msg("RESUMING replace manifest received...fmfEntryNumber=" + fmfEntryNumber));
            } else {
                log.info(msg("REPLACE MANIFEST received...fmfEntryNumber=" + fmfEntryNumber));
            }

            // The same site-local handling as the block manifest send: the reset runs in finally
            // only if this call set the mode.
            boolean siteLocal = setSiteLocalIfAppropriate();
            try {
                sendBackupFiles(fmfEntryNumber);
            } finally {
                if (siteLocal) {
                    resetSiteLocalIfAppropriate();
                }
            }
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception handling get backup file histories request!", e);
        }
    }

    private void sendBackupFiles(int resumeEntryNum) throws IOException, MessageException {
        backupEntity.setValidateTime();

        Manifest manifest = openAndConfirmManifest();
        if (manifest != null) {
            try {
                Stopwatch st = new Stopwatch();
                DecimalFormat per = new DecimalFormat("0.0%");

                FileManifest fileManifest = manifest.getFileManifest();
                int numSavedFiles = fileManifest.getNumSavedFiles();
                long fmfLen = fileManifest.getDataSize();
                long lenSent = 0L;
                long batchLen = 0L;

                int startEntryNum = 0;
                // A zero or negative resume entry starts from entry 0.
                if (resumeEntryNum > 0) {
                    startEntryNum = resumeEntryNum;
                }

                try {
                    log.info(msg("sendBackupFiles: Sending backup files and histories..."
                            + "startEntryNum=" + startEntryNum + ", fmfLen=" + fmfLen));
                    // Only an initial capacity; batches are split by byte length, not by entry
                    // count.
                    int defaultSize = 1000;
                    Collection<byte[]> backupFileHistories = new ArrayList<byte[]>(defaultSize);

                    long batchStartTs = System.currentTimeMillis();
                    // Starts at -1 so the pre-increment numbers the first entry 0. Entries before
                    // the resume point are still read and then skipped: with startEntryNum = 250,
                    // entries 0 through 249 are passed over.
                    int entryNumber = -1;
                    IOIterator<FileManifest.FileManifestEntry> iter = fileManifest.fileManifestEntryIterator(true);
                    while (iter.hasNext()) {
                        control.check();

                        FileManifest.FileManifestEntry entry = iter.next();

                        // Advance to resume entry
                        if (++entryNumber < startEntryNum) {
                            continue;
                        }

                        // Load fh
                        FileHistory fileHistory = null;
                        // Removed entries are still sent, but with a null history.
                        if (!entry.isRemoved()) {
                            try {
                                fileHistory = fileManifest.getFileHistory(entry.getFileHistoryPointer());
                                // An entry with no last version is removed from the file manifest,
                                // and the backed-up count is decremented only if the removal
                                // reports true. The entry is still sent, with a null history.
                                if (fileHistory.getLastVersionData() == null) {
                                    log.warn(msg("sendBackupFiles: BackupFile doesn't have a last version, Remove and skip... "
                                            + entry));
                                    if (fileManifest.removeSecureBackupFile(entry.getFileId())) {
                                        mgr().getStats().adjustNumFilesBackedUp(-1);
                                    }
                                    fileHistory = null;
                                }
                            } catch (FileManifest.FileManifestEntryRemovedException e) {
                                // Bad FMF entry was already removed; send it without a history
                                log.warn(msg("sendBackupFiles: Bad FMF entry was removed while verifying, already truncated - entry="
                                        + entry));
                                fileHistory = null;
                            }
                        } else if (log.isTraceEnabled()) {
                            log.trace(msg("sendBackupFiles: Entry is removed. " + entry));
                        }

                        // Add bfh
                        BackupFileHistory backupFileHistory = new BackupFileHistory(entry.getSecureFileVersion()
                                .getBackupFile(), fileHistory);
                        // Each entry is serialized on its own, and its byte length counts toward
                        // the batch budget.
                        byte[] bytes = backupFileHistory.toBytes();
                        batchLen += bytes.length;
                        backupFileHistories.add(bytes);

                        // Send batch if max reached
                        boolean batchReached = batchLen >= replaceMsgSize;
                        // The check runs after adding an entry, so a batch can exceed
                        // replaceMsgSize by up to one entry. The message carries entryNumber, the
                        // index of the last entry it holds.
                        if (batchReached) {
                            lenSent += batchLen;
                            log.info(msg("Sending batch of files/histories - read(ms)="
                                    + (System.currentTimeMillis() - batchStartTs)
                                    + ", entryNumber=" + entryNumber
                                    + ", numSavedFiles=" + numSavedFiles + " ("
                                    + per.format(MathUtils.getRatio(entryNumber + 1, numSavedFiles))
                                    + "), batchLen=" + batchLen + ", lenSent=" + lenSent));

                            sendMessage(new BackupFileHistoriesMessage(timestamp, backupFileHistories, entryNumber,
                                    numSavedFiles, false));

                            // Start a new batch
                            backupFileHistories = new ArrayList<byte[]>(defaultSize);

                            // A new list and byte count start the next batch, and its read timer
                            // restarts.
                            batchLen = 0l;
                            batchStartTs = System.currentTimeMillis();
                        }
                    }

                    // Stop future syncs, now that the send was successful
                    mgr().getServerProperties().setReplaceManifest(false).store();

                    // Mark as validated
                    markAsValidated(manifest);

                    // Send final batch (marked as last item, even if records were empty)
                    lenSent += batchLen;
                    // The replace flag is cleared and stored, and the manifest marked validated,
                    // before this final message, which is sent with done = true even when empty.
                    // For an empty file manifest, entryNumber stays -1.
                    log.info(msg("Sending FINAL batch of files/histories - time(ms)=" + st.stop()
                            + ", entryNumber="
                            + entryNumber
                            + ", numSavedFiles=" + numSavedFiles + ", batchLen=" + batchLen
                            + ", lenSent=" + lenSent + ", fileManifest=" + fileManifest));

                    sendMessage(new BackupFileHistoriesMessage(timestamp, backupFileHistories, entryNumber,
                            numSavedFiles, true));

                } catch (FileManifest.CorruptFileManifestException e) {
                    // Iterator error: mark the archive as needing maintenance and enqueue it.
                    log.warn(msg("sendBackupFiles:CorruptFileManifestException! "
                            + "Sending maintenance required and enqueueing! " + e));
                    // A corrupt file manifest aborts the send without a final batch, and the
                    // archive is flagged for maintenance instead.
                    maintain();
                }

            } catch (SyncHandler.SyncStopped e) {
                log.info(msg("sendBackupFiles: STOPPED"));
            } finally {
                // Closes the manifest after success, a stop, a corruption or any exception thrown
                // from the send.
                mgr().closeManifest(manifest);
            }
        }
    }
}
