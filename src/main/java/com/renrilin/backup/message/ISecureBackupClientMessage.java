package com.renrilin.backup.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * Backup client -> backup server, sent encrypted with the session cipher.
 */
public interface ISecureBackupClientMessage extends IBackupClientMessage, ISecureMessage {

}
