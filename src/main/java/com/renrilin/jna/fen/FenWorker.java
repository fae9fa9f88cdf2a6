/*
 * Registers FEN watches for a set of directories, and runs once on its own thread for each
 * request. For each path that is a directory, it either watches just that directory or, when
 * subdirectories are wanted, walks depth-first and then watches each directory the rules select
 * and unwatches each one they reject. A shared atomic flag, cleared by stop, is checked before
 * every top-level path and every directory visit, so a later request can cancel this walk.
 */
package com.renrilin.jna.fen;

import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.jna.OpenSolarisPlatform;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class FenWorker implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(FenWorker.class.getName());

	private Collection<File> paths;
	private boolean watchSubDirs;
	private final IBackupPathsRules rules;
	private final FenContext context;
	private final OpenSolarisPlatform platform = PlatformFactory.getOpenSolarisPlatform();
	/**
	 * Only ever goes from true to false, so a stopped worker stays stopped.
	 */
	private final AtomicBoolean running = new AtomicBoolean(true);

	public FenWorker(Collection<File> paths, boolean watchSubDirs, IBackupPathsRules rules, FenContext context) {
		this.paths = paths;
		this.watchSubDirs = watchSubDirs;
		this.rules = rules;
		this.context = context;
	}

	public void run() {
		for (File path : paths) {
			if (!running.get()) {
				log.info("This run has been cancelled, stopping");
				return;
			}
			if (!path.isDirectory()) {
				log.info("Path " + path.getAbsolutePath() + " is not a directory, ignoring");
				continue;
			}

			if (watchSubDirs) {
				// Passing true means every directory reached from here is judged by the rules
				// rather than watched unconditionally.
				depthFirstTraversal(path, true);
			} else {
				try {
					context.watch(path);
				} catch (FenException fe) {
					log.info("FEN exception trying to setup watch for " + path.getAbsolutePath(), fe);
				}
			}
		}
	}

	public void stop() {
		running.set(false);
	}

	private void depthFirstTraversal(File root, boolean watch) {
		if (!running.get()) {
			log.info("This run has been cancelled, stopping");
			return;
		}

		if (root == null) {
			log.info("Attempt to traverse over null File object, ignoring");
			return;
		}
		// Symlinked directories are not followed, so a link cycle cannot make the walk recurse
		// forever.
		if (platform.isSymlink(root)) {
			log.info("File " + root.getAbsolutePath() + " is symlink, ignoring");
			return;
		}
		if (!root.canRead()) {
			log.info("Do not have read permissions for file " + root.getAbsolutePath() + ", ignoring");
			return;
		}

		// Get a list of children
		File[] files = root.listFiles();
		if (files == null) {
			log.info("Attempt to get children for file " + root.getAbsolutePath() + " failed, ignoring");
			return;
		}

		// Depth-first traversal
		for (File f : files) {
			// Does this directory have any children?
			if (f.isDirectory()) {
				depthFirstTraversal(f, watch);
			}
		}

		// Children are finished before their parent, and an unselected parent is unwatched while
		// its selected subdirectories stay watched.
		try {
			// Have reached a leaf, or all children have been processed
			if (watch && rules.isSelected(root)) {
				context.watch(root);
			} else {
				// This file is no longer selectable for watching so rescind the watch.
				context.unwatch(root);
			}
		} catch (FenException fe) {
			log.info("FEN exception trying to setup watch for " + root.getAbsolutePath(), fe);
		}
	}
}
