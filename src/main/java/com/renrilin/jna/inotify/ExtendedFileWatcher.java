package com.renrilin.jna.inotify;

/**
 * A file watcher that is told apart when a watched path itself is deleted, rather than an entry in
 * a watched directory.
 */
public interface ExtendedFileWatcher {

	void fileSelfDeleted(String path, boolean dir);
}
