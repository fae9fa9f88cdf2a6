/*
 * Hands a SecureFileVersion to ASecureFileVersionMessage and adds only the
 * ISecureBackupClientMessage marker and its own remote id.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;

/**
 * Delete the file version from the backup raw server.
 */
public final class DeleteBackupFileMessage extends ASecureFileVersionMessage implements ISecureBackupClientMessage {

	/** */
	private static final long	serialVersionUID	= 3436743136896052049L;

	public DeleteBackupFileMessage() {
	}

	public DeleteBackupFileMessage(SecureFileVersion fileVersion) {
		super(fileVersion);
	}

	/**
	 * Each message class in these files that returns its serialVersionUID here has its own
	 * distinct constant.
	 */
	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
}
