package com.renrilin.io.filewatcher;

import java.io.File;

/**
 * A driver that is told of the backup paths as they are found.
 */
public interface IBackupPathsListener {
	public void addBackupDirectory(File path) throws Exception;

	public void addBackupFile(File path) throws Exception;

	public boolean hasBackupPaths();
}
