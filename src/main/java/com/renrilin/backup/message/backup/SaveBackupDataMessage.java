/*
 * Client data-block message that can carry its payload in shared memory. When the data is a
 * SharedMemoryBackupData, prepare writes the message header into the space reserved ahead of the
 * payload in the shared buffer. getSharedMemoryBuffer exposes that buffer and assumes the
 * shared-memory case.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.nio.ByteBuffer;

public final class SaveBackupDataMessage extends ABackupDataMessage implements IBackupClientMessage, ISharedMemoryMessage {

	/** */
	private static final long	serialVersionUID	= 8482720860715484748L;

	public SaveBackupDataMessage() {
	}

	public SaveBackupDataMessage(BackupData backupData) {
		super(backupData);
	}

	@Override
	public void prepare() {
		if (this.backupData instanceof SharedMemoryBackupData) {

			SharedMemoryBuffer sharedMemoryBuffer = ((SharedMemoryBackupData) this.backupData).getSharedMemoryBuffer();
			ByteBuffer buffer = sharedMemoryBuffer.getBuffer();
			// Checks that exactly one header's worth of bytes lies between the buffer's original
			// position and its current one, so the header fits the reserved gap.
			assert buffer.position() - sharedMemoryBuffer.getOriginalPosition() == getMessageHeaderSize(getCipher());
			sharedMemoryBuffer.reset();

			// The header is written with the same cipher-dependent layout toBytes uses.
			putMessageHeader(buffer);
			// Marks the position just past the header, where the payload starts.
			buffer.mark();
		}
	}

	@Override
	public SharedMemoryBuffer getSharedMemoryBuffer() {
		// Throws ClassCastException when the data is not a SharedMemoryBackupData.
		return ((SharedMemoryBackupData) this.backupData).getSharedMemoryBuffer();
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
