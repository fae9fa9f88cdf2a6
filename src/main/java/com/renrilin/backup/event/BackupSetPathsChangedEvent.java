/*
 * Reports changed backup paths of a backup set. The set's id is the event source, cast back to
 * Long on read.
 */
package com.renrilin.backup.event;

public class BackupSetPathsChangedEvent extends ABackupEvent {

	private static final long serialVersionUID = 3366019718424962190L;

	public BackupSetPathsChangedEvent(Long backupSetId) {
		super(backupSetId);
	}

	public Long getBackupSetId() {
		return (Long) getSource();
	}

}
