/*
 * Client message that stores the ID of the source whose manifest is cleared as the single
 * LongMessage value and reads it back through getSourceId.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.messaging.message.LongMessage;

/**
 * Message with the ID for the source whose manifest should be cleared.
 */
public final class ClearManifestMessage extends LongMessage implements ISecureBackupClientMessage {

    /**
     * This constant is also returned by getRemoteId, so changing it changes both the serialization
     * version and the reported remote ID.
     */
    private static final long serialVersionUID = 4369667040391839319L;

    public ClearManifestMessage() {
        super();
    }

    public ClearManifestMessage(long sourceId) {
        super(sourceId);
    }

    public long getSourceId() {
        return super.getValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
