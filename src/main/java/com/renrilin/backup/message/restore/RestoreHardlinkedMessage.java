/*
 * Client message carrying only the FileId of a hard-linked file during a restore, and it is also
 * marked as a priority message. Its binary form is exactly the 16 id bytes: toBytes writes them
 * and fromBytes reads them back through the MD5 byte reader.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.IPriorityMessage;

import java.nio.ByteBuffer;

/**
 * Carries the {@link FileId} of a hard-linked file in a restore.
 */
public final class RestoreHardlinkedMessage extends ABackupMessage implements ISecureBackupClientMessage, IPriorityMessage {
    private static final long serialVersionUID = -3354126853474139185L;

    private FileId fileId;

    public RestoreHardlinkedMessage() {}

    /**
     * Construct a new RestoreHardlinkedMessage with the provided {@link FileId}.
     * 
     * @param fileId
     *            the file identifier
     */
    public RestoreHardlinkedMessage(FileId fileId) {
        this.fileId = fileId;
    }

    public FileId getFileId() {
        return fileId;
    }

    public void setFileId(FileId fileId) {
        this.fileId = fileId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // The id is read from the start of the array, and any bytes after it are ignored.
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
    }

    @Override
    public byte[] toBytes() {
        // Exactly 16 bytes are allocated, so fileId must be non-null and its array no longer than
        // 16 bytes, otherwise put throws.
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.put(fileId.array());
        buf.flip();
        return buf.array();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
