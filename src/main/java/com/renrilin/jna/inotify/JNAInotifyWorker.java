/*
 * Walks each given directory on the worker's own thread and registers inotify watches through the
 * shared InotifyManager. With subdirectories on, it recurses depth-first, watching each directory
 * the rules select and unwatching the rest; otherwise it watches only each top directory. A cancel
 * flag set by stop() is checked before each top-level path and each recursion step, so a cancelled
 * run ends early but keeps the watches already added.
 */
package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.jna.LinuxPlatform;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singular worker for each separate startWatching call.
 */
public class JNAInotifyWorker implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(JNAInotifyWorker.class.getName());

    private Collection<File> paths;
    private boolean watchSubDirs;

    private final IBackupPathsRules rules;
    private final InotifyManager manager;
    private final LinuxPlatform platform = PlatformFactory.getLinuxPlatform();
    /**
     * Starts true and is only cleared by stop(); atomic so a stop() call from another thread is
     * seen by the running loop.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    public JNAInotifyWorker(Collection<File> paths, boolean watchSubDirs, IBackupPathsRules rules,
        InotifyManager manager) {
        this.paths = paths;
        this.watchSubDirs = watchSubDirs;
        this.rules = rules;
        this.manager = manager;
    }

    @Override
    public void run() {
        for (File path : paths) {
            if (!running.get()) {
                log.info("This run has been cancelled, stopping");
                break;
            }
            if (!path.isDirectory()) {
                log.info("Path " + path.getAbsolutePath() + " is not a directory, ignoring");
                continue;
            }
            // Without subdirectories the top directory is watched directly, with no rules check.
            if (watchSubDirs) {
                depthFirstTraversal(path, true);
            } else {
                manager.watch(path);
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
        // Symlinked directories are neither followed nor watched or unwatched.
        if (platform.isSymlink(root)) {
            log.info("File " + root.getAbsolutePath() + " is symlink, ignoring");
            return;
        }
        if (!root.canRead()) {
            log.info("Do not have read permissions for file " + root.getAbsolutePath() + ", ignoring");
            return;
        }
        File[] files = root.listFiles();
        // listFiles returns null on an I/O error, so such a directory is left as it is.
        if (files == null) {
            log.info("Attempt to get children for file " + root.getAbsolutePath() + " failed, ignoring");
            return;
        }
        // Children are handled before the root, so each directory's own watch is set after its
        // whole subtree.
        for (File f : files) {
            if (f.isDirectory()) {
                depthFirstTraversal(f, watch);
            }
        }

        // run always passes true, so unwatch is reached only for directories the rules reject.
        if (watch && rules.isSelected(root)) {
            manager.watch(root);
        } else {
            manager.unwatch(root);
        }
    }
}
