/*
 * Reports updated scan stats for a backup set. The set's id is the event source, and the ScanStats
 * are held exactly as given.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;
import com.renrilin.backup.path.ScanStats;

public class ScanStatsChangedEvent extends ABackupEvent {

	private static final long serialVersionUID = -7044786530154905566L;

	private final ScanStats scanStats;

	public ScanStatsChangedEvent(Long backupSetId, ScanStats scanStats) {
		super(backupSetId);
		this.scanStats = scanStats;
	}

	public ScanStats getScanStats() {
		return scanStats;
	}

}
