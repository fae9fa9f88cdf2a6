/*
 * Polls watched paths on one low-priority daemon thread, keeping a map from File to CacheEntry
 * with the last seen modification time and, for directories, the known children. check compares
 * each cached time with the file's current one and hands differences to processChange, which
 * reports creations, modifications and deletions to the FileWatcher and asks it which files to
 * ignore. setFileWatcher must be called before watching or stopping. Map changes are synchronized
 * on this, and stop and wakeup notify the waiting thread.
 */
package com.renrilin.io.filewatcher.drivers;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class CacheFileWatcherDriver implements IFileWatcherDriver, Runnable {
	private static final Logger log = LoggerFactory.getLogger(CacheFileWatcherDriver.class.getName());

	// poll every 2 seconds
	private static final long CHECK_INTERVAL = 2000;

	private static final int MIN_CHANGE_COUNTS_BEFORE_FINISH = 1;
	private FileWatcher fileWatcher;
	private final transient Thread watcherThread;
	private boolean stop = false;
	private HashMap<File, CacheEntry> fileCache = new HashMap<File, CacheEntry>();
	private long checkInterval = CHECK_INTERVAL;
	/**
	 * Copied into each CacheEntry when it is created, so changing it affects only entries added
	 * later.
	 */
	private boolean recordLastModified; // off by default

	public CacheFileWatcherDriver() {
		watcherThread = new Thread(this);
		watcherThread.setDaemon(true);
		watcherThread.setName("FileWatcher");
		watcherThread.setPriority(Thread.MIN_PRIORITY);
	}

	public void setThreadName(String s) {
		watcherThread.setName("FileWatcher-" + s);
	}

	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}

	public void setRecordLastModified(boolean recordLastModified) {
		this.recordLastModified = recordLastModified;
	}

	public void setFileCache(HashMap<File, CacheEntry> fileCache) {
		this.fileCache = fileCache;
	}

	public HashMap<File, CacheEntry> getFileCache() {
		return fileCache;
	}

	public void setFileWatcher(FileWatcher fileWatcher) {
		this.fileWatcher = fileWatcher;
	}

	public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
		for (File file : paths) {
			startWatching(file, watchSubDirs);
		}
	}

	/**
	 * Nonexistent paths are only logged. An existing path gets a root entry with no parent unless
	 * one is cached already, and the first such path starts the thread.
	 */
	private synchronized void startWatching(File path, boolean watchSubDirs) {
		if (path.exists()) {
			if (!fileCache.containsKey(path)) {
				CacheEntry entry = new CacheEntry(null, path, watchSubDirs, recordLastModified);
				fileCache.put(path, entry);
			}

			if (!watcherThread.isAlive()) {
				watcherThread.start();
			}
		} else {
			log.debug("Path does not exist" + " - path=" + path);
		}
	}

	public void stopWatchingAll(Collection<File> paths) {
		for (File file : paths) {
			stopWatching(file);
		}
	}

	/**
	 * Also removes, recursively, every child in a subdirectory-watching entry's fileList; children
	 * inherit watchSubDirs, so whole subtrees go.
	 */
	private synchronized void stopWatching(File path) {
		CacheEntry entry = fileCache.remove(path);
		if (entry != null && entry.isDirectory && entry.watchSubDirs) {
			HashSet<File> fileList = new HashSet<File>(entry.fileList);
			for (File file : fileList) {
				stopWatching(file);
			}
		}
	}

	/**
	 * Sends finished at once, then notify wakes run so the loop sees the flag without waiting out
	 * the interval.
	 */
	public synchronized void stop() {
		stop = true;
		fileWatcher.finished();
		notify();
	}

	public synchronized void wakeup() {
		notify();
	}

	/**
	 * Entries are copied under the lock so processChange can change the map during the loop. A
	 * deleted file's lastModified is 0, so a deletion also shows up as a change.
	 */
	private boolean check() {
		CacheEntry[] entries;
		boolean fileChanged;
		synchronized (this) {
			entries = fileCache.values().toArray(new CacheEntry[fileCache.size()]);
			fileChanged = false;
		}
		for (int i = 0; i < entries.length; i++) {
			CacheEntry entry = entries[i];
			if (entry.file.lastModified() != entry.modified) {
				entry.modified = entry.file.lastModified();
				if (processChange(entry)) {
					fileChanged = true;
				}
			}
		}
		return fileChanged;
	}

	/**
	 * A directory's listing is only used to find new children; vanished children are caught
	 * through their own entries. Ignored files stay out of fileList, so they are reconsidered on
	 * each later directory change.
	 */
	private boolean processChange(CacheEntry entry) {
		boolean fileChanged = false;
		if (entry.file.exists()) {
			// the file has changed
			log.trace("Change noticed=" + entry);
			if (entry.isDirectory) {
				if (entry.watchSubDirs) {
					File[] files = entry.file.listFiles();
					// check for new files
					HashSet<File> fileList = new HashSet<File>(entry.fileList);
					for (int i = 0; files != null && i < files.length; i++) {
						File file = files[i];
						if (!fileList.contains(file) && !fileWatcher.ignore(file)) {
							CacheEntry ce = new CacheEntry(entry.file, file, entry.watchSubDirs, recordLastModified);
							// Recording the time now keeps the next check from reporting the new
							// file as modified.
							ce.modified = file.lastModified();
							synchronized (this) {
								entry.fileList.add(file);
								fileCache.put(file, ce);
							}
							log.trace("File added: " + file);
							fileWatcher.fileCreated(file.getAbsolutePath(), Boolean.valueOf(file.isDirectory()));
							if (ce.isDirectory) {
								// With its time already recorded, check would skip the new
								// directory, so its contents are reported in this same pass.
								processChange(ce); // recurse!!							
							}
							fileChanged = true;
						}
					}
				}
			} else if (!fileWatcher.ignore(entry.file)) {
				fileWatcher.fileModified(entry.file.getAbsolutePath(), entry.file.isDirectory());
				fileChanged = true;
			}
		} else {
			log.trace("File removed: " + entry.file);
			synchronized (this) {
				fileCache.remove(entry.file);
				if (entry.parentFolder != null) {
					CacheEntry ce = fileCache.get(entry.parentFolder);
					if (ce != null) {
						ce.fileList.remove(entry.file);
					}
				}
			}

			// The path no longer exists, so the cached directory flag is reported for a removed
			// directory.
			fileWatcher.fileDeleted(entry.file.getAbsolutePath(), entry.isDirectory);
			fileChanged = true;
		}
		if (fileChanged) {
			log.trace("Cache size=" + fileCache.size());
		}
		return fileChanged;
	}

	public void run() {
		log.debug("Monitoring thread started");

		boolean hasChanged = true; // start off as true so the FileWatcher will be in an active state.
		int noChangeCount = 0;
		try {
			while (!stop) {
				boolean fileChanged = check();
				if (fileChanged) {
					hasChanged = true;
					noChangeCount = 0;
				} else {
					noChangeCount++;
				}
				// At threshold 1, finished fires on the first quiet poll after a change: change at
				// one poll, none at the next, finished about 2 seconds later by default.
				if (hasChanged && noChangeCount >= MIN_CHANGE_COUNTS_BEFORE_FINISH) {
					fileWatcher.finished();
					hasChanged = false;
				}
				synchronized (this) {
					// stop and wakeup end this wait early; any exception, including interruption,
					// ends the loop after logging.
					wait(checkInterval);
				}
			}
			log.trace("Monitoring thread stopped");

		} catch (Exception e) {
			log.error("error during run", e);
		}
	}
}
