/*
 * Reports a changed retention policy of a backup set. The set's id serves as the event source and
 * is cast back on read.
 */
package com.renrilin.backup.event;

public class BackupSetRetentionPolicyChangedEvent extends ABackupEvent {

	private static final long serialVersionUID = 8290013857311125946L;

	public BackupSetRetentionPolicyChangedEvent(Long backupSetId) {
		super(backupSetId);
	}

	public Long getBackupSetId() {
		return (Long) getSource();
	}

}
