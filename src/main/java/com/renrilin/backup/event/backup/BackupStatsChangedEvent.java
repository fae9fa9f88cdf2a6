/*
 * Signals that an entity's backup stats changed. It carries no figures itself, only the entity
 * they belong to.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class BackupStatsChangedEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 4215378093376110427L;

	public BackupStatsChangedEvent(BackupEntity source) {
		super(source);
	}

}
