package com.renrilin.backup.message;

/**
 * Backup server -> backup client; received by the BackupClientMessageReceiver.
 */
public interface IBackupServerMessage extends IBackupMessage {

}
