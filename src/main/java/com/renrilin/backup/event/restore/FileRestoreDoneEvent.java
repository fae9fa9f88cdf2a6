/*
 * Reports one file version restored successfully; it carries only the entity and the version, with
 * no stats.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

public class FileRestoreDoneEvent extends AFileVersionEvent {

	private static final long serialVersionUID = 8419012232467046541L;

	public FileRestoreDoneEvent(BackupEntity source, IFileVersion fileVersion) {
		super(source, fileVersion);
	}

}
