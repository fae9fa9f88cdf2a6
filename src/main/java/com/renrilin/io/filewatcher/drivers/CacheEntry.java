package com.renrilin.io.filewatcher.drivers;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * What CacheFileWatcherDriver last saw of one path. Unless recordLastModified is set, modified
 * starts at 0, so the first poll reports the path (and a directory's children) as changed.
 */
public class CacheEntry implements Serializable {
	private static final long serialVersionUID = -5308671457103296521L;

	final File parentFolder;
	final File file;
	final boolean isDirectory;
	final boolean watchSubDirs;
	/** The children already in the cache. */
	final Set<File> fileList = new HashSet<File>();
	long modified;

	public CacheEntry(File parentFolder, File file, boolean watchSubDirs, boolean recordLastModified) {
		this.parentFolder = parentFolder;
		this.file = file;
		this.isDirectory = file.isDirectory();
		this.watchSubDirs = watchSubDirs;
		this.modified = recordLastModified ? file.lastModified() : 0;
	}

	@Override
	public String toString() {
		return "CacheEntry[" + file + (isDirectory ? ", dir" : "") + ", modified=" + modified + "]";
	}
}
