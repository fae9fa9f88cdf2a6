/*
 * Command-line tool that runs archive maintenance on one computer archive directory outside any
 * scheduler. It checks the directory name, builds a ManifestConfiguration and initializes a
 * ManifestManager. It wraps the manager in a Resource that mostly logs or returns fixed answers,
 * then runs an ArchiveMaintenanceJob whose Control never interrupts it. Reduce is enabled only
 * when the manager supplies both path sets and a retention policy, and the archive's reduce state
 * is queued before the run. Every failure is logged and swallowed, so the caller gets no error
 * back.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

public class ArchiveMaintenanceUtility {

    private static final Logger log = LoggerFactory.getLogger(ArchiveMaintenanceUtility.class.getName());

    
    /**
     * Precondition: computerDir must be an existing directory. Otherwise the method warns and
     * returns without touching anything.
     */
    public void maintainArchive(File computerDir, boolean isBackupTarget, long destinationGuid) {
        if (!computerDir.isDirectory()) {
            log.warn("Not a directory! " + computerDir);
            return;
        }
        Stopwatch st = new Stopwatch();
        log.info("Starting archive maintenance for " + computerDir);
        // The directory name must be eight or more digits. For example, "12345678" passes, while
        // "1234567" and "abc12345678" stop here with an info message.
        if (!Pattern.matches("\\d{8,}", computerDir.getName())) {
            log.info("This is not a computer archive dir: " + computerDir.getAbsolutePath());
            return;
        }
        try {
            // The digit pattern has no upper bound, so a name longer than Long can hold (for
            // example twenty digits) makes Long.valueOf throw. The outer catch then logs it.
            long guid = Long.valueOf(computerDir.getName());
            ManifestConfiguration config = new ManifestConfiguration(computerDir.getAbsolutePath(), 
                guid, destinationGuid, isBackupTarget, false, 4242538496L);
            config.setVerifyBlocksLoadFactor(new BackupConfig().verifyBlocksLoadFactor.getValue().floatValue());
            ManifestManager mgr = ManifestManager.getInstance(config);
            // If initialization returns false, nothing else runs: no job, no reduce state change,
            // just a warning.
            boolean initialized = mgr.initialize();
            if (initialized) {
                Resource resource = new Resource(mgr);
                // check() never throws, so the job is never stopped through this control and runs
                // until it finishes on its own.
                Control c = new Control() {
                    @Override
                    public void check() throws ControlException {
                    }
                };
                ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, c);
                
                Collection<SecurePathSet> pathSets = mgr.getSecurePathSets();
                RetentionPolicy retentionPolicy = mgr.getRemoteRetentionPolicy();
                // Both values must be non-null before reduce is enabled. If either is missing, the
                // job still runs, just without reduce, and the warning shows which one was null.
                if (pathSets != null && retentionPolicy != null) {
                    job.enableReduce(retentionPolicy, pathSets);
                } else {
                    log.warn("Can't reduce! Missing path set or retention policy! - " + 
                        "retentionPolicy=" + retentionPolicy + ", pathSets=" + pathSets);
                }
                BackupArchiveProperties props = mgr.getProperties();
                // The state is set to QUEUED and stored only when the archive is not already
                // reducing, so an existing reducing state is left as it is.
                if (!props.isReducing()) {
                    log.info("Setting ReduceState to QUEUED");
                    props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
                }
        
                boolean completed = true;
                completed = job.runJob();
                log.info("DONE with archive maintenance for " + computerDir + 
                    ", time(ms)=" + st.stop() +
                    ", completed=" + completed);

                Manifest manifest = mgr.openManifest();
                mgr.closeManifest(manifest);
                
            } else {
                log.warn("FAILED TO INITIALIZE! - mgr=" + mgr);
            }
        } catch (Throwable e) {
            log.warn("Exception for computerDir=" + computerDir + ", " + e, e);
        }        
    }
    
    /**
     * Adapter that supplies the job's callbacks from one ManifestManager. Corruption and
     * validation-needed events are only logged. Maintenance stats are not kept: the getter returns
     * null and the setter ignores its argument. Free space is reported as Long.MAX_VALUE,
     * setOutOfSpace always returns true, and the retry and ready callbacks do nothing.
     */
    private static class Resource implements ArchiveMaintenanceJob.IArchiveMaintenanceResource {

        private final ManifestManager manifestManager;

        public Resource(ManifestManager manifestManager) {
            this.manifestManager = manifestManager;
        }

        @Override
        public void corruptionDetected(long timestamp, int numFilesRemoved, long numBadBlocks) {
            log.warn("Corruption Detected! numFilesRemoved=" + numFilesRemoved + ", numBadBlocks=" + numBadBlocks +
                ", " + manifestManager);
        }

        public ManifestManager getManifestManager() {
            return manifestManager;
        }

        @Override
        public DataKey getPrivateKey(DataKeyInfo dataKeyInfo) {
            return null;
        }

        public boolean isBackupTarget() {
            return manifestManager.isBackupTarget();
        }

        public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
            return null;
        }

        public void setArchiveMaintenanceStats(ArchiveMaintenanceStats state) {
        }

        @Override
        public void validationNeeded() {
            log.warn("Validation Needed! " + manifestManager);
        }

        public long getEstimatedFreeSpace() {
            return Long.MAX_VALUE;
        }

        public boolean setOutOfSpace(OutOfSpaceStats stats) {
            return true;
        }

        public void addForRetry(SecureBackupFile secureBackupFile) {
        }

        public void backupReady() {
        }

        public void backupNotReady() {
        }
        
        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Resource[");
            buffer.append(manifestManager);
            buffer.append("]");
            return buffer.toString();
        }
        
    }
    
    /**
     * Requires exactly three arguments; otherwise it prints usage and exits with status 0.
     * Boolean.parseBoolean treats anything but "true" (any case) as false. A non-numeric guid
     * makes Long.parseLong throw before maintenance starts.
     */
    public static void main(String[] args) {
        if (args.length != 3) {
            System.out.println("Usage: java " + ArchiveMaintenanceUtility.class.getName() + 
                " <archiveDir> <isBackupTarget true|false> <destinationGuid>");
            System.exit(0);
        }
        
        Layout42.configureConsoleOnly(Level.DEBUG);
        TestLibPath.addTestDir();

        File dir = new File(args[0]);
        boolean isBackupTarget = Boolean.parseBoolean(args[1]);
        long destinationGuid = Long.parseLong(args[2]);
        
        new ArchiveMaintenanceUtility().maintainArchive(dir, isBackupTarget, destinationGuid); 
    }
}
