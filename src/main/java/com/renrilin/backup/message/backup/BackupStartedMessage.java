/*
 * A message type with no fields of its own, told apart only by its remote id.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;

public final class BackupStartedMessage extends ABackupMessage implements IBackupClientMessage {

	/**
	 * Package-private here, and also returned as the remote id.
	 */
	static final long	serialVersionUID	= 946762340259649412L;

	public BackupStartedMessage() {
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
}
