package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.message.IBackupMessage;

/**
 * Manifest sync, backup server -> backup client; received by the client's sync handler.
 */
public interface IBackupServerSyncMessage extends IBackupMessage {

}
