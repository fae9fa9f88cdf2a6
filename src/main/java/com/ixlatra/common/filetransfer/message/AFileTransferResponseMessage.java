/*
 * Base for file-transfer responses, carrying the protocol version, the transfer id and a set of
 * error codes. A response counts as successful exactly when no error has been added. fromObject
 * copies all three from another instance, and subclasses extend it.
 */
package com.ixlatra.common.filetransfer.message;

import com.ixlatra.common.filetransfer.FileTransferErrorCode;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.message.PeerMessageUtil;

import java.util.HashSet;
import java.util.Set;

public abstract class AFileTransferResponseMessage extends ResponseMessage implements IFileTransferMessage {

    private static final long serialVersionUID = -292198660919343341L;

    private byte protocolVersion;
    private long transferId;
    /**
     * Starts empty, so a new response is successful until addError is called; duplicate codes
     * collapse because this is a set.
     */
    private Set<FileTransferErrorCode> errors = new HashSet<FileTransferErrorCode>();

    public AFileTransferResponseMessage() {
    }

    public AFileTransferResponseMessage(final byte protocolVersion, final long transferId) {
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

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /**
     * Returns the live set, not a copy, so changes through it affect isSuccess.
     */
    public Set<FileTransferErrorCode> errorSet() {
        return errors;
    }

    public void addError(final FileTransferErrorCode error) {
        errors.add(error);
    }

    @Override
    public void fromObject(final Object o) {
        final AFileTransferResponseMessage msg = (AFileTransferResponseMessage) o;
        this.protocolVersion = msg.protocolVersion;
        this.transferId = msg.transferId;
        // Takes the other message's set instance, so both messages share one set afterwards.
        this.errors = msg.errors;
    }

    @Override
    public RemotePeer getRemotePeer() {
        return PeerMessageUtil.getRemotePeer(this);
    }

}
