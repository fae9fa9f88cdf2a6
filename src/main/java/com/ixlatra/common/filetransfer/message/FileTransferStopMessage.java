/*
 * Asynchronous peer message telling the other side that a file transfer has ended, with the
 * protocol version, the transfer id and a reason from the nested enum. The no-arg constructor
 * leaves the reason null and the numbers zero until fromObject copies all three fields from
 * another FileTransferStopMessage.
 */
package com.ixlatra.common.filetransfer.message;

import com.renrilin.peer.message.PeerAsyncMessage;

public class FileTransferStopMessage extends PeerAsyncMessage implements IFileTransferMessage {

    private static final long serialVersionUID = 3917834586479521811L;

    private byte protocolVersion;
    private long transferId;
    private TransferStopReason reason;

    public enum TransferStopReason {
        UNKNOWN,
        STOPPED,
        FAILED_CHECKSUM,
        CHANNEL_CLOSED,
        DISK_FULL,
        ERROR_WRITING_BYTES
    }

    public FileTransferStopMessage() {
    }

    public FileTransferStopMessage(byte protocolVersion, long transferId, TransferStopReason reason) {
        this.protocolVersion = protocolVersion;
        this.transferId = transferId;
        this.reason = reason;
    }

    public void fromObject(Object object) {
        // Arguments of any other type, null included, are ignored and leave this message
        // unchanged.
        if (!(object instanceof FileTransferStopMessage)) {
            return;
        }
        final FileTransferStopMessage msg = (FileTransferStopMessage) object;
        this.protocolVersion = msg.protocolVersion;
        this.transferId = msg.transferId;
        this.reason = msg.reason;
    }

    /**
     * Same value for every instance: the class's serialVersionUID.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public long getTransferId() {
        return transferId;
    }

    public TransferStopReason getTransferStopReason() {
        return reason;
    }
}
