/*
 * Base for file-transfer request messages, carrying the protocol version and the transfer id.
 * fromObject copies both fields from another instance; subclasses call it first and then copy
 * their own fields. The remote peer is resolved through PeerMessageUtil from the message itself.
 */
package com.ixlatra.common.filetransfer.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.message.PeerMessageUtil;

public abstract class AFileTransferRequestMessage extends RequestMessage implements IFileTransferMessage {

    private static final long serialVersionUID = 902419059857436859L;

    private byte protocolVersion;
    private long transferId;

    /**
     * Leaves version and id at zero until fromObject fills them.
     */
    public AFileTransferRequestMessage() {
    }

    public AFileTransferRequestMessage(final byte protocolVersion, final long transferId) {
        this.protocolVersion = protocolVersion;
        this.transferId = transferId;
    }

    @Override
    public byte getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public long getTransferId() {
        return transferId;
    }

    @Override
    public void fromObject(final Object o) {
        // The cast throws ClassCastException if o is not a request of this family.
        final AFileTransferRequestMessage msg = (AFileTransferRequestMessage) o;
        this.protocolVersion = msg.protocolVersion;
        this.transferId = msg.transferId;
    }

    @Override
    public RemotePeer getRemotePeer() {
        return PeerMessageUtil.getRemotePeer(this);
    }

}
