/*
 * Request carrying the path for a folder archive. The path comes from the constructor or is copied
 * from a received instance by fromObject, and is null otherwise.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class CreateFolderArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -1684671243025294480L;

    private String path;

    public CreateFolderArchiveRequestMessage() {
    }

    public CreateFolderArchiveRequestMessage(final String lPath) {
        this.path = lPath;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public void fromObject(final Object o) {
        // Throws ClassCastException if o is not a CreateFolderArchiveRequestMessage.
        final CreateFolderArchiveRequestMessage msg = (CreateFolderArchiveRequestMessage) o;
        this.path = msg.path;
    }

    @Override
    public long getRemoteId() {
        return -1684671243025294480L;
    }
}
