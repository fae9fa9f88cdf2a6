package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * Server notifies clients that a restore has stopped. It contains information about the session (timestamp) that it was
 * related to, if it was completed or an error.
 */
public final class RestoreStoppedMessage extends ObjectArrayMessage implements ISecureBackupServerMessage, IProtobufSerializable {
    private static final long serialVersionUID = 6761991763772067555L;

    /** Value has the following order: completed, error, sessionTimestamp */
    private static final int COMPLETED_INDEX = 0;
    /**
     * These indices must match the element order in the constructor and the literal indices 0, 1
     * and 2 used in toProtobuf.
     */
    private static final int ERROR_INDEX = 1;
    private static final int SESSION_TIMESTAMP_INDEX = 2;

    public RestoreStoppedMessage() {

    }

    /**
     * Create a restore stopped message that has the completed status as well as the error status.
     * 
     * @param completed
     *            true if successfully completed
     * @param error
     *            true if an error occurred
     * @param sessionId
     *            timestamp of the session that was stopped
     */
    public RestoreStoppedMessage(boolean completed, boolean error, long sessionId) {
        // The values are boxed as Boolean, Boolean and Long, the types the getters cast back to.
        super(new Object[] { completed, error, sessionId });
    }

    public boolean isCompleted() {
        // Unboxing throws NullPointerException when the entry is null, as it is after reading a
        // protobuf without that field.
        return (Boolean) super.get(COMPLETED_INDEX);
    }

    public boolean isError() {
        return (Boolean) super.get(ERROR_INDEX);
    }

    public long getSessionTimestamp() {
        return (Long) super.get(SESSION_TIMESTAMP_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        if (message == null || !(message instanceof BackupMessages.RestoreStoppedMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        BackupMessages.RestoreStoppedMessage protoMessage = (BackupMessages.RestoreStoppedMessage) message;
        // Absent fields are stored as null, not as false or 0.
        Boolean isCompleted = null;
        Boolean isError = null;
        Long sessionTimestamp = null;

        if (protoMessage.hasIsCompleted()) {
            isCompleted = new Boolean(protoMessage.getIsCompleted());
        }
        if (protoMessage.hasIsError()) {
            isError = new Boolean(protoMessage.getIsError());
        }
        if (protoMessage.hasSessionTimestamp()) {
            sessionTimestamp = new Long(protoMessage.getSessionTimestamp());
        }
        // Always three entries, in index order.
        setObject(new Object[] { isCompleted, isError, sessionTimestamp });
    }

    @Override
    public Message toProtobuf() {
        BackupMessages.RestoreStoppedMessage.Builder builder = BackupMessages.RestoreStoppedMessage.newBuilder();
        Object[] objs = super.getObjectArray();
        // An array with fewer than three entries produces a message with no fields set.
        if (objs != null && objs.length > SESSION_TIMESTAMP_INDEX) {
            builder.setIsCompleted((Boolean) objs[0]);
            builder.setIsError((Boolean) objs[1]);
            builder.setSessionTimestamp((Long) objs[2]);
        }
        assert builder.isInitialized();
        return builder.build();
    }
}
