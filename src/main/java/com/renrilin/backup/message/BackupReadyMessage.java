/*
 * Server-to-client reply saying the target is ready to back up; it still carries an optional
 * BackupNotReadyCode and converts to and from the matching protobuf message.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/*
 * BackupServer -> BackupClient: Target is ready to backup.
 */
public class BackupReadyMessage extends ABackupReadyMessage implements ISecureBackupServerMessage, IProtobufSerializable {

    public BackupReadyMessage() {
    }

    public BackupReadyMessage(BackupNotReadyCode notReadyCode) {
        super(notReadyCode);
    }

    /**
     * The remote type id is this class's serialVersionUID, which differs from those of the sibling
     * ready messages.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        // Only a BackupMessages.BackupReadyMessage is accepted; null or any other type raises
        // ProtoException.
        if (message == null || !(message instanceof BackupMessages.BackupReadyMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        BackupMessages.BackupReadyMessage protoMessage = (BackupMessages.BackupReadyMessage) message;

        // Handle not ready code
        if (protoMessage.hasNotReadyCode()) {
            // Uses name-based enum mapping, so a protobuf constant with no same-named
            // BackupNotReadyCode makes valueOf throw IllegalArgumentException.
            this.notReadyCode = BackupNotReadyCode.valueOf(protoMessage.getNotReadyCode().name());
        }
    }

    public com.google.protobuf.Message toProtobuf() {
        BackupMessages.BackupReadyMessage.Builder builder = BackupMessages.BackupReadyMessage.newBuilder();

        // Handle not ready code
        if (this.notReadyCode != null) {
            // Left unset when the code is null.
            builder.setNotReadyCode(BackupMessages.BackupNotReadyCode.valueOf(this.notReadyCode.name()));
        }

        // Evaluated only when the JVM runs with assertions enabled.
        assert (builder.isInitialized());
        return builder.build();
    }

    private static final long serialVersionUID = 3546587940915950912L;
}
