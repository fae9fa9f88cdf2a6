/*
 * Server-to-client notice that a restore has started, with no payload. Its protobuf conversion
 * only validates the incoming type and produces the default instance when sending.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * Server notifies client that a restore started.
 */
public final class RestoreStartedMessage extends ABackupMessage implements IBackupServerMessage, IProtobufSerializable {
    /**
     * This constant is also what getRemoteId returns as the message type's remote identifier.
     */
    static final long serialVersionUID = 5963529869148889501L;

    public RestoreStartedMessage() {}

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        if (message == null || !(message instanceof BackupMessages.RestoreStartedMessage)) {
            // Only a non-null BackupMessages.RestoreStartedMessage passes; anything else fails
            // with ProtoException.
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
    }

    @Override
    public Message toProtobuf() {
        // The default instance is enough because the message has no fields to set.
        return BackupMessages.RestoreStartedMessage.getDefaultInstance();
    }

}
