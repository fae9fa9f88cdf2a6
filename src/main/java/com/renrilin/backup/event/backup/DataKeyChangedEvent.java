/*
 * Event raised for a backup entity when its data key changes, carrying a match flag and a manifest
 * path exactly as the creator passed them.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class DataKeyChangedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -6971966979207882290L;

	/**
	 * Stored as given; this class attaches no meaning to it.
	 */
	private final boolean match;

	private final String manifestPath;

	public DataKeyChangedEvent(BackupEntity source, boolean match, String manifestPath) {
		super(source);
		this.match = match;
		this.manifestPath = manifestPath;
	}

	public boolean isMatch() {
		return this.match;
	}

	public String getManifestPath() {
		return this.manifestPath;
	}

}
