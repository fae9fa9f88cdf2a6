package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.messaging.message.BooleanMessage;

/**
 * Tell the backup server to stop a session.
 */
public final class StopRestoreMessage extends BooleanMessage implements ISecureBackupClientMessage {
    /**
     * The remote id is this value, so changing it changes the message id.
     */
    private static final long serialVersionUID = 8730532497281473254L;

    public StopRestoreMessage() {}

    /**
     * create message to stop a restore
     * 
     * @param cancelled
     *            true if cancelled
     */
    public StopRestoreMessage(boolean cancelled) {
        super(cancelled);
    }

    public boolean isCancelled() {
        // The boolean value is the cancelled flag given to the constructor.
        return super.getValue();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
