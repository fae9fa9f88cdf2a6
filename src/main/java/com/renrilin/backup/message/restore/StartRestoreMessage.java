package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.messaging.message.ObjectMessage;

/**
 * Starts a restore session
 */
public final class StartRestoreMessage extends ObjectMessage implements ISecureBackupClientMessage {
    /**
     * The remote id is this value, so changing it changes the message id.
     */
    private static final long serialVersionUID = 4211554008713776378L;

    public StartRestoreMessage() {}

    /**
     * create a message to start a restore
     * 
     * @param job
     *            secure restore job which initiated this restore
     */
    public StartRestoreMessage(SecureRestoreJob job) {
        super(job);
    }

    /**
     * @return the job originally sent to the remote backup server
     */
    public SecureRestoreJob getRemoteRestoreJob() {
        // Throws ClassCastException if the wrapped object is not a SecureRestoreJob. A null object
        // is returned as null.
        return (SecureRestoreJob) super.getObject();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
