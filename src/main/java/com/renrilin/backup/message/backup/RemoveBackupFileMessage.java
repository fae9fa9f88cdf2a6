/*
 * Names a file version to remove by file id and timestamp. Both directions use a 24-byte layout:
 * the file id as 16 MD5 bytes, then the 8-byte timestamp.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public final class RemoveBackupFileMessage extends ABackupMessage implements ISecureBackupClientMessage {

	/** */
	private static final long	serialVersionUID	= 2933730494439310843L;

	private FileId				fileId;
	private long				timestamp;

	public RemoveBackupFileMessage() {
	}

	/**
	 * Remove the file version from the backup raw server.
	 * 
	 * @param fileId
	 * @param timestamp
	 */
	public RemoveBackupFileMessage(FileId fileId, long timestamp) {
		this.fileId = fileId;
		this.timestamp = timestamp;
	}

	/**
	 * @return the fileId
	 */
	public FileId getFileId() {
		return this.fileId;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromBytes(byte[] bites) {
		ByteBuffer buf = ByteBuffer.wrap(bites);
		// The id is read as MD5 bytes, leaving the position at the timestamp.
		this.fileId = FileId.newFileId(MD5Value.getMD5Bytes(buf, true));
		this.timestamp = buf.getLong();
	}

	@Override
	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(24);
		// The id bytes go through MD5Value.nullCheck and must come to 16 so that, with the 8-byte
		// timestamp, they fill the 24 bytes.
		buf.put(MD5Value.nullCheck(this.fileId.array()));
		buf.putLong(this.timestamp);
		// array() returns the whole backing array, so no flip is needed.
		return buf.array();
	}
}
