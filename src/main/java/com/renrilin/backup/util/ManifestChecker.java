/*
 * Finds file manifest entries whose parent is absent from the same manifest, one backup computer
 * directory at a time. main parses the arguments and configures console logging, then execute
 * takes the directories from getComputerDirs and passes each one whose name is all digits to
 * logMissingParents. logMissingParents writes missing-parents.txt in that directory and asks
 * parentExists about each parent. parentIdCache is cleared for each computer, while stats add up
 * over the whole run and are logged once at the end.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

/**
 * Scans computer backup directories and writes the file manifest entries whose parents are missing to a
 * missing-parents.txt file in each computer directory.
 **/
public class ManifestChecker {

	private static final Logger log = LoggerFactory.getLogger(ManifestChecker.class.getName());
	private final int numToCheck;
	private final Stats stats = new Stats();
	/**
	 * Holds only parent ids already found in the current manifest, so a parent shared by many
	 * children costs one fmf.contains call.
	 */
	private final Set<FileId> parentIdCache = new HashSet<FileId>();

	boolean includeRemoved;

	public ManifestChecker(int numToCheck) {
		super();
		this.numToCheck = numToCheck;
		// Read from the includeRemoved system property, default false, and passed to the entry
		// iterator.
		includeRemoved = SystemProperties.getOptionalBoolean("includeRemoved", false);
	}

	public void execute(File mountPointDir, File guidFile) {
		if (!mountPointDir.isDirectory()) {
			log.warn("Mount point dir is not a directory! " + mountPointDir);
			return;
		}

		Stopwatch st = new Stopwatch();
		log.info("STARTING MANIFEST CHECKER for mountPointDir=" + mountPointDir);

		File[] computerDirs = getComputerDirs(mountPointDir, guidFile);
		int num = computerDirs.length;
		log.info("#computerDirs=" + num);
		for (int i = 0; i < computerDirs.length; i++) {
			File computerDir = computerDirs[i];
			log.debug((i + 1) + "/" + num + "; computerDir=" + computerDir);

			if (computerDir.isDirectory()) {
				// Only names of 15 or more digits pass, because logMissingParents parses the name
				// as a long guid.
				if (!Pattern.matches("\\d{15,}", computerDir.getName())) {
					log.info("This is not a computer backup repository root: " + computerDir.getAbsolutePath());
				} else {
					try {
						// Counted before the work is done, so a directory that throws still counts
						// toward the limit: with numToCheck=2, if the first fails and the second
						// succeeds, the loop stops. A numToCheck of 0 or less still checks one
						// computer, since 1 >= 0.
						stats.numComputers++;
						logMissingParents(computerDir);
						if (stats.numComputers >= numToCheck) {
							log.info("Reached limit to check. numToCheck=" + numToCheck);
							break;
						}
					} catch (Throwable e) {
						log.warn("Exception checking computerDir=" + computerDir + ", " + e, e);
						stats.numExceptions++;
					}
				}
			}
		}

		log.info("DONE with MANIFEST CHECKER for mountPointDir=" + mountPointDir + ", time(ms)=" + st.stop()
				+ ", stats=" + stats);
	}

	/**
	 * With a guid file, each trimmed line names a directory under the mount point, and lines that
	 * don't resolve are logged and dropped. If reading fails, the directories collected so far are
	 * still returned.
	 */
	private File[] getComputerDirs(File mountPointDir, File guidFile) {
		if (guidFile != null) {
			ArrayList<File> files = new ArrayList<File>();
			try {
				String guid;

				BufferedReader reader = new BufferedReader(new FileReader(guidFile));
				while ((guid = reader.readLine()) != null) {
					guid = guid.trim();
					File computerDir = new File(mountPointDir + "/" + guid);
					if (computerDir.exists() && computerDir.isDirectory()) {
						files.add(computerDir);
					} else {
						log.warn("Invalid guid from guid file! guid=" + guid + ", computerDir=" + computerDir);
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return files.toArray(new File[files.size()]);
		} else {
			return mountPointDir.listFiles();
		}
	}

	private void logMissingParents(File computerDir) throws Throwable {
		long guid = Long.valueOf(computerDir.getName());
		parentIdCache.clear();
		File file = new File(computerDir + "/missing-parents.txt");
		// Output from an earlier run is removed first, so a manifest that fails to lock leaves no
		// stale file behind.
		file.delete();
		log.info(guid + ": START writing missing parents to " + file);
		String fmfPath = computerDir + "/" + "cpfmf";
		String hdfPath = computerDir + "/" + "cphdf";

		FileManifest fmf = new FileManifest(fmfPath, hdfPath);
		try {
			fmf.open();

			if (!fmf.isLocked()) {
				log.warn(guid + ": Skipping FMF that failed to lock " + fmf);
				// The finally block below still closes the manifest on this early return.
				return;
			}

			FileOutputStream out = new FileOutputStream(file);
			IOIterator<FileManifest.FileManifestEntry> iter = fmf.fileManifestEntryIterator(includeRemoved);
			// Each missing parent is written once, with its first child: children 7 and 8 of a
			// missing parent 3 give only the line "7|3".
			Set<FileId> missing = new HashSet<FileId>();
			String line;
			int num = 0;
			while (iter.hasNext()) {
				FileManifest.FileManifestEntry entry = iter.next();
				num++;
				if (num % 10000 == 0) {
					log.info(guid + ": ++ " + num);
				}

				// Removed entries appear only when includeRemoved is set. They are written as
				// REMOVED|parentId without any parent check and are never added to missing.
				if (entry.isRemoved()) {
					SecureBackupFile bf = entry.getSecureFileVersion().getBackupFile();
					line = "REMOVED|" + bf.getParentFileId();
					out.write((line + "\n").getBytes());
				} else {
					FileId parentFileId = entry.getSecureFileVersion().getBackupFile().getParentFileId();
					if (parentFileId.equals(FileId.ROOT_ID)) {
						log.info(guid + ": Skipping file because parent is ROOT. "
								+ entry.getSecureFileVersion().getBackupFile());
						continue;
					}
					// parentExists runs before the duplicate check, so every later child of a
					// known missing parent repeats the manifest lookup.
					if (!parentExists(fmf, parentFileId) && !missing.contains(parentFileId)) {
						missing.add(parentFileId);
						SecureBackupFile bf = entry.getSecureFileVersion().getBackupFile();
						line = bf.getFileId() + "|" + bf.getParentFileId();
						out.write((line + "\n").getBytes());
					}
				}
			}
			out.close();
			if (!missing.isEmpty()) {
				// Counts computers with at least one missing parent, not the parents themselves.
				stats.numWithMissingParents++;
			}
			log.info(guid + ": DONE writing missing parents! num=" + num + ", #missing=" + missing.size());
			log.info(guid + ": MISSING: " + missing);
			log.info(guid + ": ------------------------------------------------------------------------------------------");
		} finally {
			fmf.close();
		}
	}

	/**
	 * A parent exists if it's in the FMF; found parents are cached.
	 * 
	 * @param fmf
	 * @param parentFileId
	 * 
	 * @return true if the parent exists
	 * @throws IOException
	 */
	private boolean parentExists(FileManifest fmf, FileId parentFileId) throws IOException {
		// Only parents that were found are cached, so a missing parent is looked up in the
		// manifest again every time it comes up.
		boolean contains = parentIdCache.contains(parentFileId);
		if (contains == false) {
			contains = fmf.contains(parentFileId);
			if (contains) {
				parentIdCache.add(parentFileId);
			}
		}

		return contains;
	}

	public static class Stats {

		private long numComputers;
		private long numWithMissingParents;
		private long numExceptions;

		@Override
		public String toString() {
			return "numComputers=" + numComputers + ", numWithMissingParents=" + numWithMissingParents
					+ ", numExceptions=" + numExceptions;
		}

	}

	public static void main(String[] args) {
		// The arguments are the mount point, the count limit, the log4j level and an optional guid
		// file path. With fewer than three, the usage is printed and the program exits with status
		// 0.
		if (args.length < 3) {
			System.out.println("Usage: java " + ManifestChecker.class.getName()
					+ " <mountPointDirectory> <numToCheck> <logLevel>");

			System.exit(0);
		}

		Level lvl = Level.toLevel(args[2]);
		Layout42.configureConsoleOnly(lvl);

		File guidFile = null;
		if (args.length > 3) {
			String name = args[3];
			// An empty fourth argument leaves guidFile null, so every entry under the mount point
			// is scanned.
			if (LangUtils.hasValue(name)) {
				guidFile = new File(name);
			}
		}

		File mountPointDir = new File(args[0]);
		int numToCheck = Integer.parseInt(args[1]);

		new ManifestChecker(numToCheck).execute(mountPointDir, guidFile);
	}
}
