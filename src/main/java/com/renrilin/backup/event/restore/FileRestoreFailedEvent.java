/*
 * Reports that restoring one file version failed. Only the entity and the version travel with it,
 * and no cause.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

public class FileRestoreFailedEvent extends AFileVersionEvent {

	private static final long serialVersionUID = -2950398571013352412L;

	public FileRestoreFailedEvent(BackupEntity source, IFileVersion fileVersion) {
		super(source, fileVersion);
	}

}
