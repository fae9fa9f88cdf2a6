/*
 * Reports that a file was removed from the backup, naming its backup file record. Unlike the file
 * version events, it carries the file itself rather than a single version.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.IBackupFile;

public class FileRemoveDoneEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -5590367733800391129L;

	private final IBackupFile backupFile;

	public FileRemoveDoneEvent(BackupEntity source, IBackupFile backupFile) {
		super(source);
		this.backupFile = backupFile;
	}

	public IBackupFile getBackupFile() {
		return this.backupFile;
	}

}
