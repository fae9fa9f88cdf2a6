/*
 * Sends a single backup target GUID as a raw byte payload instead of through protobuf. toBytes and
 * fromBytes are inverses over the 8-byte form.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

/**
 * Carries the GUID of a backup target as a single 8-byte long.
 */
public class CPCBackupLastConnectedMessage extends PeerMessage implements ICPCMessage {

    private static final long serialVersionUID = 3590438778707931099L;

    private long targetGuid;

    public CPCBackupLastConnectedMessage() {
    }

    public CPCBackupLastConnectedMessage(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        final ByteBuffer b = ByteBuffer.wrap(bytes);
        // Reads the first 8 bytes. A shorter array throws BufferUnderflowException, and any extra
        // bytes are ignored.
        targetGuid = b.getLong();
    }

    @Override
    public byte[] toBytes() {
        final ByteBuffer b = ByteBuffer.allocate(8);
        // ByteBuffer defaults to big-endian, so 1 becomes 00 00 00 00 00 00 00 01.
        b.putLong(targetGuid);
        return b.array();
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
