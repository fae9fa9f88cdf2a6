/*
 * Carries one block of restore data: its number, raw bytes, source checksum and a one-byte block
 * type. It converts to and from a protobuf message and also supports Java serialization.
 * fromProtobuf fills an instance made with the no-argument constructor. toProtobuf builds the
 * matching message, leaving out fields that are null here.
 */
package com.renrilin.backup.restore;

import com.renrilin.crypto.MD5Value;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

public class RestoreMetadata implements Serializable, IProtobufSerializable {

	private static final long serialVersionUID = -7824222575154565349L;

	private long blockNumber;
	private byte[] data;
	private MD5Value sourceStrongChecksum;
	private byte blockType;

	public RestoreMetadata(long blockNumber, byte[] data, MD5Value sourceStrongChecksum, byte blockType) {
		this.blockNumber = blockNumber;
		this.data = data;
		this.sourceStrongChecksum = sourceStrongChecksum;
		this.blockType = blockType;
	}
	
	public RestoreMetadata() {}

	public long getBlockNumber() {
		return this.blockNumber;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getData() {
		return this.data;
	}
	
	public MD5Value getSourceStrongChecksum() {
		return this.sourceStrongChecksum;
	}
	
	public byte getBlockType() {
		return this.blockType;
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("RestoreMetadata[");
		buffer.append("blockNumber = ").append(this.blockNumber);
		buffer.append(", data.length = ").append(this.data == null ? "null" : String.valueOf(this.data.length));
		buffer.append(", sourceStrongChecksum = ").append(this.sourceStrongChecksum);
		buffer.append(", blockType = ").append(this.blockType);
		buffer.append("]");
		return buffer.toString();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// A null message or one of another type is rejected before any field changes.
		if ((message == null) || !(message instanceof BackupMessages.RestoreMetadata)) {
			throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
		}
		
		BackupMessages.RestoreMetadata protoMessage = (BackupMessages.RestoreMetadata)message;
		// Each field is assigned only if the message has it; missing fields keep their current
		// values.
		if (protoMessage.hasBlockNumber()) {
			this.blockNumber = protoMessage.getBlockNumber();
		}
		
		if (protoMessage.hasData()) {
			this.data = protoMessage.getData().toByteArray();
		}
		
		if (protoMessage.hasSourceStrongChecksum()) {
			this.sourceStrongChecksum = new MD5Value(protoMessage.getSourceStrongChecksum().toByteArray());
		}
		
		// The type travels as a byte string and only its first byte is read. An empty string
		// leaves the type unchanged.
		if (protoMessage.hasBlockType() && protoMessage.getBlockType().size() > 0) {
			this.blockType = protoMessage.getBlockType().byteAt(0);
		}
	}

	@Override
	public Message toProtobuf() {
		BackupMessages.RestoreMetadata.Builder builder = 
			BackupMessages.RestoreMetadata.newBuilder();
		// The block number and type are always written. Data and checksum are left out when null,
		// so they read back as absent.
		builder.setBlockNumber(this.blockNumber);
		
		if (this.data != null) {
			builder.setData(ByteString.copyFrom(this.data));
		}
		
		if (this.sourceStrongChecksum != null) {
			builder.setSourceStrongChecksum(ByteString.copyFrom(this.sourceStrongChecksum.array()));
		}
		
		// Wraps the single type byte as a one-byte string. For example, type 3 becomes {3}, and
		// fromProtobuf reads byteAt(0) = 3.
		builder.setBlockType(ByteString.copyFrom(new byte[] { this.blockType }));
		
		assert builder.isInitialized() == true;
		return builder.build();
	}
}
