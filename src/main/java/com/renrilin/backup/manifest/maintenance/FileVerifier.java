/*
 * Verifies one file manifest entry and its version history during archive maintenance, removing
 * failing versions or truncating the whole backup file through the Manifest. verifyFileHistory
 * checks path decryption, the entry checksum, an empty history and duplicate versions, and returns
 * the FileHistory that verifyBlocks then takes as input. verifyBlocks runs the shared block-verify
 * procedure over every distinct block, drops versions that reference bad blocks, then walks back
 * from the newest version through source-length, source-checksum and simulated-restore checks
 * until one passes. Both result objects report truncated/versionsRemoved flags, and verifyBlocks
 * also returns the final distinct block set.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.FileRefresh;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Handles verification of files and versions within a file history, checking for duplicate versions, bad backup blocks,
 * file and block checksum failures, etc..
 */
public class FileVerifier {
    private static final Logger log = LoggerFactory.getLogger(FileVerifier.class.getName());

    /**
     * Prefix placed before every log message by msg(), with no separator added.
     */
    private final String id;
    /**
     * When true, the duplicate check, block procedure, source-checksum and restore checks are
     * skipped, and any version removal queues the file for retry through resource.
     */
    private final boolean isBackupTarget;
    /**
     * Used only to queue a file for retry after removals on a backup target.
     */
    private final ArchiveMaintenanceJob.IArchiveMaintenanceResource resource;
    private final Manifest manifest;
    private final FileManifest.FileManifestEntry entry;
    /**
     * Supplies the buffer the entry is serialized into when recomputing its checksum.
     */
    private final FileManifest.FMFEntryBuffer entryBuffer;
    /**
     * Shared procedure that collects good and bad blocks; null disables block, source-checksum and
     * restore checks in verifyBlocks.
     */
    private final VerifyBlocksProcedure verifyBlocksProcedure;
    private final boolean verifySourceLength;
    /**
     * Restore simulation runs only when this is true and restoreTool is non-null.
     */
    private final boolean verifyRestore;
    /**
     * Null skips the path-decryption check, the restore of a duplicate version and the restore
     * simulation.
     */
    private final RestoreTool restoreTool;
    /**
     * Passed as the commit flag only by removeVersions; the other truncate calls always pass true.
     */
    private final boolean commitBadFiles;
    private final Control control;

    public FileVerifier(final String id, final boolean isBackupTarget,
                        final ArchiveMaintenanceJob.IArchiveMaintenanceResource resource, final Manifest manifest,
                        final FileManifest.FileManifestEntry entry, final FileManifest.FMFEntryBuffer entryBuffer,
                        final VerifyBlocksProcedure verifyBlocksProcedure, final boolean verifySourceLength,
                        final boolean verifyRestore, final RestoreTool restoreTool, final boolean commitBadFiles,
                        final Control control) {
        this.id = id;
        this.isBackupTarget = isBackupTarget;
        this.resource = resource;
        this.manifest = manifest;
        this.entry = entry;
        this.entryBuffer = entryBuffer;
        this.verifyBlocksProcedure = verifyBlocksProcedure;
        this.verifySourceLength = verifySourceLength;
        this.verifyRestore = verifyRestore;
        this.restoreTool = restoreTool;
        this.commitBadFiles = commitBadFiles;
        this.control = control;
    }

    /**
     * Read the file history, remove corrupt files, check for duplicate versions when this is not a backup target.
     * 
     * @throws Exception
     */
    public VerifyFileHistoryResult verifyFileHistory() throws Exception {
        // Each failing check truncates the file and returns early with truncated set, leaving
        // fileHistory null in the result.
        final VerifyFileHistoryResult result = new VerifyFileHistoryResult();

        /*
         * Read FileManifest FileHistory, & check for duplicate versions when this is not a backup target.
         */
        final FileManifest fm = manifest.getFileManifest();
        final SecureFileVersion svf = entry.getSecureFileVersion();

        // The decrypted path is discarded; only whether decryption throws matters, and a failure
        // truncates the file before its history is read.
        if (restoreTool != null) {
            try {
                final ICipherPair cipherPair = restoreTool.getCiphers().getDefaultCipherPair128();
                svf.getBackupFile().toBackupFile(cipherPair);
            } catch (final CryptoException e) {
                log.warn(msg("FAILED to decrypt file path! Truncating " + svf.getBackupFile() + ", " + e));
                manifest.truncateBackupFile(svf.getBackupFile().getFileId(), true);
                result.truncated = true;
                return result;
            }
        }

        final FileHistory fileHistory;
        try {
            // A removed-entry exception means the file was already truncated elsewhere, so it is
            // reported as truncated without truncating again.
            fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
        } catch (final FileManifest.FileManifestEntryRemovedException e) {
            log.warn(msg("Bad FMF entry was removed while verifying, already truncated - entry=" + entry));
            result.truncated = true;
            return result;
        }

        final MD5Value fileManifestEntryChecksum = fileHistory.getFileManifestEntryChecksum();
        // A null or MD5Value.NULL stored checksum skips the check, so entries without a recorded
        // checksum pass.
        if (fileManifestEntryChecksum != null && !MD5Value.NULL.equals(fileManifestEntryChecksum)) {
            // The entry is serialized into the buffer and an MD5 is computed over it; any
            // difference from the stored value truncates the file.
            final ByteBuffer buf = entryBuffer.getWriteBuf(entry);
            entry.toChecksumByteBuffer(buf);
            final byte[] checksum = MD5.generateChecksum(buf);
            if (!fileManifestEntryChecksum.equals(checksum)) {
                log.warn(msg("Truncating a backup file that failed its entry checksum! " + svf.getBackupFile() +
                                ", fileManifestEntryChecksum=" + fileManifestEntryChecksum + ", checksum=" + new MD5Value(
                        checksum)));
                manifest.truncateBackupFile(svf.getBackupFile().getFileId(), true);
                result.truncated = true;
                return result;
            }
        }

        if (fileHistory.getNumVersions() == 0) {
            log.warn(msg("Truncating a backup file that has an empty file history! " + svf.getBackupFile()));
            manifest.truncateBackupFile(svf.getBackupFile().getFileId(), true);
            result.truncated = true;
            return result;
        }

        // The control is attached before the duplicate check, which may run a restore of the
        // duplicate version.
        fileHistory.setControl(control);
        // True only when a restore confirmed the duplicate fails; a refresh may still have been
        // committed when this is false.
        final boolean dupConfirmed = checkForDuplicateVersions(svf.getBackupFile(), fileHistory);
        if (dupConfirmed) {
            result.versionsRemoved = true;
        }

        result.fileHistory = fileHistory;

        return result;
    }

    /**
     * Checks for duplicate versions, tries to restore the duplicate version when a restore tool is available, and
     * refreshes the file unless the duplicate version restored successfully.
     * 
     * @param backupFile
     * @param fileHistory
     * @return true if the duplicate version was confirmed to fail to restore.
     * @see FileHistory#getDuplicateVersionDatas()
     */
    private boolean checkForDuplicateVersions(final SecureBackupFile backupFile, final FileHistory fileHistory)
            throws IOException {
        // Backup targets never run the duplicate check and always get false.
        if (!isBackupTarget) {
            final FileHistory.DuplicateVersionResult dupResult = fileHistory.getDuplicateVersionDatas();
            // A null result is treated the same as having no duplicate.
            if (dupResult != null && dupResult.hasDuplicate()) {
                boolean confirmedFailedToRestore = false;
                final Version duplicateVersion = dupResult.getDuplicateVersion();
                if (restoreTool != null) {
                    // The block handler validates both backup and source checksums during the
                    // trial restore.
                    final RestoreVerifier verifier = new RestoreVerifier(control, restoreTool);
                    final RestoreTool.RestoreBlockHandler blockHandler = new RestoreTool.RestoreBlockHandler(true, true);
                    final boolean ok = verifier.verify(manifest, backupFile, duplicateVersion, fileHistory, blockHandler);
                    // A duplicate that restores cleanly is harmless, so no refresh is committed
                    // and false is returned.
                    if (ok) {
                        log.info(msg(
                                "Duplicate version restored successfully, skip. " + backupFile + ", duplicateVersion=" +
                                        duplicateVersion));
                        return false;
                    } else {
                        // ok, this fails to restore, refresh due to duplicate version problem
                        log.info(msg(
                                "Confirmed that duplicate version fails to restore! " + backupFile +
                                        ", duplicateVersion=" + duplicateVersion));
                        confirmedFailedToRestore = true;
                    }
                } else {
                    // Without a restore tool the failure cannot be confirmed, so a refresh is
                    // still committed but false is returned.
                    log.info(msg(
                            "Unable to confirm that duplicate version fails to restore, no restore tool! " +
                                    backupFile + ", duplicateVersion=" + duplicateVersion));
                }

                // Refresh the file because of the duplicate version
                manifest.getTxLog().commitTransaction(
                        new FileRefresh(System.currentTimeMillis(), backupFile.getFileId()));
                // Reached for both the confirmed and the unconfirmed case; the return value only
                // tells the caller whether to set versionsRemoved.
                return confirmedFailedToRestore;
            }
        }
        return false;
    }

    /**
     * 
     * @param fileHistory
     * @return the distinct block numbers of the remaining versions, and whether the file was truncated or versions
     *         were removed.
     * @see FileHistory#getDistinctBlockNumbers(boolean)
     */
    public VerifyBlocksResult verifyBlocks(final FileHistory fileHistory) throws Exception {
        final VerifyBlocksResult result = new VerifyBlocksResult();

        // Build the set of all the unique block numbers in the file history.
        final SecureFileVersion svf = entry.getSecureFileVersion();
        // Metadata blocks are excluded; a null set means the history's blocks could not be read
        // and the helper has already truncated the file.
        TLongHashSet blockNumbers = getDistinctBlockNumbers(manifest, fileHistory, svf.getFileId(), false);
        if (blockNumbers == null) {
            result.truncated = true;
            return result;
        }

        /*
         * Check the block numbers with the verify blocks procedure.
         */
        if (!isBackupTarget && verifyBlocksProcedure != null && blockNumbers.size() > 0) {
            // The procedure is reset for this file's block count before forEach so its good and
            // bad block sets cover only these blocks.
            verifyBlocksProcedure.resetMyBlocks(true, blockNumbers.size());
            /*
             * Run the verify procedure over every block.
             */
            blockNumbers.forEach(verifyBlocksProcedure);

            // The forEach callback cannot throw checked exceptions, so the procedure stores any
            // failure and it is rethrown here after the pass.
            final Exception e = verifyBlocksProcedure.getException();
            if (e != null) {
                throw e;
            }

            // Every version that references a bad block is removed before the newest version is
            // examined, so the loop below sees only versions free of those blocks.
            final TLongHashSet myBadBlocks = verifyBlocksProcedure.getMyBadBlocks();
            if (myBadBlocks.size() > 0) {
                processBadBlocks(result, svf, fileHistory, myBadBlocks);

                if (result.truncated) {
                    return result; // file truncated
                }
            }

            // Captured before any removal; it caps the loop so it runs at most numVersions + 1
            // times.
            final int numVersions = fileHistory.getNumVersions();

            final SecureBackupFile backupFile = svf.getBackupFile();

            Version lastVersion = fileHistory.getLastVersionData();

            // The source-length check runs once, only on the newest version; on failure that
            // version is removed and the checksum/restore loop is skipped.
            boolean ok = verifySourceLength(manifest, backupFile, lastVersion, fileHistory);
            if (!ok) {
                result.versionsRemoved = true;
            } else {
                // Each pass checks the current newest version; a failing check removes it, so
                // getLastVersionData then yields the next older one. With three versions where the
                // newest fails its source checksum, it is removed and the second is checked on the
                // next pass; if that passes, the loop ends with ok true.
                int count = 0;
                do {
                    // Re-read on each pass because removals can change the procedure's state
                    // between passes.
                    final TLongObjectHashMap<byte[]> goodBlocks = verifyBlocksProcedure.getMyGoodBlocks();
                    ok = verifySourceChecksum(manifest, backupFile, lastVersion, fileHistory, goodBlocks);
                    if (ok) {
                        // Simulate a restore to determine if the file will truly restore.
                        final VerifyRestoreHandler restoreHandler =
                                verifyRestore(manifest, backupFile, lastVersion, fileHistory);
                        ok = restoreHandler.ok;
                        // A block that failed during the simulated restore is shared by other
                        // versions too, so it is run through processBadBlocks as a single-element
                        // bad set; only the last failing block is recorded.
                        if (!ok && restoreHandler.removedBlockNumber != null) {
                            result.numBadBlocks++;
                            /*
                             * If a bad block was found during verifyRestore, then we have to go back and remove other
                             * versions that point to it.
                             */
                            myBadBlocks.clear();
                            myBadBlocks.add(restoreHandler.removedBlockNumber);
                            processBadBlocks(result, svf, fileHistory, myBadBlocks);
                            if (result.truncated) {
                                return result; // file truncated
                            }
                        }
                    }

                    // Reached when the source-checksum or the restore check failed, in which case
                    // that version has already been removed.
                    if (!ok) {
                        result.versionsRemoved = true;
                        final Version prev = lastVersion;
                        lastVersion = fileHistory.getLastVersionData();
                        // No version left means nothing is restorable, so the whole file is
                        // truncated.
                        if (lastVersion == null) {
                            log.warn(
                                    msg(
                                            "Truncating a backup file that has no restorable versions! " + backupFile +
                                                    ", count=" + count));
                            manifest.truncateBackupFile(backupFile.getFileId(), true);
                            result.truncated = true;
                            return result;
                        }
                        // Stop if the last version did not change
                        if (prev.getTimestamp() == lastVersion.getTimestamp()) {
                            lastVersion = null;
                        }
                    }
                    count++;
                } while (!ok && lastVersion != null && count <= numVersions);
            }
        }

        // Removed versions may have been the only ones using some blocks, so the set is rebuilt
        // from the remaining history.
        if (result.versionsRemoved) {
            // if versions have been removed, fetch the blocks again.
            blockNumbers = getDistinctBlockNumbers(manifest, fileHistory, svf.getFileId(), false);
        }

        result.distinctBlocks = blockNumbers;

        return result;
    }

    /**
     * Maps removeBadVersions' outcome to the result flags: truncated when the file was truncated,
     * otherwise versionsRemoved, even if no version matched.
     */
    private void processBadBlocks(final VerifyBlocksResult result, final SecureFileVersion svf,
                                  final FileHistory fileHistory, final TLongHashSet myBadBlocks) throws IOException {
        final boolean truncated = removeBadVersions(manifest, svf.getBackupFile(), fileHistory, myBadBlocks);
        if (truncated) {
            result.truncated = true;
        } else {
            result.versionsRemoved = true;
        }
    }

    /**
     * Returns true when the flag is off; on failure the given version is removed and false is
     * returned.
     */
    private boolean verifySourceLength(final Manifest manifest, final SecureBackupFile backupFile,
                                       final Version version, final FileHistory fileHistory) throws Exception {
        boolean ok = true;
        if (verifySourceLength) {
            final SourceLengthVerifier verifier = new SourceLengthVerifier(control);
            ok = verifier.verify(manifest, backupFile, version, fileHistory);
            if (!ok) {
                log.info(msg(
                        "verifySourceLength(): Removing latest version because block src lengths don't match! " +
                                backupFile + ", " + version));
                manifest.removeVersion(backupFile, version.getTimestamp(), fileHistory, true);
            }
        }
        return ok;
    }

    /**
     * Compares source checksums against the good blocks the procedure collected; it returns true
     * without checking for backup targets or when there is no procedure.
     */
    private boolean verifySourceChecksum(final Manifest manifest, final SecureBackupFile backupFile,
                                         final Version version, final FileHistory fileHistory,
                                         final TLongObjectHashMap<byte[]> goodBlocks) throws IOException {
        boolean ok = true;
        if (!isBackupTarget && verifyBlocksProcedure != null) {
            final SourceChecksumVerifier verifier = new SourceChecksumVerifier(control);
            ok = verifier.verify(manifest, backupFile, version, fileHistory, goodBlocks);
            if (!ok) {
                log.warn(msg(
                        "verifySourceChecksum(): Removing version because source blocks checksum failed! " +
                                backupFile + ", " + version));
                manifest.removeVersion(backupFile, version.getTimestamp(), fileHistory, true);
            }
        }
        return ok;
    }

    /**
     * The handler is always returned with ok defaulting to true, so a skipped restore counts as a
     * pass; removedBlockNumber is set only if a block failed during the restore.
     */
    private VerifyRestoreHandler verifyRestore(final Manifest manifest, final SecureBackupFile backupFile,
                                               final Version version, final FileHistory fileHistory) throws IOException {
        final VerifyRestoreHandler handler = new VerifyRestoreHandler(true, true);
        if (!isBackupTarget && verifyRestore && restoreTool != null) {
            final RestoreVerifier verifier = new RestoreVerifier(control, restoreTool);
            handler.ok = verifier.verify(manifest, backupFile, version, fileHistory, handler);
            if (!handler.ok) {
                log.warn(msg("verifyRestore(): Removing version because file checksum failed! " + backupFile + ", " +
                        version));
                manifest.removeVersion(backupFile, version.getTimestamp(), fileHistory, true);
            }
        }
        return handler;
    }

    /**
     * A null set from the history means its blocks are unreadable; the file is truncated here and
     * null is passed back so callers stop.
     */
    private TLongHashSet getDistinctBlockNumbers(final Manifest manifest, final FileHistory fileHistory,
                                                 final FileId fileId, final boolean includeMetadata) throws IOException {
        final TLongHashSet blockNumbers = fileHistory.getDistinctBlockNumbers(includeMetadata);
        if (blockNumbers == null) {
            log.warn(msg("Truncating a backup file that has bad blocks in the file history! fileId=" + fileId));
            manifest.truncateBackupFile(fileId, true);
        }
        return blockNumbers;
    }

    /**
     * Remove versions with the given block numbers. The bad blocks collection should contain a unique set of block
     * numbers.
     * 
     * @return true if file was truncated -- may be removed here, but should not need any further work done to that
     *         manifest file.
     */
    private boolean removeBadVersions(final Manifest manifest, final SecureBackupFile backupFile,
                                      final FileHistory fileHistory, final TLongHashSet badBlocks) throws IOException {
        boolean truncated = false;

        // The stopwatch starts before the lookup, so removeVersions can report lookup time
        // separately from overall time.
        if (!badBlocks.isEmpty()) {
            final Stopwatch st = new Stopwatch();
            // A null list asks removeVersions to truncate the whole file, and an empty list means
            // nothing to do.
            final List<VersionData> toRemove = fileHistory.getVersionDatasWithBadBlocks(badBlocks);
            if (toRemove == null || toRemove.size() > 0) {
                final String preMsg = "BAD BLOCKS! #badBlocks=" + badBlocks.size();
                truncated = removeVersions(manifest, backupFile, fileHistory, toRemove, false, st, preMsg);
            }
        }

        return truncated;
    }

    /**
     * Removes the given versions, or truncates the file when the list is null.
     * 
     * @return true if file was truncated -- may be removed here, but should not need any further work done to that
     *         manifest file.
     * @throws IOException
     */
    private boolean removeVersions(final Manifest manifest, final SecureBackupFile backupFile,
                                   final FileHistory fileHistory, final List<VersionData> toRemove,
                                   final boolean reverseOrder, final Stopwatch st, final String preMsg)
            throws IOException {
        boolean truncated = false;

        // Null truncates the file, a non-empty list removes those versions, and an empty list does
        // nothing and returns false.
        if (toRemove == null || toRemove.size() > 0) {
            final boolean truncate = (toRemove == null);
            // The message is built before any change, so it captures the lookup time and the
            // history as it was before removal.
            final String msg = preMsg + ", truncate=" + truncate + ", lookup.time(ms)=" + st.getElapsed() +
                    ((toRemove != null) ? ", #toRemove=" + toRemove.size() : "") + ", fileId=" +
                    backupFile.getFileId() + ", " + backupFile + ", " + fileHistory +
                    ((commitBadFiles) ? ", commitBadFiles=" + commitBadFiles : "");

            if (truncate) {
                truncated = true;
                manifest.truncateBackupFile(backupFile.getFileId(), commitBadFiles);
                log.warn(msg("File truncated! overall.time(ms)=" + st.stop() + ", " + msg));
            } else {
                manifest.removeVersions(backupFile, fileHistory, toRemove, reverseOrder, commitBadFiles);
                log.warn(msg("Version(s) removed! overall.time(ms)=" + st.stop() + ", " + msg + ", FH after=" +
                        fileHistory));
            }

            // On a backup target the file is queued for retry; a CryptoException there is only
            // logged so the truncation result is still returned.
            if (isBackupTarget) {
                try {
                    resource.addForRetry(backupFile);
                } catch (final CryptoException e) {
                    log.warn(msg("CryptoException adding file for retry! " + backupFile + ", " + e));
                }
            }
        }
        return truncated;
    }

    private String msg(final String s) {
        return id + s;
    }

    /**
     * Each failure callback records the block's removal in the transaction log before delegating
     * to the superclass, which may throw BlockChecksumFailedException to end the restore.
     */
    private final class VerifyRestoreHandler extends RestoreTool.RestoreBlockHandler {
        private boolean ok = true;
        /**
         * Last block reported as failing during the restore, or null if none failed.
         */
        private Long removedBlockNumber;

        public VerifyRestoreHandler(final boolean validateBackupChecksum, final boolean validateSourceChecksum) {
            super(validateBackupChecksum, validateSourceChecksum);
        }

        @Override
        public void backupBlockChecksumFailed(final BackupData backupData, final MD5Value checksum)
                throws RestoreTool.BlockChecksumFailedException {
            removeBlock(backupData, "Backup Checksum Failed");
            super.backupBlockChecksumFailed(backupData, checksum);
        }

        @Override
        public void sourceBlockChecksumFailed(final BackupData backupData, final MD5Value checksum)
                throws RestoreTool.BlockChecksumFailedException {
            removeBlock(backupData, "Source Checksum Failed");
            super.sourceBlockChecksumFailed(backupData, checksum);
        }

        @Override
        public void restoreDecryptFailed(final BackupData backupData, final CryptoException e) {
            removeBlock(backupData, "Decrypt Failed");
            super.restoreDecryptFailed(backupData, e);
        }

        @Override
        public void restoreInflateFailed(final BackupData backupData, final CompressionIOException e) {
            removeBlock(backupData, "Inflate Failed");
            super.restoreInflateFailed(backupData, e);
        }

        /**
         * An IOException from the commit is logged, not rethrown, so removedBlockNumber is still
         * set and verifyBlocks still removes versions using that block.
         */
        private void removeBlock(final BackupData backupData, final String reason) {
            try {
                log.warn(msg("Removing block that failed to restore for reason=" + reason + ", " + backupData));
                manifest.getTxLog().commitTransaction(
                        new BlockRemoved(System.currentTimeMillis(), backupData.getBlockNumber()));
            } catch (final IOException e) {
                final DebugException d = new DebugException(msg("Exception removing block! " + backupData + ", " + e),
                        e);
                log.warn(d.getMessage(), d);
            }
            removedBlockNumber = backupData.getBlockNumber();
        }
    }

    /**
     * Fields are written directly by the enclosing class; fileHistory is set only on the path that
     * does not truncate.
     */
    public static final class VerifyFileHistoryResult {
        private FileHistory fileHistory;
        private boolean truncated;
        private boolean versionsRemoved;

        /**
         * @return the file history, or null if the file was truncated.
         */
        public FileHistory getFileHistory() {
            return fileHistory;
        }

        public boolean isTruncated() {
            return truncated;
        }

        public boolean isVersionsRemoved() {
            return versionsRemoved;
        }
    }

    public final static class VerifyBlocksResult {
        private TLongHashSet distinctBlocks;
        private boolean truncated;
        private boolean versionsRemoved;
        /**
         * Counts only blocks that failed during the simulated restore, not those found by the
         * block procedure.
         */
        private int numBadBlocks;

        public TLongHashSet getDistinctBlocks() {
            return distinctBlocks;
        }

        public boolean isTruncated() {
            return truncated;
        }

        public boolean isVersionsRemoved() {
            return versionsRemoved;
        }

        public int getNumBadBlocks() {
            return numBadBlocks;
        }
    }
}
