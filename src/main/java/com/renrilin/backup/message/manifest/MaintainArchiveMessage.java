/*
 * Client request that names a source and says whether its archive maintenance is required. It is
 * serialized as a fixed 9-byte body: the source ID as an 8-byte long, then one boolean byte.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;

import java.nio.ByteBuffer;

/**
 * Requests maintenance of the archive for a source, with a flag telling whether
 * the maintenance is required.
 */
public final class MaintainArchiveMessage extends ABackupMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = 2195643505465632253L;

    private long sourceId;
    private boolean required;

    public MaintainArchiveMessage() {
        super();
    }

    public MaintainArchiveMessage(long sourceId, boolean required) {
        this.sourceId = sourceId;
        this.required = required;
    }

    public long getSourceId() {
        return this.sourceId;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public void fromBytes(byte[] msgBytes) {
        ByteBuffer buf = ByteBuffer.wrap(msgBytes);
        this.sourceId = buf.getLong();
        this.required = com.renrilin.io.Byte.toBoolean(buf.get());
    }

    @Override
    public byte[] toBytes() {
        // 9 is 8 bytes for the long source ID plus 1 byte for the flag. A new field means
        // enlarging this size and reading it in fromBytes in the same order.
        ByteBuffer buf = ByteBuffer.allocate(9);
        buf.putLong(this.sourceId);
        buf.put(com.renrilin.io.Byte.fromBoolean(this.required));
        buf.flip();
        return buf.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
