/*
 * Event for a backup entity whose data-key checksum failed, carrying the related manifest path
 * unchanged.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class DataKeyChecksumFailedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 7050965180696936895L;

	private final String manifestPath;

	public DataKeyChecksumFailedEvent(BackupEntity source, String manifestPath) {
		super(source);
		this.manifestPath = manifestPath;
	}

	public String getManifestPath() {
		return this.manifestPath;
	}

}
