/*
 * Asks a peer to send one file, described by a FileItem, from a named module, with a flag saying
 * whether the data should be compressed. The fields are copied in fromObject after the base
 * fields.
 */
package com.ixlatra.common.filetransfer.message;

import com.ixlatra.common.filetransfer.FileItem;

public class FileTransferRequestMessage extends AFileTransferRequestMessage {

    private static final long serialVersionUID = -4515300064076558888L;

    private String moduleName;
    private FileItem sourceFile;
    private boolean compressed;

    public FileTransferRequestMessage() {
    }

    public FileTransferRequestMessage(final byte protocolVersion, final long transferId, final String moduleName,
            final FileItem sourceFile, final boolean compressed) {
        super(protocolVersion, transferId);
        this.moduleName = moduleName;
        this.sourceFile = sourceFile;
        this.compressed = compressed;
    }

    public String getModuleName() {
        return moduleName;
    }

    public FileItem getSourceFile() {
        return sourceFile;
    }

    public boolean isCompressed() {
        return compressed;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        final FileTransferRequestMessage m = (FileTransferRequestMessage) o;
        this.moduleName = m.moduleName;
        this.sourceFile = m.sourceFile;
        // The FileItem reference is shared with the source message, not copied.
        this.compressed = m.compressed;
    }

    @Override
    public long getRemoteId() {
        // Returns this class's serialVersionUID, which differs from the other message types.
        return serialVersionUID;
    }

}
