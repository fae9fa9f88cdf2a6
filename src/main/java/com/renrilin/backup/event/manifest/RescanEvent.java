/*
 * Asks for a rescan of the backup sets of an entity's destination, optionally after a delay. The
 * constructor does not set the delay, so it stays 0 until setDelayMs is called. The delay can be
 * changed after the event is built.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class RescanEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -1298815470785166323L;

	private long delayMs;

	public RescanEvent(BackupEntity source) {
		super(source);
	}

	/**
	 * The guid of the destination whose backup sets are rescanned.
	 */
	public long getTargetGuid() {
		return getBackupEntity().getTargetId();
	}

	public long getDelayMs() {
		return this.delayMs;
	}

	public void setDelayMs(long delayMs) {
		this.delayMs = delayMs;
	}

}
