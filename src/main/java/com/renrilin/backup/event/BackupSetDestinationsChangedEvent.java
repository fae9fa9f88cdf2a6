/*
 * Reports a changed destination list for a backup set. The set's id travels as the event source
 * and is cast back on read.
 */
package com.renrilin.backup.event;

public class BackupSetDestinationsChangedEvent extends ABackupEvent {

	private static final long serialVersionUID = -4772420136513890066L;

	public BackupSetDestinationsChangedEvent(Long backupSetId) {
		super(backupSetId);
	}

	public Long getBackupSetId() {
		return (Long) getSource();
	}

}
