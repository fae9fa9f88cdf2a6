/*
 * Request message carrying a table of archive properties. The constructor copies entries in, and
 * fromObject takes over the Properties object of a received instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.util.Properties;

public class DeleteArchiveRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 7881945056417707829L;

    private Properties archiveProperties = new Properties();

    public DeleteArchiveRequestMessage() {
    }

    public DeleteArchiveRequestMessage(Properties archive) {
        // Copies the entries, so later changes to the caller's Properties do not reach this
        // message.
        archiveProperties.putAll(archive);
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    @Override
    public void fromObject(Object o) {
        DeleteArchiveRequestMessage msg = (DeleteArchiveRequestMessage) o;
        this.archiveProperties = msg.archiveProperties;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
