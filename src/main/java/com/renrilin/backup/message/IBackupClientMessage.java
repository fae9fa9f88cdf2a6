package com.renrilin.backup.message;

/**
 * Backup client -> backup server; received by the BackupServerMessageReceiver.
 */
public interface IBackupClientMessage extends IBackupMessage {

}
