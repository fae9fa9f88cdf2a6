/*
 * Delivers file versions matched by a search query, tied to that query's data so listeners can
 * tell searches apart. A search can arrive as several events, so a listener keeps collecting until
 * one arrives with the flag below set.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class SearchFileVersionsEvent extends ABackupQueryEvent {

	private static final long serialVersionUID = -1203339046117062329L;

	private final SecureFileVersionSet fileVersionSet;

	/** True on the last batch of a search. */
	private final boolean done;

	public SearchFileVersionsEvent(BackupEntity source, BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet, boolean done) {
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
