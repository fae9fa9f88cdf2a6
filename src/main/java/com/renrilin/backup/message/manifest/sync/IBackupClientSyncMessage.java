package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.message.IBackupMessage;

/**
 * Manifest sync, backup client -> backup server; received by the server's sync handler.
 */
public interface IBackupClientSyncMessage extends IBackupMessage {

}
