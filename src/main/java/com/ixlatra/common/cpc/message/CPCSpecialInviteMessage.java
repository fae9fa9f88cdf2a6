/*
 * Carries one source GUID as a peer message, encoded as exactly eight bytes.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.nio.ByteBuffer;

public class CPCSpecialInviteMessage extends PeerMessage implements ICPCSourceMessage, ISecureMessage {
    private static final long serialVersionUID = -415790305998295530L;
    /**
     * 64 bits divided by 8 gives 8 bytes, the size of the one long.
     */
    private static final int MSG_LEN = Long.SIZE / 8;

    private long sourceGuid;

    public CPCSpecialInviteMessage() {
    }

    public CPCSpecialInviteMessage(long sourceGuid) {
        super();
        this.sourceGuid = sourceGuid;
    }

    public long getSourceGuid() {
        return this.sourceGuid;
    }

    /**
     * Reads the first eight bytes as a big-endian long, ByteBuffer's default order; fewer bytes
     * throw BufferUnderflowException, and extra bytes are ignored.
     */
    @Override
    public void fromBytes(byte[] bytes) {
        final ByteBuffer b = ByteBuffer.wrap(bytes);
        this.sourceGuid = b.getLong();
    }

    @Override
    public byte[] toBytes() {
        // Writes the GUID big-endian, so a GUID of 1 becomes 00 00 00 00 00 00 00 01.
        final ByteBuffer b = ByteBuffer.allocate(MSG_LEN);
        b.putLong(this.sourceGuid);
        return b.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
