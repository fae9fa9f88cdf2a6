/*
 * Scans every entry of a manifest's file manifest once per diagnose() call: removed entries are
 * only counted, and when duplicate-version checking is on, each entry's file history is asked for
 * duplicate versions. If a restore tool has been set, the first duplicate is test-restored to
 * confirm it is broken. The setters for throttler, verify flag and restore tool must be called
 * before diagnose() to have any effect, and the throttler is invoked after each entry. Results are
 * kept in counters read through the getters and toString().
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.maintenance.RestoreVerifier;
import com.renrilin.exception.DebugException;
import com.renrilin.io.IOIterator;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.ThrottlerManager;

import java.io.IOException;
import java.util.List;

public final class FileManifestDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(FileManifestDiagnostics.class.getName());

    private final long guid;
    private final Manifest manifest;
    private final FileManifest fmf;

    // Attributes/status.
    private long numEntries;
    private int numRemoved;
    /**
     * Counts entries with at least one duplicate, one per entry however many versions are flagged;
     * the two counters below count a subset of these entries.
     */
    private long numDuplicatesVersions;
    /**
     * Confirmed means either no good version would remain or the restore check failed, so it is
     * never less than numDuplicatesVersionsFailedToRestore.
     */
    private long numDuplicatesVersionsConfirmed;
    private long numDuplicatesVersionsFailedToRestore;

    /**
     * Defaults to false, in which case diagnose() only counts removed entries.
     */
    private boolean verifyDuplicateVersions;

    // Throttler info/config.
    private ThrottlerManager.ThrottlerInstance throttlerInstance;

    // Tools for diagnosing.
    private RestoreTool restoreTool;

    public FileManifestDiagnostics(final long guid, final Manifest manifest) {
        this.guid = guid;
        this.manifest = manifest;
        this.fmf = manifest.getFileManifest();
    }

    /**
     * Set ThrottlerInstance for the various scans over the manifest. Maintenance.
     * 
     * @param throttlerInstance
     */
    public void setThrottlerInstance(final ThrottlerManager.ThrottlerInstance throttlerInstance) {
        this.throttlerInstance = throttlerInstance;
    }

    /**
     * With no throttler set, entries are processed back to back.
     */
    private final void throttle() {
        if (this.throttlerInstance != null) {
            this.throttlerInstance.throttle();
        }
    }

    public void setVerifyDuplicateVersions(final boolean verifyDuplicateVersions) {
        this.verifyDuplicateVersions = verifyDuplicateVersions;
    }

    public void setRestoreTool(final RestoreTool restoreTool) {
        this.restoreTool = restoreTool;
    }

    /**
     * Perform actual diagnosis. Scans every file manifest entry and, if enabled, checks its file history for duplicate versions.
     */
    public void diagnose() {
        try {
            log.debug(ld("Start diagnosing FMF"));
            Stopwatch st = new Stopwatch();
            // Taken from the file manifest before the scan rather than counted while iterating,
            // and overwritten on each call, while the other counters keep adding up across calls.
            this.numEntries = this.fmf.getNumEntries();

            // filemanifest scan
            log.debug(ld("numEntries=" + this.numEntries));
            IOIterator<FileManifest.FileManifestEntry> iter = this.fmf.fileManifestEntryIterator(true);
            while (iter.hasNext()) {
                final FileManifest.FileManifestEntry entry = iter.next();
                diagnoseEntry(entry);
                throttle();
            } // end: while

            // Done!
            st.stop();
            log.info(ld("DONE diagnosing FMF! " + st + " * " + this + "; " + this.fmf));
        } catch (IOException e) {
            final DebugException d = new DebugException("Exception diagnosing FMF! " + this.fmf + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    private void diagnoseEntry(final FileManifest.FileManifestEntry entry) throws IOException {
        if (entry.isRemoved()) {
            ++this.numRemoved;
            return;
        }

        // Duplicate versions.
        if (this.verifyDuplicateVersions) {
            // An entry whose history pointer yields no FileHistory is skipped without being
            // counted.
            final FileHistory fh = this.fmf.getFileHistory(entry.getFileHistoryPointer());
            if (fh != null) {
                final FileHistory.DuplicateVersionResult result = fh.getDuplicateVersionDatas();
                if (result.hasDuplicate()) {
                    final List<VersionData> toRemove = result.getToRemove();
                    ++this.numDuplicatesVersions;

                    final Version duplicateVersion = result.getDuplicateVersion();
                    boolean confirmed = false;
                    // A null list means every version not flagged as duplicate is a deleted one
                    // (e.g. a live version followed only by its duplicates and deletions), so the
                    // entry counts as confirmed without a restore test.
                    if (toRemove == null) {
                        log.info(ld("WARNING> NO VERSIONS LEFT! " + entry));
                        ++this.numDuplicatesVersionsConfirmed;
                        confirmed = true;
                    } else { // See which fail to restore.
                        if (this.restoreTool != null) { // Test duplicate versions to confirm...
                            // Holds because getDuplicateVersionDatas adds the first duplicate it
                            // finds to toRemove before any later version.
                            assert(duplicateVersion.getTimestamp() == toRemove.get(0).getTimestamp());

                            final RestoreVerifier verifier = new RestoreVerifier(throttlerInstance, restoreTool);
                            final RestoreTool.RestoreBlockHandler blockHandler = new RestoreTool.RestoreBlockHandler(false, false);

                            // Only the first duplicate version is restored and checked; the later
                            // versions in toRemove are counted but not tested individually.
                            final boolean ok = verifier.verify(this.manifest, entry.getSecureFileVersion().getBackupFile(), duplicateVersion, fh, blockHandler);
                            if (!ok) { // Failed.
                                log.info(ld("WARNING> FILE RESTORE CHECKSUM FAILED! " + entry));

                                ++this.numDuplicatesVersionsConfirmed;
                                ++this.numDuplicatesVersionsFailedToRestore;
                                confirmed = true;
                            }
                        } else {
                            // Without a restore tool the duplicate is still counted in
                            // numDuplicatesVersions but never confirmed.
                            log.debug(ld("Unable to confirm duplicate fails, no restore tool! " + entry));
                        }
                    }

                    log.info(ld("WARNING> DUPLICATE VERSIONS FOUND! " + (confirmed ? "CONFIRMED" : "NOT confirmed") + " " + entry + ", #toRemove="
                                + (toRemove != null ? Integer.valueOf(toRemove.size()) : null)) + ", DUPLICATE VERSION: " + duplicateVersion);
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // GET ADMIN INFO
    // ////////////////////////////////////////////////////////////////////////

    public long getNumEntries() {
        return this.numEntries;
    }

    public long getNumDuplicatesVersionsFailedToRestore() {
        return this.numDuplicatesVersionsFailedToRestore;
    }

    // ////////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    // ////////////////////////////////////////////////////////////////////////

    private final String ld(final String msg) {
        // Prefixes every diagnostic log line with the guid so output from several manifests can be
        // told apart.
        return "FMF:Diagnostics: " + this.guid + "; " + msg;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("FileManifestDiagnostics[");
        buffer.append("guid = ").append(this.guid);
        buffer.append(", numEntries = ").append(this.numEntries);
        buffer.append(", numRemoved = ").append(this.numRemoved);
        buffer.append(", numDuplicatesVersions = ").append(this.numDuplicatesVersions);
        buffer.append(", numDuplicatesVersionsConfirmed = ").append(this.numDuplicatesVersionsConfirmed);
        buffer.append(", numDuplicatesVersionsFailedToRestore = ").append(this.numDuplicatesVersionsFailedToRestore);
        buffer.append("]");
        return buffer.toString();
    }
}
