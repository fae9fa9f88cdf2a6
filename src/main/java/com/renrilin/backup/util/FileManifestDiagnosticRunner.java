/*
 * Walks a backup root, or a single numbered archive directory, and for each archive folder opens
 * its cpfmf/cphdf manifest pair to count entry kinds and build file-size and version histograms.
 * The constructor reads the system properties once. execute picks archive directories through
 * getComputerDirs, then calls diagnoseFMF on each one. diagnoseFMF feeds the shared Stats and the
 * overall FileSizeCache, and also builds a fresh FileSizeCache for that archive alone. The fields
 * are never reset, so one runner instance carries its totals from one execute call into the next.
 * A failure in one archive is logged and the loop moves on to the next.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.exception.DebugException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

/**
 * Given a starting directory, searches all child directories looking for LorbeTec guid directories. For each one found,
 * a file manifest diagnostic is performed on it.
 */
public class FileManifestDiagnosticRunner {
    private static final Logger log = LoggerFactory.getLogger(FileManifestDiagnosticRunner.class.getName());

    /**
     * Upper bound on numComputers before execute stops; the default of Integer.MAX_VALUE leaves
     * the run effectively unbounded.
     */
    private final int numToCheck;
    /**
     * Stays null unless throttleRate is set, in which case diagnoseFMF calls throttle() once per
     * manifest entry.
     */
    private ThrottlerManager.ThrottlerInstance throttlerInstance;
    /**
     * Shared by every archive in the run and printed once at the end of execute.
     */
    private final Stats stats = new Stats();
    /**
     * Accumulates live files across all archives, alongside the per-archive cache that diagnoseFMF
     * creates.
     */
    private final FileSizeCache overallFileSizeCache = new FileSizeCache();
    private final boolean logMaxVersions;

    public FileManifestDiagnosticRunner() {
        // The number to check in this invocation
        numToCheck = SystemProperties.getOptionalInt("numToCheck", Integer.MAX_VALUE);
        // Allows you to throttle the amount of CPU consumed
        Integer throttleRate = SystemProperties.getOptionalInt("throttleRate");
        if (throttleRate != null) {
            // Make sure the value is within the bounds
            if (throttleRate < 1 || throttleRate > 100) {
                // Validating here makes a bad value fail at construction, before any directory is
                // scanned.
                throw new RuntimeException("Invalid 'throttleRate'!  Must be 1-100.  throttleRate=" + throttleRate);
            }
            ThrottlerManager t = new ThrottlerManager(1000L);
            // The run duration is throttleRate*10 against the 1000 given to the manager, so
            // throttleRate 25 gives 250 of 1000 and 100 gives the full 1000.
            t.setRunDuration(throttleRate * 10);
            throttlerInstance = t.getInstance();
        }
        logMaxVersions = SystemProperties.getOptionalBoolean("logMaxVersions", false);
    }

    /**
     * @param guidFile optional file containing list of guids to run. Guids have to be in the startingDir.
     */
    public void execute(File startingDir, File guidFile) {
        Stopwatch st = new Stopwatch();
        log.info("STARTING FILE MANIFEST DIAGNOSTICS for startingDir=" + startingDir);
        if (!startingDir.isDirectory()) {
            log.warn("Starting point dir is not a directory! " + startingDir);
            return;
        }

        // Returns either just startingDir, the guid-file entries, or the matching direct children,
        // depending on which case applies.
        File[] computerDirs = getComputerDirs(startingDir, guidFile);
        int num = computerDirs.length;
        log.info("#computerDirs=" + num);
        if (num == 0) {
            log.warn("**** NO COMPUTERS FOUND **** in " + startingDir);
        }

        for (int i = 0; i < computerDirs.length; i++) {
            File computerDir = computerDirs[i];
            log.debug((i + 1) + "/" + num + "; computerDir=" + computerDir);
            try {
                // The parsed value only feeds the debug line. A name of 15+ digits that is too
                // large for a long throws NumberFormatException, which the catch below counts in
                // numExceptions.
                long guid = Long.valueOf(computerDir.getName()).longValue();
                log.debug(guid
                        + ": ------------------------------------------------------------------------------------------");
                // Counted before diagnosis, so with numToCheck=3 the loop breaks right after the
                // third archive, even if that archive was skipped for missing files.
                stats.numComputers++;
                diagnoseFMF(computerDir);
                if (stats.numComputers >= numToCheck) {
                    log.info("Reached limit to check. numToCheck=" + numToCheck);
                    break;
                }
            } catch (Throwable e) {
                // We don't want any 1 computer to ruin the whole run
                log.warn("Exception checking computerDir=" + computerDir + ", " + e, e);
                // Most manifest errors are already caught inside diagnoseFMF, so this counter
                // mainly sees failures outside it, such as the guid parse.
                stats.numExceptions++;
            }
        }
        log.info("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        log.info("DONE with FILE MANIFEST DIAGNOSTICS for startingDir=" + startingDir + ", time(ms)=" + st.stop());
        log.info("" + stats);
        // The overall histogram is printed once more here, covering every archive diagnosed.
        overallFileSizeCache.logStats();
    }

    /**
     * Gets all the child directories of this dir that look like LorbeTec guid directories. Remember that this can also
     * be exercised on 1 guid directory.
     * 
     * @param guidFile optional
     */
    private File[] getComputerDirs(File startingDir, File guidFile) {
        // The starting dir itself may be a single guid folder
        if (isValidGuidDir(startingDir)) {
            // A matching startingDir short-circuits the lookup: the guid file and the children are
            // then ignored.
            log.info("Starting dir IS a guid folder, using it - startingDir=" + startingDir);
            return new File[] { startingDir };
        }

        ArrayList<File> files = new ArrayList<File>();
        if (guidFile != null) {
            try {
                // Each line is trimmed and resolved under startingDir. Lines naming a missing,
                // non-directory or non-numeric folder are logged and skipped, while a guid listed
                // twice is added and diagnosed twice.
                BufferedReader reader = new BufferedReader(new FileReader(guidFile));
                String guid;
                while ((guid = reader.readLine()) != null) {
                    guid = guid.trim();
                    File computerDir = new File(startingDir + "/" + guid);
                    if (!computerDir.exists() || !computerDir.isDirectory() || !isValidGuidDir(computerDir)) {
                        log.warn("Invalid guid from guid file! guid=" + guid + ", computerDir=" + computerDir);
                        continue;
                    }
                    files.add(computerDir);
                }
                reader.close();
            } catch (Exception e) {
                // A read error is only printed, and the directories collected before it are still
                // returned, so the run goes on with a partial list.
                e.printStackTrace();
            }
        } else {
            // Enumerating the dirs
            File[] children = startingDir.listFiles();
            // Only direct children are examined; deeper directories are not searched.
            for (File child : children) {
                // Only check sub-directories
                if (child.isDirectory()) {
                    if (!isValidGuidDir(child)) {
                        log.trace("This is not a computer backup repository root: " + child.getAbsolutePath());
                    } else {
                        files.add(child);
                    }
                }
            }
        }
        return files.toArray(new File[files.size()]);
    }

    private static boolean isValidGuidDir(File dir) {
        // Pattern.matches needs the whole name to be digits, at least 15 of them:
        // "123456789012345" passes, while "12345" and "x123456789012345" do not.
        return Pattern.matches("\\d{15,}", dir.getName());
    }

    /**
     * Runs diagnosis on 1 file manifest.
     */
    private void diagnoseFMF(File computerDir) throws Throwable {
        // Sanity checking that the fmf and hdf files exist
        String fmfPath = computerDir + "/" + "cpfmf";
        String hdfPath = computerDir + "/" + "cphdf";
        // Both files are required. If either is missing, the archive only adds to numMissingFiles
        // and is not opened.
        if (!(new File(fmfPath).exists()) || !(new File(hdfPath).exists())) {
            log.warn("fmf or hdf missing!");
            stats.numMissingFiles++;
            return;
        }

        // Separate cache for this archive
        FileSizeCache fileSizeCache = new FileSizeCache();

        try {
            FileManifest fmf = new FileManifest(fmfPath, hdfPath);
            try {
                fmf.open();

                // We can't get the lock on this FMF right now
                if (!fmf.isLocked()) {
                    // A manifest opened without its lock is counted here but is still read and
                    // diagnosed below.
                    stats.numFailedToLock++;
                }
                stats.numDiagnosed++;

                int numEntries = fmf.getNumEntries();
                int entryCount = 0;
                // Enumerate through all the entries in this file manifest
                IOIterator<FileManifest.FileManifestEntry> iter = fmf.fileManifestEntryIterator(true);
                while (iter.hasNext()) {
                    FileManifest.FileManifestEntry entry = iter.next();
                    entryCount++;

                    if (throttlerInstance != null) {
                        // Throttling per entry spreads the pause across large manifests instead of
                        // between archives.
                        throttlerInstance.throttle();
                    }

                    // Progress line every 100,000 entries; a 250,000-entry manifest logs at 100000
                    // and 200000.
                    if ((entryCount % 100000) == 0) {
                        log.info("  " + entryCount + "/" + numEntries);
                    }

                    // For counting
                    if (entry.isRemoved()) {
                        // Removed entries
                        stats.numRemoved++;
                        // Removed entries are skipped before their version is read, so they never
                        // reach the deleted or type counters.
                        continue;
                    }

                    SecureFileVersion sfv = entry.getSecureFileVersion();

                    Version v = sfv.getVersion();
                    // Deleted entries fall through and are still counted by type below, but only
                    // non-deleted files reach the size caches.
                    if (v.isDeleted()) {
                        stats.numDeleted++;
                    }

                    // The else-if chain gives each entry at most one type counter; an entry
                    // matching none of the four adds to no type count.
                    if (sfv.isFile()) {
                        stats.numFiles++;

                        // Just the active
                        if (!v.isDeleted()) {
                            FileId fileId = entry.getFileId();
                            long sourceLength = v.getSourceLength();
                            // The history is looked up through the entry's pointer only for live
                            // files, and its version count is the value fed to both caches.
                            FileHistory fileHistory = fmf.getFileHistory(entry.getFileHistoryPointer());
                            int numVersions = fileHistory.getNumVersions();
                            fileSizeCache.addFile(fileId, sourceLength, numVersions);
                            overallFileSizeCache.addFile(fileId, sourceLength, numVersions);
                        }
                    } else if (sfv.isDirectory()) {
                        stats.numDirs++;
                    } else if (sfv.isSymlink()) {
                        stats.numSymlinks++;
                    } else if (sfv.isResourceFile()) {
                        stats.numResourceFiles++;
                    }
                }

            } finally {
                // Closing in finally releases the manifest even when iteration fails, before the
                // outer catch logs the error.
                fmf.close();
            }
            // Printed only when iteration completes. The overall cache printed right after shows
            // running totals up to this archive.
            log.info("---- archive stats ----");
            fileSizeCache.logStats();
            log.info("==== overall stats ====");
            overallFileSizeCache.logStats();
        } catch (Throwable e) {
            // We want to keep running even if the FMF fails to open. keep going!
            DebugException d = new DebugException("Exception diagnosing file manifest for " + computerDir + ", " + e, e);
            // Logged and swallowed without touching stats.numExceptions, so execute continues with
            // the next archive.
            log.warn(d.getMessage(), d);
        }
    }

    // Tracking the counts - this contains everything from all the computers run through this time
    public static class Stats {
        /**
         * Includes archives skipped for missing files, whereas numDiagnosed counts only manifests
         * that opened.
         */
        private long numComputers;
        private long numDiagnosed;
        private long numMissingFiles;
        private long numFailedToLock;
        private long numExceptions;
        /**
         * Includes deleted file entries, which numDeleted also counts.
         */
        private long numFiles;
        private long numDirs;
        private long numSymlinks;
        private long numResourceFiles;
        private long numDeleted;
        private long numRemoved;

        @Override
        public String toString() {
            // All counters go on one line in declaration order.
            StringBuffer buffer = new StringBuffer();
            buffer.append("Stats[");
            buffer.append("numComputers = ").append(numComputers);
            buffer.append(", numDiagnosed = ").append(numDiagnosed);
            buffer.append(", numMissingFiles = ").append(numMissingFiles);
            buffer.append(", numFailedToLock = ").append(numFailedToLock);
            buffer.append(", numExceptions = ").append(numExceptions);
            buffer.append(", numFiles = ").append(numFiles);
            buffer.append(", numDirs = ").append(numDirs);
            buffer.append(", numSymlinks = ").append(numSymlinks);
            buffer.append(", numResourceFiles = ").append(numResourceFiles);
            buffer.append(", numDeleted = ").append(numDeleted);
            buffer.append(", numRemoved = ").append(numRemoved);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Histogram of live files keyed by size class, each key mapping to a Bucket. It is an inner
     * class so that addFile can read the runner's logMaxVersions.
     */
    private class FileSizeCache {
        /**
         * The TreeMap keeps keys ascending, so logStats prints from the -1 empty-file bucket up to
         * the largest size class.
         */
        private final Map<Integer, Bucket> sizes = new TreeMap<Integer, Bucket>();

        public void addFile(FileId fileId, long fileLength, int numVersions) {
            // Bucket by the power of two covering the length; empty files go to -1
            Integer i = fileLength > 0 ? (int) Math.ceil(MathUtils.log2(fileLength)) : -1;
            Bucket b = sizes.get(i);
            // The first file in a size class creates its bucket.
            if (b == null) {
                b = new Bucket();
                sizes.put(i, b);
            }
            b.numFiles++;
            b.numVersions += numVersions;
            // Despite the name, these counters take any file with more than one version, so a
            // 5-version file adds 1 to numFilesWith2Versions and 5 to
            // numVersionsOfFilesWith2Versions.
            if (numVersions > 1) {
                b.numFilesWith2Versions++;
                b.numVersionsOfFilesWith2Versions += numVersions;
            }
            // Log max version number for an archive (default is to turn this off)
            if (numVersions > b.maxVersions) {
                b.maxVersions = numVersions;
                if (logMaxVersions) {
                    log.info("New maxVersions=" + b.maxVersions + ", fileId=" + fileId);
                }
            }
        }

        public void logStats() {
            // The header columns follow the order of the values in each row below.
            log.info("b, bytes, numFiles, numVersions, avgNumVersions, numFiles2, numVersions2, avgNumVersions2, max");
            // With "#", 2^key prints without decimals: key 10 shows 1024, and key -1 gives 0.5,
            // which rounds to 0.
            DecimalFormat bytesFormat = new DecimalFormat("#");
            DecimalFormat avgFormat = new DecimalFormat("#.00");
            for (Integer key : sizes.keySet()) {
                Bucket v = sizes.get(key);
                // The averages are versions over files via MathUtils.getRatio; 4 files with 10
                // versions show 2.50.
                double avgNumVersions = MathUtils.getRatio(v.numVersions, v.numFiles);
                double avgNumVersions2 = MathUtils.getRatio(v.numVersionsOfFilesWith2Versions, v.numFilesWith2Versions);
                log.info(key + ", " + bytesFormat.format(Math.pow(2, key)) + ", " + v.numFiles + ", " + v.numVersions
                        + ", " + avgFormat.format(avgNumVersions) + ", " + v.numFilesWith2Versions + ", "
                        + v.numVersionsOfFilesWith2Versions + ", " + avgFormat.format(avgNumVersions2) + ", "
                        + v.maxVersions);
            }
        }

        /**
         * Counters for one size class, updated only by addFile.
         */
        private class Bucket {
            long numFiles;
            long numVersions;
            long numFilesWith2Versions;
            long numVersionsOfFilesWith2Versions;
            long maxVersions;
        }
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: java " + FileManifestDiagnosticRunner.class.getName()
                    + " <startingDir> <logLevel> [<guidFile>]");
            System.out.println("Where: ");
            System.out
            .println("- startingDir => starting dir that includes multiple guid folders or a specific guid folder ");
            System.out.println("- logLevel => the Java logging level (OFF,SEVERE,WARNING,INFO,FINE,FINER,FINEST)");
            System.out
            .println("- guidFile => optional file contain a list of guids to run (must exist in the startingDir)");
            System.out.println("Optional system properties: ");
            System.out.println("- numToCheck => the number to check in this run");
            System.out
            .println("- throttleRate => the throttler rate between 1 and 100 (100% means run the entire cycle)");
            System.out.println("- logMaxVersions(true|false) => log the max versions, default is false");
            // Printing usage exits with status 0 when the start directory or the log level is
            // missing.
            System.exit(0);
        }
        // Made absolute so that logged paths and the guid directories built under it are absolute.
        File startingDir = new File(args[0]).getAbsoluteFile();
        // log4j's Level.toLevel falls back to DEBUG for a name it does not recognize.
        Level lvl = Level.toLevel(args[1]);
        Layout42.configureConsoleOnly(lvl);
        File guidFile = null;
        if (args.length > 2) {
            String name = args[2];
            // An empty third argument leaves guidFile null, so the children of startingDir are
            // enumerated instead.
            if (LangUtils.hasValue(name)) {
                guidFile = new File(name);
            }
        }
        // The constructor reads the system properties at this point, so they must be passed as -D
        // flags when the JVM starts.
        new FileManifestDiagnosticRunner().execute(startingDir, guidFile);
    }

}
