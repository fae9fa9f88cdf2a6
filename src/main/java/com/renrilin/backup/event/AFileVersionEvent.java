/*
 * Base of entity events about a single file version. The backup entity goes to the parent as the
 * source, and the version is kept beside it for handlers to read.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.IFileVersion;

public abstract class AFileVersionEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -1739140786360180364L;

	private final IFileVersion fileVersion;

	public AFileVersionEvent(BackupEntity source, IFileVersion fileVersion) {
		super(source);
		this.fileVersion = fileVersion;
	}

	public IFileVersion getFileVersion() {
		return this.fileVersion;
	}

}
