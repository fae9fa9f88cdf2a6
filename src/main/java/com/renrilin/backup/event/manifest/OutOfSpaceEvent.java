/*
 * Reports that a backup entity ran out of space. It carries the OutOfSpaceStats as given, so
 * listeners can see the figures behind the event.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.OutOfSpaceStats;

public class OutOfSpaceEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 6511322725519840530L;

	private final OutOfSpaceStats outOfSpaceStats;

	public OutOfSpaceEvent(BackupEntity source, OutOfSpaceStats outOfSpaceStats) {
		super(source);
		this.outOfSpaceStats = outOfSpaceStats;
	}

	public OutOfSpaceStats getOutOfSpaceStats() {
		return this.outOfSpaceStats;
	}

}
