/*
 * Reports a scan starting for a backup set. The set's id is the event source and is cast back to
 * Long on read.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;

public class ScanStartedEvent extends ABackupEvent {

	private static final long serialVersionUID = -2466402513862066931L;

	public ScanStartedEvent(Long backupSetId) {
		super(backupSetId);
	}

	public Long getBackupSetId() {
		return (Long) getSource();
	}

}
