/*
 * Request carrying archive properties and a child guid. The constructor copies the given
 * properties into its own Properties, while fromObject takes the other message's instance by
 * reference.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.util.Properties;

public class AttachArchiveRequestMessage extends RequestMessage implements IServiceMessage {
    static final private long serialVersionUID = 3651277907701782374L;

    private Properties archiveProperties = new Properties();

    /**
     * A boxed Long, so it can be null.
     */
    private Long childGuid;

    public AttachArchiveRequestMessage() {
    }

    public AttachArchiveRequestMessage(Properties archive, Long childGuid) {
        // putAll copies the entries, so later changes to archive don't reach this message. archive
        // must be non-null.
        this.archiveProperties.putAll(archive);
        this.childGuid = childGuid;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    public Long getChildGuid() {
        return childGuid;
    }

    @Override
    public void fromObject(Object o) {
        final AttachArchiveRequestMessage msg = (AttachArchiveRequestMessage) o;
        // Shares the other message's Properties instance, so changes through either message's
        // getter show in both.
        archiveProperties = msg.archiveProperties;
        childGuid = msg.childGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
