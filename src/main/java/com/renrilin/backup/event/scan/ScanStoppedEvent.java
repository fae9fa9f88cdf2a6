/*
 * Reports a scan ending for a backup set, whose id is the source. It records whether the scan
 * completed and the stats it had reached when it stopped.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;
import com.renrilin.backup.path.ScanStats;

public class ScanStoppedEvent extends ABackupEvent {

	private static final long serialVersionUID = 5186263340716040212L;

	private final boolean completed;

	private final ScanStats scanStats;

	public ScanStoppedEvent(Long backupSetId, boolean completed, ScanStats scanStats) {
		super(backupSetId);
		this.completed = completed;
		this.scanStats = scanStats;
	}

	public Long getBackupSetId() {
		return (Long) getSource();
	}

	public boolean isCompleted() {
		return this.completed;
	}

	public ScanStats getScanStats() {
		return this.scanStats;
	}

}
