package com.renrilin.backup.handler;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The files a restore wrote, by inode, so the later names of a hard linked file are restored as
 * links to the first; and the files restored as such links.
 */
public class RestoreHardlinkCache {

	private final Map<Long, File> inodes = new HashMap<Long, File>();

	private final Set<File> linked = new HashSet<File>();

	/**
	 * @return the file restored before for this inode, or null when this is the first (it is kept)
	 */
	public synchronized File addInode(long inode, File file) {
		File first = inodes.get(inode);
		if (first == null) {
			inodes.put(inode, file);
		}
		return first;
	}

	public synchronized void addLinked(File file) {
		linked.add(file);
	}

	public synchronized boolean isLinked(File file) {
		return linked.contains(file);
	}

	public synchronized void clear() {
		inodes.clear();
		linked.clear();
	}

	public synchronized int size() {
		return inodes.size();
	}
}
