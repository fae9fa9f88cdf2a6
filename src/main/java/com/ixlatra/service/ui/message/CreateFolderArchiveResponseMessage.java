/*
 * Response carrying a created archive's guid and its properties. fromObject copies both from a
 * received instance after the base response state.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

public class CreateFolderArchiveResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 7604418582443254662L;

    /**
     * Null means no guid has been set, and setGuid boxes its long argument.
     */
    private Long guid = null;
    private Properties archiveProperties = new Properties();

    public CreateFolderArchiveResponseMessage() {
    }

    public void setGuid(final long guid) {
        this.guid = guid;
    }

    public Long getGuid() {
        return this.guid;
    }

    public void setArchiveProperties(final Properties archiveProperties) {
        // Copies entries into the existing object, whereas fromObject takes the received
        // Properties object by reference.
        this.archiveProperties.clear();
        this.archiveProperties.putAll(archiveProperties);
    }

    public Properties getArchiveProperties() {
        return this.archiveProperties;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        final CreateFolderArchiveResponseMessage msg = (CreateFolderArchiveResponseMessage) o;
        this.guid = msg.guid;
        this.archiveProperties = msg.archiveProperties;
    }

    @Override
    public long getRemoteId() {
        return 7604418582443254662L;
    }
}
