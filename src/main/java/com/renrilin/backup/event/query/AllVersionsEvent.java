/*
 * Answers a backup query with the versions found. The query data goes to ABackupQueryEvent, so a
 * listener can match the resulting VersionSet to the query it answers.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class AllVersionsEvent extends ABackupQueryEvent {

	private static final long serialVersionUID = 5705291366590212357L;

	private final VersionSet versionSet;

	public AllVersionsEvent(BackupEntity source, BackupQueryData backupQueryData, VersionSet versionSet) {
		super(source, backupQueryData);
		this.versionSet = versionSet;
	}

	public VersionSet getVersionSet() {
		return this.versionSet;
	}

}
