package com.renrilin.backup;

/**
 * Why a backup stopped. Sent by ordinal, so the order stays fixed.
 */
public enum BackupStopCode {
	NONE, NORMAL, DISCONNECT, NOT_USING, VALIDATION_NEEDED, CLEAR_FILE_TODOS, CLOSED, TARGET_NOT_READY, RESTORING,
	TARGET_OUT_OF_SPACE, PAUSED, STALLED;

	/** Only a backup that ran out of work (NONE) is complete; every other code stopped it early. */
	public boolean isComplete() {
		return this == NONE;
	}
}
