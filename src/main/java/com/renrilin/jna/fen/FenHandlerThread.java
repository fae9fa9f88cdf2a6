/*
 * Takes FenEvents from a blocking queue and turns each into FileWatcher callbacks, while keeping
 * the FenContext watch set in step. Modification of a file maps to fileModified, deletion and
 * rename-away map to fileDeleted plus unwatch, and rename-to maps to fileCreated plus watch. An
 * attribute change on a directory is read as a sign of new entries, so children not yet watched
 * are watched and reported as created. kill stops the loop by clearing the flag and interrupting
 * the blocked take.
 */
package com.renrilin.jna.fen;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.jna.libc.OpenSolarisLibc;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.concurrent.BlockingQueue;

/**
 * File Event Notification handler thread.
 * 
 */
public class FenHandlerThread extends Thread {

    private static final Logger log = LoggerFactory.getLogger(FenHandlerThread.class.getName());

    private final BlockingQueue<FenEvent> queue;
    private final FileWatcher watcher;
    private final FenContext context;
    /**
     * Checked once per loop pass; kill sets it false.
     */
    private boolean running = true;

    public FenHandlerThread(BlockingQueue<FenEvent> queue, FileWatcher watcher, FenContext context) {
        this.queue = queue;
        this.watcher = watcher;
        this.context = context;
    }

    /**
     * The branches form an else-if chain, so an event carrying several bits is handled only by the
     * first one that matches, in the order modified, delete, attrib, rename-from, rename-to.
     */
    @Override
    public void run() {

        /* Continuously take events from the queue until the thread is killed
         * and notify the file watcher when modifications occur.
         */
        while (running) {
            try {

                // Blocks until an event arrives or the thread is interrupted.
                FenEvent event = queue.take();
                log.trace("Event taken from queue: " + event.toString());
                File eventFile = new File(event.getPath());

                // modify case
                if (event.containsEvent(OpenSolarisLibc.FileEvent.FILE_MODIFIED)) {
                    // Directories are registered for FILE_ATTRIB only, so FILE_MODIFIED on one is
                    // logged and dropped.
                    if (event.isDirectory()) {
                        log.info("Unexpected FILE_MODIFIED event on directory, ignoring.  Path:  " + event.getPath());
                    } else {
                        watcher.fileModified(eventFile.getAbsolutePath(), eventFile.isDirectory());
                    }
                }

                // delete case
                else if (event.containsEvent(OpenSolarisLibc.FileEvent.FILE_DELETE)) {
                    // The directory bit comes from the event, since the path may no longer exist
                    // on disk and File.isDirectory would then return false.
                    watcher.fileDeleted(eventFile.getAbsolutePath(), event.isDirectory());
                    // unallocate any related fen context references
                    try {
                        // If get already dropped the entry, unwatch only logs and returns.
                        context.unwatch(eventFile);
                    } catch (FenException fe) {
                        log.warn("Exception removing watch for file, watcher was not notified.  Path: "
                                + eventFile.getAbsolutePath(), fe);
                    }
                }

                // attribute change case
                else if (event.containsEvent(OpenSolarisLibc.FileEvent.FILE_ATTRIB)) {
                    // capture event on its children, children not already registered
                    if (!event.isDirectory()) {
                        log.info("Unexpected FILE_ATTRIB event on file, ignoring.  Path:  " + event.getPath());
                    } else {
                        // listFiles returns null if the path is not a readable directory, and
                        // continue then moves on to the next queued event.
                        File[] children = eventFile.listFiles();
                        if (children == null) {
                            continue;
                        }
                        for (File child : children) {
                            // Children already watched are skipped, so only new entries are
                            // reported as created.
                            if (!context.containsWatch(child)) {
                                try {
                                    log.info("Adding watch for " + child.getAbsolutePath() + ", child of "
                                            + eventFile.getAbsolutePath());
                                    context.watch(child);
                                    // fileCreated runs only after watch succeeds; if watch throws,
                                    // the watcher is never told about the child.
                                    watcher.fileCreated(child.getAbsolutePath(), child.isDirectory());
                                } catch (FenException fe) {
                                    log.warn("Exception creating watch for file, watcher was not notified.  Path: "
                                            + child.getAbsolutePath(), fe);
                                }
                            }
                        }
                    }
                }

                // rename/move case
                else if (event.containsEvent(OpenSolarisLibc.FileEvent.FILE_RENAME_FROM)) {
                    // A rename away from the path is reported as a delete of the old name.
                    watcher.fileDeleted(eventFile.getAbsolutePath(), event.isDirectory());
                    // unallocate any related fen context references
                    try {
                        context.unwatch(eventFile);
                    } catch (FenException fe) {
                        log.warn("Exception removing watch for file, watcher was not notified.  Path: "
                                + eventFile.getAbsolutePath(), fe);
                    }
                } else if (event.containsEvent(OpenSolarisLibc.FileEvent.FILE_RENAME_TO)) {
                    // The watcher is told about the new name first, and a watch is added only if
                    // none exists yet.
                    watcher.fileCreated(eventFile.getAbsolutePath(), eventFile.isDirectory());
                    if (!context.containsWatch(eventFile)) {
                        try {
                            context.watch(eventFile);
                        } catch (FenException fe) {
                            log.warn("Exception creating watch for file, watcher was not notified.  Path: "
                                    + eventFile.getAbsolutePath(), fe);
                        }
                    }
                }
            } catch (InterruptedException ie) {
                // An interrupt is caught here and the loop rechecks the running flag, so an
                // interrupt without kill just resumes waiting.
                log.info("Interruption while waiting on event queue");
            }
        }
    }

    /**
     * Kills the handler thread by clearing its running flag and interrupting it.
     */
    public void kill() {
        // The flag is cleared before the interrupt so the woken loop sees it and exits.
        log.info("Handler thread killed");
        running = false;
        this.interrupt();
    }

    public boolean isRunning() {
        return this.running;
    }
}
