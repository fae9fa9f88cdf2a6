/*
 * Reply to a listing request that carries a FileListing. It is marked with IPriorityMessage and
 * adds only the listing to the base response fields.
 */
package com.ixlatra.common.filetransfer.message;

import com.ixlatra.common.filetransfer.FileListing;
import com.renrilin.messaging.IPriorityMessage;

public class FileListingResponseMessage extends AFileTransferResponseMessage implements IPriorityMessage {

    private static final long serialVersionUID = -7285447357930354018L;

    /**
     * Null until setFileListing is called or fromObject copies it; a response with errors may
     * never set it.
     */
    private FileListing fileListing;

    public FileListingResponseMessage() {
    }

    public FileListingResponseMessage(final byte protocolVersion, final long transferId) {
        super(protocolVersion, transferId);
    }

    public FileListing getFileListing() {
        return fileListing;
    }

    public void setFileListing(final FileListing fileListing) {
        this.fileListing = fileListing;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        final FileListingResponseMessage m = (FileListingResponseMessage) o;
        // Shares the listing reference rather than copying it.
        this.fileListing = m.fileListing;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
