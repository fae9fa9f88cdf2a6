/*
 * Query event that delivers a SecureFileVersionSet of child file versions for a backup entity,
 * together with the query data and a done flag.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class ChildrenFileVersionsEvent extends ABackupQueryEvent {

	private static final long serialVersionUID = 5112857848204950956L;

	private final SecureFileVersionSet fileVersionSet;

	/**
	 * Stored as given; nothing in this class links it to the size or contents of fileVersionSet.
	 */
	private final boolean done;

	public ChildrenFileVersionsEvent(BackupEntity source, BackupQueryData backupQueryData,
			SecureFileVersionSet fileVersionSet, boolean done) {
		super(source, backupQueryData);
		this.fileVersionSet = fileVersionSet;
		this.done = done;
	}

	public SecureFileVersionSet getFileVersionSet() {
		return this.fileVersionSet;
	}

	public boolean isDone() {
		return this.done;
	}

}
