/*
 * Carries one target GUID as a peer message, encoded as exactly eight bytes.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

public class CPCSpecialInviteRequestMessage extends PeerMessage implements ICPCMessage, ISecureMessage {
    private static final long serialVersionUID = -7688589648583920952L;
    /**
     * 64 bits divided by 8 gives the eight-byte payload size.
     */
    private static final int MSG_LEN = Long.SIZE / 8;

    private long targetGuid;

    public CPCSpecialInviteRequestMessage() {
    }

    public CPCSpecialInviteRequestMessage(long targetGuid) {
        super();
        this.targetGuid = targetGuid;
    }

    public long getTargetGuid() {
        return this.targetGuid;
    }

    /**
     * Reads the first eight bytes big-endian; a shorter array throws BufferUnderflowException, and
     * bytes after the eighth are ignored.
     */
    @Override
    public void fromBytes(byte[] bytes) {
        final ByteBuffer b = ByteBuffer.wrap(bytes);
        this.targetGuid = b.getLong();
    }

    @Override
    public byte[] toBytes() {
        // The output is always exactly eight bytes, the reverse of fromBytes.
        final ByteBuffer b = ByteBuffer.allocate(MSG_LEN);
        b.putLong(this.targetGuid);
        return b.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
