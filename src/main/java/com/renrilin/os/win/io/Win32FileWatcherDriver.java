/*
 * Bridges native Windows directory-change notifications to a FileWatcher. startWatching creates
 * one native watcher per existing directory, keeps them in a map keyed by File so a path is not
 * watched twice, and registers this object as the listener. handle then turns each native event
 * into created, deleted or modified calls on the FileWatcher. stop shuts every watcher down and
 * then tells the FileWatcher it has finished. setFileWatcher must be called before events arrive
 * or stop runs, since both use the field without a null check.
 */
package com.renrilin.os.win.io;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.io.winpack.FileSystemWatcher;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.io.FileInfo;
import com.jniwrapper.win32.io.FileSystemEvent;
import com.jniwrapper.win32.io.FileSystemEventListener;
import com.jniwrapper.win32.io.FileSystemException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class Win32FileWatcherDriver implements IFileWatcherDriver, FileSystemEventListener {

    private static final Logger log = LoggerFactory.getLogger(Win32FileWatcherDriver.class.getName());
 
    private FileWatcher fileWatcher;

    /**
     * Keyed by File equality, which compares path strings, so the same directory spelled two ways
     * gets two watchers.
     */
    private final HashMap<File, FileSystemWatcher> fileSystemWatchers = new HashMap<File, FileSystemWatcher>();
    
    public Win32FileWatcherDriver() {
        assert SystemProperties.isOs(Os.Windows);

        try {
          // fails early if the native watcher cannot be created
          new FileSystemWatcher(".", false);
        } catch (Throwable t) {
            throw new RuntimeException("Exception constructing Win32 file watcher driver - t=" + t, t);
        }
    }

    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        for (File path : paths) {
            startWatching(path, watchSubDirs);
        }
    }

    /**
     * Missing paths and plain files are skipped with a debug log. Any Throwable from creating,
     * configuring or starting the native watcher is wrapped in an Exception, and the map entry is
     * added only after start succeeds.
     */
    private synchronized void startWatching(File path, boolean watchSubDirs) throws Exception {
        if (path.exists()) {
            if (path.isDirectory()) {
                if (!fileSystemWatchers.containsKey(path)) {
                    try {
                        FileSystemWatcher fileSystemWatcher = new FileSystemWatcher(path.getAbsolutePath(), watchSubDirs);
                        fileSystemWatcher.addFileSystemListener(this);
                        FileSystemWatcher.WatcherOptions options = fileSystemWatcher.getOptions();
                        options.setNotifyChangeFileName(true);
                        options.setNotifyChangeDirName(true);
                        // Attribute-only and last-access changes are switched off, so those alone
                        // raise no events.
                        options.setNotifyChangeAttributes(false);
                        options.setNotifyChangeSize(true);
                        options.setNotifyLastModified(true);
                        options.setNotifyLastAccess(false);
                        fileSystemWatcher.start();
                        fileSystemWatchers.put(path, fileSystemWatcher);
                    } catch (Throwable t) {
                        throw new Exception("Exception starting watching path=" + path + ", " + t, t);
                    }
                }
            } else {
                log.debug("Path is not a directory...not watching - path=" + path);
            }
        } else {
            log.debug("Path does not exist - path=" + path);
        }
    }

    /**
     * This method takes no lock itself, but each stopWatching call does. Paths that are not being
     * watched are ignored, because remove returns null for them.
     */
    public void stopWatchingAll(Collection<File> paths) {
        for (File path : paths) {
            stopWatching(path);
        }
    }

    private synchronized void stopWatching(File path) {
        FileSystemWatcher fileSystemWatcher = fileSystemWatchers.remove(path);
        if (fileSystemWatcher != null) {
            try {
                fileSystemWatcher.stop();
            } catch (FileSystemException e1) {
                // A failure to stop one watcher is only logged, so stopping the remaining paths
                // continues.
                log.warn("", e1);
            }
        }
    }

    public synchronized void stop() {
        // The keys are copied first because stopWatching removes entries from the map, which would
        // break iteration over the live key set.
        Collection<File> copy = new ArrayList<File>(fileSystemWatchers.keySet());
        for (File path : copy) {
            stopWatching(path);
        }
        fileWatcher.finished();
    }

    public synchronized void wakeup() {
    }

    /**
     * Listener callback for every native watcher, and not synchronized. The first backslash is
     * removed from the file name before it is passed on, and action codes outside 1 to 4 are
     * ignored.
     */
    public void handle(FileSystemEvent event) {
        int action = event.getAction();
        FileInfo fileInfo = event.getFileInfo();
        String filename = fileInfo.getFileName();
        filename = filename.replaceFirst("\\\\", "");
        switch (action) {
            case 1: // added
                fileWatcher.fileCreated(filename, null);
                break;
            case 2: // removed
                fileWatcher.fileDeleted(filename, null);
                break;
            case 3: // modified
                fileWatcher.fileModified(filename, null);
                break;
            case 4: // renamed
                // A rename is reported as a deletion of the old name, when it is known, followed
                // by a creation under the new name.
                FileInfo oldFileInfo = event.getOldFileInfo();
                if (oldFileInfo != null) {
                    fileWatcher.fileDeleted(oldFileInfo.getFileName().replaceFirst("\\\\", ""), null);
                }
                fileWatcher.fileCreated(filename, null);
                break;
        }
    }
}
