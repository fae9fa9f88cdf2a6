package com.renrilin.backup.message;

import com.renrilin.messaging.IMessage;

/**
 * A message between a backup client and its backup server.
 */
public interface IBackupMessage extends IMessage {

}
