package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * Manifest sync message; slot 0 holds the timestamp of the sync it belongs to.
 */
public abstract class ABackupSyncMessage extends ObjectArrayMessage {

	private static final long serialVersionUID = 8153542637390014467L;

	private static final int SYNC_TIMESTAMP_INDEX = 0;

	public ABackupSyncMessage() {
		super();
	}

	public ABackupSyncMessage(Object[] array) {
		super(array);
	}

	public long getSyncTimestamp() {
		return ((Long) get(SYNC_TIMESTAMP_INDEX)).longValue();
	}
}
