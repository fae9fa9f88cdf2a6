package com.renrilin.backup;

import com.renrilin.backup.save.BackupServerStats;

/**
 * The server side of a backup connection on a client, as client commands see it.
 */
public interface IClientBackupServer extends IBackupEntity<BackupServerStats> {

}
