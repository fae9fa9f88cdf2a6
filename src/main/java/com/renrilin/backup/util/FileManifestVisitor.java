/*
 * Walks the computer archive directories under a starting directory and opens each one's file
 * manifest, plus its block archive when asked. It feeds every non-removed entry to a
 * caller-supplied FileVisitor and tallies counts in Stats. A run calls startArchives once with the
 * directory list; then, per guid, startGuid, visit for each entry and finishGuid, after which the
 * manifest is closed. The optional system properties numToCheck and throttleRate cap how many
 * computers are walked and pace the entry loop.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.exception.DebugException;
import com.renrilin.io.IOIterator;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * <p>
 * Utility to iterate through FMFs
 * </p>
 * 
 */
public class FileManifestVisitor {

	private static final Logger log = LoggerFactory.getLogger(FileManifestVisitor.class.getName());

	/**
	 * Checked after a computer is visited, so numToCheck=2 visits two computers and then stops.
	 */
	private final int numToCheck;
	private ThrottlerManager.ThrottlerInstance throttlerInstance;

	/**
	 * Counters are written only by the enclosing visitor and exposed only through toString, which
	 * execute logs at the end of a run.
	 */
	public static class Stats {
		private long numComputers;
		private long numFmfsVisited;
		private long numEntriesVisited;
		private long numMissingFiles;
		private long numFailedToLock;
		private long numExceptions;
		private long numRemoved;

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Stats[");
			buffer.append("numComputers = ").append(numComputers);
			buffer.append(", numFmfsVisited = ").append(numFmfsVisited);
			buffer.append(", numEntriesVisited = ").append(numEntriesVisited);
			buffer.append(", numMissingFiles = ").append(numMissingFiles);
			buffer.append(", numFailedToLock = ").append(numFailedToLock);
			buffer.append(", numExceptions = ").append(numExceptions);
			buffer.append(", numRemoved = ").append(numRemoved);
			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * execute calls startArchives once, then per guid startGuid, visit for each live entry and
	 * finishGuid only when startGuid returned true.
	 */
	public interface FileVisitor {
		public void visit(FileManifest.FileManifestEntry fme) throws DebugException, IOException, SQLException;

		public boolean startGuid(long guid, FileManifest fmf, IBlockArchive blockArchive, BackupServerProperties serverProps) throws SQLException, IOException;

		public void finishGuid(long guid, boolean finishedOkay) throws SQLException, IOException;

		public void startArchives(File[] archives);
	}

	private final Stats stats = new Stats();
	private FileVisitor visitor;

	private int logSeconds;

	public FileManifestVisitor(FileVisitor visitor) {
		this.visitor = visitor;
		numToCheck = SystemProperties.getOptionalInt("numToCheck", Integer.MAX_VALUE);
		Integer throttleRate = SystemProperties.getOptionalInt("throttleRate");
		if (throttleRate != null) {
			// A rate outside 1 to 100 fails construction; inside it, for example, 25 sets a run
			// duration of 250 on a ThrottlerManager built with 1000L.
			if (throttleRate < 1 || throttleRate > 100) {
				throw new RuntimeException("Invalid 'throttleRate'!  Must be 1-100.  throttleRate=" + throttleRate);
			}
			ThrottlerManager t = new ThrottlerManager(1 * 1000L);
			t.setRunDuration(throttleRate * 10);
			this.throttlerInstance = t.getInstance();
		}
	}

	/**
	 * logSeconds is kept in a field for the RateLogger made in visitFMFs; a non-directory start
	 * returns before startArchives is called.
	 */
	public void execute(File startingDir, File guidFile, boolean throwExceptions, boolean openBlockArchive, int logSeconds) throws IOException, DebugException, SQLException {
		log.info("Start visiting " + startingDir);

		this.logSeconds = logSeconds;
		if (!startingDir.isDirectory()) {
			log.warn("Starting point dir is not a directory! " + startingDir);
			return;
		}

		File[] computerDirs = getComputerDirs(startingDir, guidFile);
		int num = computerDirs.length;
		log.info("#computerDirs=" + num);
		if (num == 0) {
			log.warn("**** NO COMPUTERS FOUND **** in " + startingDir);
		}

		this.visitor.startArchives(computerDirs);

		for (int i = 0; i < computerDirs.length; i++) {
			File computerDir = computerDirs[i];
			log.debug((i + 1) + "/" + num + "; computerDir=" + computerDir);

			try {

				// Names come from getComputerDirs with fifteen or more digits, but twenty or more
				// overflow Long.valueOf; that NumberFormatException falls into the
				// RuntimeException branch.
				long guid = Long.valueOf(computerDir.getName());
				log.debug(guid + ": ------------------------------------------------------------------------------------------");
				// Counted before visiting, so a computer whose manifest files are missing still
				// counts toward numToCheck.
				stats.numComputers++;
				visitFMFs(guid, computerDir, openBlockArchive);
				if (stats.numComputers >= numToCheck) {
					log.info("Reached limit to check. numToCheck=" + numToCheck);
					break;
				}
			} catch (IOException ex) {
				log.warn("Exception checking computerDir=" + computerDir + ", " + ex, ex);
				stats.numExceptions++;
				// With throwExceptions false the failure is only counted and the loop moves to the
				// next computer.
				if (throwExceptions) {
					throw ex;
				}
			} catch (SQLException ex) {
				log.warn("Exception checking computerDir=" + computerDir + ", " + ex, ex);
				stats.numExceptions++;
				if (throwExceptions) {
					throw ex;
				}
			} catch (RuntimeException ex) {
				log.warn("Exception checking computerDir=" + computerDir + ", " + ex, ex);
				stats.numExceptions++;
				if (throwExceptions) {
					throw ex;
				}
			}
		}
		log.info(stats.toString());
	}

	/**
	 * Uses the starting directory itself when it is named like a guid; otherwise it uses the guid
	 * file's lines resolved under it, or, with no guid file, every child directory that matches.
	 */
	private File[] getComputerDirs(File startingDir, File guidFile) {
		if (isValidGuidDir(startingDir)) {
			log.info("Starting dir IS a guid folder, using it - startingDir=" + startingDir);
			return new File[] { startingDir };
		}
		ArrayList<File> files = new ArrayList<File>();
		if (guidFile != null) {
			try (BufferedReader reader = new BufferedReader(new FileReader(guidFile))) {
				String guid;
				while ((guid = reader.readLine()) != null) {
					// Blank or padded lines are trimmed; a blank line then fails the digit check
					// and is logged as invalid.
					guid = guid.trim();
					File computerDir = new File(startingDir + "/" + guid);
					if (computerDir.exists() && computerDir.isDirectory() && isValidGuidDir(computerDir)) {
						files.add(computerDir);
					} else {
						log.warn("Invalid guid from guid file! guid=" + guid + ", computerDir=" + computerDir);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			File[] children = startingDir.listFiles();
			for (File child : children) {
				if (child.isDirectory()) {
					if (isValidGuidDir(child) == false) {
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
		// is the directory named like a real GUID?
		return Pattern.matches("\\d{15,}", dir.getName());
	}

	protected static String fmfPath(File computerDir) {
		return computerDir + "/" + "cpfmf";
	}

	protected static String hdfPath(File computerDir) {
		return computerDir + "/" + "cphdf";
	}

	private void visitFMFs(long guid, File computerDir, boolean openBlockArchive) throws IOException, DebugException, SQLException {
		String fmfPath = fmfPath(computerDir);
		String hdfPath = hdfPath(computerDir);
		String propertiesPath = computerDir + "/" + "cp.properties";

		// Both files must exist; otherwise the computer is counted as missing and startGuid is
		// never called.
		if (!new File(fmfPath).exists() || !new File(hdfPath).exists()) {
			log.warn("fmf or hdf missing!");
			stats.numMissingFiles++;
			return;
		}

		BackupServerProperties serverProps = new BackupServerProperties(new File(propertiesPath));
		FileManifest fmf = new FileManifest(fmfPath, hdfPath);
		// When no block archive is requested, startGuid receives null for it.
		IBlockArchive blockArchive = openBlockArchive ? new MultiBlockArchive(computerDir.getAbsolutePath(), guid) : null;
		boolean finishedOkay = false;
		boolean visitGuid = true;
		RateLogger rateLogger = new RateLogger("current FMF entries", logSeconds, 100);
		try {
			fmf.open();
			if (blockArchive != null) {
				blockArchive.open();
			}
			// A manifest that did not lock is counted but still visited.
			if (!fmf.isLocked()) {
				stats.numFailedToLock++;
			}
			stats.numFmfsVisited++;

			rateLogger.start(fmf.getNumEntries());
			IOIterator<FileManifest.FileManifestEntry> iter = fmf.fileManifestEntryIterator(true);

			visitGuid = this.visitor.startGuid(guid, fmf, blockArchive, serverProps);
			if (visitGuid) {
				while (iter.hasNext()) {
					FileManifest.FileManifestEntry entry = iter.next();
					// Throttling and the rate counter apply to every entry, removed ones included,
					// while only live entries reach visit.
					if (this.throttlerInstance != null) {
						this.throttlerInstance.throttle();
					}
					rateLogger.increment(1);

					if (entry.isRemoved()) {
						stats.numRemoved++;
						continue;
					}

					stats.numEntriesVisited++;

					this.visitor.visit(entry);
				}
				finishedOkay = true;
			}
			else {
				log.info("Skip guid "+guid);
			}
		} finally {
			// visitGuid starts true, so if opening fails before startGuid, finishGuid is still
			// called with false; the inner finally closes both stores and logs the rate even if
			// finishGuid throws.
			try {
				if (visitGuid) 
					this.visitor.finishGuid(guid, finishedOkay);
			} finally {
				fmf.close();
				if (blockArchive != null) {
					blockArchive.close();
				}
				rateLogger.log();
			}
		}
	}
}
