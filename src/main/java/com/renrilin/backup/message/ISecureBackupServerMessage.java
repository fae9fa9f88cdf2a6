package com.renrilin.backup.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * Backup server -> backup client, sent encrypted with the session cipher.
 */
public interface ISecureBackupServerMessage extends IBackupServerMessage, ISecureMessage {

}
