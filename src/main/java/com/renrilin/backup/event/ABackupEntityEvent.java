/*
 * Base for events raised about one BackupEntity, kept as the event source and cast back by
 * getBackupEntity.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

public abstract class ABackupEntityEvent extends ABackupEvent implements IBackupEntityEvent {

	private static final long serialVersionUID = -3037303957726597464L;

	public ABackupEntityEvent(BackupEntity source) {
		super(source);
	}

	public BackupEntity getBackupEntity() {
		return (BackupEntity) super.getSource();
	}

}
