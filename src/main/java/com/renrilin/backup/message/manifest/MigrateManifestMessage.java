/*
 * Client message that holds the ID of the source whose manifest is migrated, stored as the single
 * LongMessage value and read back by getSourceId.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.messaging.message.LongMessage;

/**
 * Message with the ID of the source whose manifest is being migrated.
 */
public final class MigrateManifestMessage extends LongMessage implements ISecureBackupClientMessage {

    /**
     * This constant is also returned by getRemoteId, so changing it changes the reported remote ID
     * too.
     */
    private static final long serialVersionUID = -4146624251266866002L;

    public MigrateManifestMessage() {
        super();
    }

    public MigrateManifestMessage(long sourceId) {
        super(sourceId);
    }

    public long getSourceId() {
        return super.getValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
