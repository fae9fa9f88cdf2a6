package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.messaging.message.BooleanMessage;

/**
 * Result of a manifest clear request; true if the manifest has been cleared.
 */
public final class ClearManifestResultMessage extends BooleanMessage implements IBackupServerMessage {

    private static final long serialVersionUID = -8766716143987666202L;

    public ClearManifestResultMessage() {
        super();
    }

    public ClearManifestResultMessage(boolean success) {
        super(success);
    }

    /**
     * Returns serialVersionUID as the remote ID, so changing that constant also changes this
     * value.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
