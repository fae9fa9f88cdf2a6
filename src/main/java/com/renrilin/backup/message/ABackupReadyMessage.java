/*
 * A base for ready and not-ready replies carrying one optional BackupNotReadyCode, which
 * subclasses set through the constructor or the protected field.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;

/**
 * Base of the ready / not ready messages; a null code means ready.
 */
public abstract class ABackupReadyMessage extends ABackupMessage {

	private static final long serialVersionUID = 1591950426624400925L;

	protected BackupNotReadyCode notReadyCode;

	/**
	 * Leaves the code null, which means ready.
	 */
	public ABackupReadyMessage() {
	}

	public ABackupReadyMessage(BackupNotReadyCode notReadyCode) {
		this.notReadyCode = notReadyCode;
	}

	public BackupNotReadyCode getNotReadyCode() {
		return this.notReadyCode;
	}

	@Override
	public String toString() {
		// A ready message prints as notReadyCode=null.
		return getClass().getSimpleName() + "[notReadyCode=" + this.notReadyCode + "]";
	}
}
