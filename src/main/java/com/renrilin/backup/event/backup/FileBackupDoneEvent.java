/*
 * Reports one file version backed up, together with the delta block stats from saving that file.
 * The version is held by AFileVersionEvent, and the stats are stored as given.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.save.delta.DeltaBlockStats;

public class FileBackupDoneEvent extends AFileVersionEvent {

	private static final long serialVersionUID = 3952337185468722915L;

	private final DeltaBlockStats deltaStats;

	public FileBackupDoneEvent(BackupEntity source, IFileVersion fileVersion, DeltaBlockStats deltaStats) {
		super(source, fileVersion);
		this.deltaStats = deltaStats;
	}

	public DeltaBlockStats getDeltaStats() {
		return this.deltaStats;
	}

}
