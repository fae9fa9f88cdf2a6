/*
 * Carries a file-transfer response plus a completion flag on top of AFileTransferResponseMessage.
 * fromObject copies another instance's state, superclass fields first, then the flag.
 */
package com.ixlatra.common.filetransfer.message;

public class FileTransferResponseMessage extends AFileTransferResponseMessage {

    private static final long serialVersionUID = 9094861360382382081L;

    private boolean completed;

    public FileTransferResponseMessage() {
    }

    public FileTransferResponseMessage(byte protocolVersion, long transferId) {
        super(protocolVersion, transferId);
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Override
    public void fromObject(Object object) {
        super.fromObject(object);
        // The argument must be a FileTransferResponseMessage or this cast throws.
        final FileTransferResponseMessage m = (FileTransferResponseMessage) object;
        this.completed = m.completed;
    }

    /**
     * Reports the serialVersionUID constant, so every instance returns the same id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
