package com.ixlatra.service.ui.message;

/**
 * Arguments:
 * 1. [Long] id of the source computer
 * 2. [Long] id of the target computer
 * 3. [Boolean] Whether the target is a backup target or not
 */

public class RestoreStartedMessage extends BackupMessage {

	private static final long serialVersionUID = 5180086487281262381L;

	public RestoreStartedMessage() {
	}

	/**
	 * The ids and the flag become the first three arguments, in the order listed above.
	 */
	public RestoreStartedMessage(long sourceId, long targetId, boolean isTarget) {
		super(sourceId, targetId, isTarget);
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
