/*
 * Reports a new manifest for a backup entity, with the manifest's path as a string. The path is
 * stored as given, with no checks.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestCreatedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -4461437913532946713L;

	private final String manifestPath;

	public ManifestCreatedEvent(BackupEntity source, String manifestPath) {
		super(source);
		this.manifestPath = manifestPath;
	}

	public String getManifestPath() {
		return manifestPath;
	}

}
