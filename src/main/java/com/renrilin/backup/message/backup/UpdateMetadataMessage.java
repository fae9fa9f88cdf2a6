package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Update the metadata block number for given file id.
 * 
 * @deprecated
 */
@Deprecated
public final class UpdateMetadataMessage extends ABackupMessage implements ISecureBackupClientMessage {

	/** */
	private static final long	serialVersionUID	= -1588830689012957915L;

	private FileId				fileId;
	private long				metadataBlockNumber;
	private long				lastModified;

	public UpdateMetadataMessage() {
	}

	/**
	 * Update the metadata block number for given file id.
	 * 
	 * @param fileId
	 * @param blockNumber
	 * @param newLastModified last modified time of new meta data file
	 */
	public UpdateMetadataMessage(FileId fileId, long blockNumber, long newLastModified) {
		// The blockNumber parameter is stored as the metadata block number.
		this.fileId = fileId;
		this.metadataBlockNumber = blockNumber;
		this.lastModified = newLastModified;
	}

	/**
	 * @return the fileId
	 */
	public FileId getFileId() {
		return this.fileId;
	}

	/**
	 * @return the metadataBlockNumber
	 */
	public long getMetadataBlockNumber() {
		return this.metadataBlockNumber;
	}

	/**
	 * @return the lastModified
	 */
	public long getLastModified() {
		return this.lastModified;
	}

	@Override
	public void fromBytes(byte[] bites) {
		ByteBuffer buf = ByteBuffer.wrap(bites);
		// Fields are read in write order: the 16-byte file id, the block number, then
		// lastModified.
		this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
		this.metadataBlockNumber = buf.getLong();
		this.lastModified = buf.getLong();
	}

	@Override
	public byte[] toBytes() {
		// 32 bytes = 16-byte file id + 8-byte block number + 8-byte lastModified.
		ByteBuffer buf = ByteBuffer.allocate(32);
		// The file id bytes must be 16 long to fit this fixed layout.
		buf.put(this.fileId.array());
		buf.putLong(this.metadataBlockNumber);
		buf.putLong(this.lastModified);
		buf.flip();
		return buf.array();
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
}
