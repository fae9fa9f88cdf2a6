/*
 * Backup events tied to one backup entity, which getBackupEntity returns to listeners.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

public interface IBackupEntityEvent extends IBackupEvent {

	public BackupEntity getBackupEntity();

}
