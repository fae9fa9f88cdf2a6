/*
 * Answers a backup query with a file's contents. The query data is passed up to ABackupQueryEvent,
 * and the FileContents result is stored beside it as given.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

public class FileContentsEvent extends ABackupQueryEvent {

	private static final long serialVersionUID = -3116207725790866016L;

	private final FileContents fileContents;

	public FileContentsEvent(BackupEntity source, BackupQueryData backupQueryData, FileContents fileContents) {
		super(source, backupQueryData);
		this.fileContents = fileContents;
	}

	public FileContents getFileContents() {
		return this.fileContents;
	}

}
