/*
 * Serializes a SecureFileVersion followed by its VersionData in one buffer. fromBytes reads them
 * back in that order from a single buffer, each constructor taking its own bytes. toBytes sizes
 * the buffer from toBytesLength plus toVersionDataBytesLength. length() adds the version data size
 * to the inherited length.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Save the file version and its version data on the backup server.
 */
public final class SaveBackupFileMessage extends ASecureFileVersionMessage implements ISecureBackupClientMessage {

	/** */
	private static final long	serialVersionUID	= 6529207436614857631L;

	private VersionData			versionData;

	public SaveBackupFileMessage() {
	}

	/**
	 * Save the file version on the backup server.
	 * 
	 * @param fileVersion
	 * @param versionData
	 * @throws IOException
	 */
	public SaveBackupFileMessage(SecureFileVersion fileVersion, VersionData versionData) throws IOException {
		super(fileVersion);

		// Kept here because the parent holds only the file version.
		this.versionData = versionData;
	}

	/**
	 * @return the versionData
	 */
	public VersionData getVersionData() {
		return this.versionData;
	}

	@Override
	public void fromBytes(byte[] bites) {
		ByteBuffer buf = ByteBuffer.wrap(bites);
		// fileVersion is the field inherited from ASecureFileVersionMessage.
		this.fileVersion = new SecureFileVersion(buf);
		// Reads on from where SecureFileVersion stopped, so this order must match the write order
		// in toBytes.
		this.versionData = new VersionData(buf);
	}

	@Override
	public byte[] toBytes() {
		int fvLen = this.fileVersion.toBytesLength();
		int vdLen = this.versionData.toVersionDataBytesLength();
		// Sized to exactly the two parts, so the array carries no spare bytes.
		ByteBuffer buf = ByteBuffer.allocate(fvLen + vdLen);
		this.fileVersion.toBytes(buf);
		this.versionData.toVersionDataBytes(buf);
		// flip leaves the backing array intact; array() returns all of it.
		buf.flip();
		return buf.array();
	}

	@Override
	public int length() {
		// Adds the version data bytes that toBytes writes after the file version to what the
		// parent reports.
		return super.length() + this.versionData.toVersionDataBytesLength();
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
