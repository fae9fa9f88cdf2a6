package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Collection;

/**
 * Watches paths for one FileWatcher and reports each change to it.
 */
public interface IFileWatcherDriver {
	public void setFileWatcher(FileWatcher fileWatcher);

	public void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception;

	public void stopWatchingAll(Collection<File> paths);

	/** Stops watching everything; the watcher is told finished(). */
	public void stop();

	/** Asks a polling driver to look again now. */
	public void wakeup();

	/** The number of native watches held, for drivers that hold any. */
	public default int getWatchCount() {
		return 0;
	}
}
