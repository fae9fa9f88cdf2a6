/*
 * Keeps a list of volume root paths in sync with a VolumeWatcher and answers whether a path lies
 * under one of them. The static helpers list the machine's volumes, from FileManager on Macs or
 * from File.listRoots filtered by drive type, and sort them. Instances are built from such a list
 * or filled by watcher callbacks. Every access to roots synchronizes on the list itself, and
 * readers get a snapshot through getPaths.
 */
package com.renrilin.os;

import com.renrilin.io.path.Path;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.util.EnumItem;
import com.jniwrapper.win32.io.FileSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

public class RootPaths implements VolumeWatcher.IVolumeHandler {
	private static final Logger log = LoggerFactory.getLogger(RootPaths.class.getName());

	private final List<Path> roots = new ArrayList<Path>();

	public RootPaths() {

	}

	public RootPaths(Collection<Volume> rootFiles) {
		init(rootFiles);
	}

	private void init(Collection<Volume> rootFiles) {
		synchronized (roots) {
			roots.clear();
			for (Volume v: rootFiles) {
				roots.add(newPath(v));
			}
		}
	}

	/**
	 * Determines if this collection of roots has the specified child.
	 *
	 * @return if this collection of roots has the specified child
	 */
	public boolean hasRoot(Path child) {
		synchronized (roots) {
			for (Path root: roots) {
				// On Macs the root / is skipped for children under /Volumes/, so such a child
				// counts only if another root in the list contains it.
				if ((SystemProperties.isOs(Os.Macintosh) && (root.getComparePath().equals("/"))) && (child.getComparePath().indexOf("/Volumes/") > -1)) {
					continue;
				}
				if (root.contains(child)) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Get a list of copies of the roots.
	 *
	 * @return list of roots paths.
	 */
	public List<Path> getPaths() {
		synchronized (roots) {
			// A new list holding the same Path objects, so callers can iterate without the lock
			// while the watcher updates roots.
			return new ArrayList<Path>(roots);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void initialVolumes(Collection<Volume> volumes) {
		init(volumes);
		log.debug("Volumes initialized: roots=" + getPaths());
	}

	/**
	 * {@inheritDoc}
	 */
	public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
		for (Volume v: added) {
			volumeAdded(v);
		}

		for (Volume v: removed) {
			volumeRemoved(v);
		}
	}

	private void volumeAdded(Volume volume) {
		synchronized (roots) {
			Path path = newPath(volume);
			// There is no duplicate check: adding the same volume twice keeps two entries, and one
			// removal drops only the first.
			roots.add(path);
		}

		log.debug("Volume added: volume=" + volume + ", roots=" + getPaths());
	}

	private void volumeRemoved(Volume volume) {
		synchronized (roots) {
			Path path = newPath(volume);
			// Removal builds a fresh Path, so it matches only when Path equality holds for the
			// same root directory.
			roots.remove(path);
		}

		log.debug("Volume removed: volume=" + volume + ", roots=" + getPaths());
	}

	private static final Path newPath(Volume volume) {
		return new Path(volume.getRootDir().getAbsolutePath(), true);
	}

	public static RootPaths getRootPaths() {
		return new RootPaths(getRootFiles());
	}

	public static RootPaths getFixedRootPaths() {
		return new RootPaths(getFixedRootFiles());
	}

	public static List<Volume> getFixedRootFiles() {
		// Outside Windows the loop removes nothing, so all roots are returned.
		List<Volume> rootFiles = getRootFiles();

		// On Windows, keep only fixed drives.
		for (Iterator<Volume> i = rootFiles.iterator(); i.hasNext();) {
			Volume root = i.next();
			if (SystemProperties.isOs(Os.Windows)) {
				FileSystem.DriveType type = FileSystem.getDriveType(root.getRootDir().getAbsoluteFile());
				if (!type.equals(FileSystem.DriveType.FIXED)) {
					i.remove();
				}
			}
		}
		return rootFiles;
	}

	public static List<Volume> getRootFiles() {
		List<Volume> roots;

		if (SystemProperties.isOs(Os.Macintosh)) {
			roots = FileManager.getInstance().getVolumes();
		}
		else {
			roots = new ArrayList<Volume>();
		}

		// Non-Mac platforms always take this branch, and Macs fall back to it when FileManager
		// reports no volumes.
		if (roots.isEmpty()) {
			File[] fileRoots = File.listRoots();

			if (log.isTraceEnabled()) {
				log.trace("File.listRoots() = " + Arrays.asList(fileRoots).toString());
			}

			for (File f: fileRoots) {
				if (isValidRoot(f)) {
					// For a root such as C:\ File.getName() is empty, so sorting then orders by
					// the root directory.
					Volume v = new Volume(f.getName(), f);
					roots.add(v);
					if (log.isTraceEnabled()) {
						log.trace("Include: " + v);
					}
				}
				else if (log.isTraceEnabled()) {
					if (SystemProperties.isOs(Os.Windows)) {
						FileSystem.DriveType type = FileSystem.getDriveType(f.getAbsoluteFile());
						log.trace("Exclude: " + f + "; driveType=" + type.getValue());
					}
					else {
						log.trace("Exclude: " + f);
					}
				}
			}
		}

		Collections.sort(roots);

		if (log.isTraceEnabled()) {
			log.trace("RootFiles = " + roots);
		}

		return roots;
	}

	private static boolean isValidRoot(File file) {
		if (!SystemProperties.isOs(Os.Windows)) {
			return true;
		}
		else {
			FileSystem.DriveType type = FileSystem.getDriveType(file.getAbsoluteFile());

			// Fixed, RAM disk and network drives pass; any type other than these and removable is
			// rejected.
			if (type.isOneOf(new EnumItem[]{FileSystem.DriveType.FIXED, FileSystem.DriveType.RAMDISK, FileSystem.DriveType.REMOTE})) {
				return true;
			}

			// Removable drives count, except floppy drives A: and B:.
			String name = file.getPath().toUpperCase();
			// Example: a removable E:\ is kept and a removable A:\ is dropped; the test looks only
			// at the first letter of the path.
			if (type.equals(FileSystem.DriveType.REMOVABLE) && !name.startsWith("A") && !name.startsWith("B")) {
				return true;
			}
			return false;
		}
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("RootPaths[");
		b.append("roots = ").append(getPaths());
		b.append("]");
		return b.toString();
	}

	/**
	 * Manual harness that starts a watcher feeding this RootPaths, restarts it after one line of
	 * console input and stops it after another.
	 */
	public static void main(String[] args) {
		try {
			Layout42.configureConsoleOnly(Level.DEBUG);
			final RootPaths roots = new RootPaths();
			VolumeWatcher watcher = new VolumeWatcher();
			watcher.addHandler(roots);

			watcher.start();
			waitForInput();
			log.info("Restarting watcher!");
			watcher.stop();
			watcher.start();
			waitForInput();
			log.info("Stopping watcher");
			watcher.stop();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void waitForInput() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		in.readLine();
	}
}
