/*
 * Asks a peer for the listing of sourcePath inside the named module. It adds the module name and
 * path to the base request fields, and both are copied in fromObject.
 */
package com.ixlatra.common.filetransfer.message;

public class FileListingRequestMessage extends AFileTransferRequestMessage {

    private static final long serialVersionUID = -1623493638146071336L;

    private String moduleName;
    private String sourcePath;

    public FileListingRequestMessage() {
    }

    public FileListingRequestMessage(final byte protocolVersion, final long transferId, final String moduleName,
            final String sourcePath) {
        super(protocolVersion, transferId);
        this.moduleName = moduleName;
        this.sourcePath = sourcePath;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(final String moduleName) {
        this.moduleName = moduleName;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        // super.fromObject has already copied version and id; this copies the subclass fields.
        final FileListingRequestMessage m = (FileListingRequestMessage) o;
        this.moduleName = m.moduleName;
        this.sourcePath = m.sourcePath;
    }

    @Override
    public long getRemoteId() {
        // Uses serialVersionUID as the type id, so each message class reports its own distinct
        // constant.
        return serialVersionUID;
    }

}
