/*
 * Empty server-to-client signal that the restore is not ready. It carries no data, so protobuf
 * conversion only checks the type on input and returns the default instance on output.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.messaging.message.EmptyMessage;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * empty message received from server to indicate that the restore is not ready
 */
public final class RestoreNotReadyMessage extends EmptyMessage implements IBackupServerMessage, IProtobufSerializable {
    private static final long serialVersionUID = -4768268374905133648L;

    @Override
    public long getRemoteId() {
        // The serial version UID constant also serves as the remote identifier.
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        // Null or a mismatched type raises ProtoException; a matching message changes nothing,
        // since there are no fields.
        if (message == null || !(message instanceof BackupMessages.RestoreNotReadyMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
    }

    @Override
    public Message toProtobuf() {
        return BackupMessages.RestoreNotReadyMessage.getDefaultInstance();
    }
}
