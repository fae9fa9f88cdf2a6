package com.renrilin.io.filewatcher;

import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;

import java.io.File;
import java.util.Collections;

/**
 * Receives the changes its driver sees under the watched paths. Without a driver of its own it
 * polls with a CacheFileWatcherDriver.
 */
public abstract class FileWatcher {

	private final IFileWatcherDriver driver;

	public FileWatcher() {
		this(new CacheFileWatcherDriver());
	}

	public FileWatcher(IFileWatcherDriver driver) {
		this.driver = driver;
		driver.setFileWatcher(this);
	}

	public IFileWatcherDriver getDriver() {
		return driver;
	}

	/** Watches the path and everything below it. */
	public void startWatching(File path) throws Exception {
		driver.startWatching(Collections.singleton(path), true);
	}

	public void stopWatching(File path) {
		driver.stopWatchingAll(Collections.singleton(path));
	}

	public void stop() {
		driver.stop();
	}

	/** Files for which no change is reported; none by default. */
	public boolean ignore(File file) {
		return false;
	}

	public abstract void fileCreated(String filename, Boolean isDirectory);

	public abstract void fileModified(String filename, Boolean isDirectory);

	public abstract void fileDeleted(String filename, Boolean isDirectory);

	/** The driver has reported all the changes it saw so far. */
	public abstract void finished();
}
