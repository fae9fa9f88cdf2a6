/*
 * Reports archive maintenance on a backup entity. It carries the maintenance stats object as
 * given, so listeners read the counts from that object rather than from the event.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

public class ArchiveMaintenanceEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -3605287226393427163L;

	private final ArchiveMaintenanceStats stats;

	public ArchiveMaintenanceEvent(BackupEntity source, ArchiveMaintenanceStats stats) {
		super(source);
		this.stats = stats;
	}

	public ArchiveMaintenanceStats getStats() {
		return this.stats;
	}

}
