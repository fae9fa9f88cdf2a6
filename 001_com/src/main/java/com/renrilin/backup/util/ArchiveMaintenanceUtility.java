/*
 * Runs one maintenance pass over a single computer archive directory from the command line. main
 * parses three arguments and calls maintainArchive, which validates the directory name and builds
 * a ManifestConfiguration from it. It then initializes a ManifestManager and hands a Resource
 * adapter plus a no-op Control to an ArchiveMaintenanceJob. Reduce is enabled only when both the
 * path sets and the remote retention policy exist, and the reduce state is queued before the job
 * runs.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.Manifest2;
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

/**
 * Utility that can run maintenance on an archive.
 */
public class ArchiveMaintenanceUtility {

	private static final Logger log = LoggerFactory.getLogger(ArchiveMaintenanceUtility.class.getName());

	/**
	 * Returns quietly unless the argument is a directory whose whole name is eight or more digits:
	 * "12345678" passes, while "1234567" or "a12345678" do not, because Pattern.matches must match
	 * the entire name.
	 */
	public void maintainArchive(File computerDir, boolean isBackupTarget, long destinationGuid) {
		if (!computerDir.isDirectory()) {
			log.warn("Not a directory! " + computerDir);
			return;
		}
		Stopwatch st = new Stopwatch();
		log.info("Starting archive maintenance for " + computerDir);
		if (Pattern.matches("\\d{8,}", computerDir.getName()) == false) {
			log.info("This is not a computer archive dir: " + computerDir.getAbsolutePath());
			return;
		}
		try {
			// The digit check does not bound the length, so a name of twenty or more digits
			// overflows Long.valueOf and throws NumberFormatException, which the Throwable catch
			// below logs.
			long guid = Long.valueOf(computerDir.getName());
			ManifestConfiguration config = new ManifestConfiguration(computerDir.getAbsolutePath(), guid, destinationGuid, isBackupTarget,
					false, 4242538496L);
			ManifestManager mgr = ManifestManager.getInstance(config);
			boolean initialized = mgr.initialize();
			if (initialized) {
				Resource resource = new Resource(mgr);
				// check never throws, so nothing outside the job can ask it to stop early.
				Control c = new Control() {
					public void check() throws ControlException {
					}
				};
				ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, c);
				Collection<SecurePathSet> pathSets = mgr.getSecurePathSets();
				RetentionPolicy retentionPolicy = mgr.getRemoteRetentionPolicy();
				// Without both the path sets and the retention policy the job still runs, only
				// with reduce left disabled.
				if (pathSets != null && retentionPolicy != null) {
					job.enableReduce(retentionPolicy, pathSets);
				} else {
					log.warn("Can't reduce! Missing path set or retention policy! - retentionPolicy=" + retentionPolicy + ", pathSets="
							+ pathSets);
				}
				BackupArchiveProperties props = mgr.getProperties();
				// The reduce state is queued only when the archive is not already reducing;
				// store() persists the change to the properties before runJob reads them.
				if (!props.isReducing()) {
					log.info("Setting ReduceState to QUEUED");
					props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
				}
				boolean completed = true;
				// The result is only logged; the method returns void either way.
				completed = job.runJob();
				log.info("DONE with archive maintenance for " + computerDir + ", time(ms)=" + st.stop() + ", completed=" + completed);
				Manifest2 manifest = mgr.openManifest();
				mgr.closeManifest(manifest);
			} else {
				log.warn("FAILED TO INITIALIZE! - mgr=" + mgr);
			}
		} catch (Throwable e) {
			log.warn("Exception for computerDir=" + computerDir + ", " + e, e);
		}
	}

	public static void main(String[] args) {
		// A wrong argument count prints usage and exits with status 0.
		if (args.length != 3) {
			System.out.println("Usage: java " + ArchiveMaintenanceUtility.class.getName() + " <archiveDir> <isBackupTarget true|false> <destinationGuid>");
			System.exit(0);
		}
		Layout42.configureConsoleOnly(Level.DEBUG);
		TestLibPath.addTestDir();
		File dir = new File(args[0]);
		// parseBoolean gives false for anything but "true" in any case, while parseLong throws
		// NumberFormatException on a bad guid before any logging of the archive starts.
		boolean isBackupTarget = Boolean.parseBoolean(args[1]);
		long destinationGuid = Long.parseLong(args[2]);
		ArchiveMaintenanceUtility maintutil = new ArchiveMaintenanceUtility();
		maintutil.maintainArchive(dir, isBackupTarget, destinationGuid);
	}

	/**
	 * Callback adapter the job uses: it delegates the manifest manager and isBackupTarget to the
	 * wrapped manager, and every other method logs, returns a fixed value or does nothing.
	 */
	private static class Resource implements ArchiveMaintenanceJob.IArchiveMaintenanceResource {

		private final ManifestManager manifestManager;

		public Resource(ManifestManager mgr) {
			this.manifestManager = mgr;
		}

		public void corruptionDetected(long timestamp, int numFilesRemoved, long numBadBlocks) {
			log.warn("Corruption Detected! numFilesRemoved=" + numFilesRemoved + ", numBadBlocks=" + numBadBlocks + ", " + manifestManager);
		}

		public ManifestManager getManifestManager() {
			return this.manifestManager;
		}

		/**
		 * Returns null for any key info.
		 */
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

		public void validationNeeded() {
			log.warn("Validation Needed! " + manifestManager);
		}

		/**
		 * Reports unlimited free space, and setOutOfSpace below always answers true.
		 */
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
}
