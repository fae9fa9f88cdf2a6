/*
 * Server-to-client reply saying the target will not back up, optionally carrying a
 * BackupNotReadyCode, with conversion to and from its protobuf counterpart.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/*
 * BackupServer -> BackupClient: Target was not ready to backup.
 */
public class BackupNotReadyMessage extends ABackupReadyMessage implements ISecureBackupServerMessage, IProtobufSerializable {

    public BackupNotReadyMessage() {

    }

    public BackupNotReadyMessage(BackupNotReadyCode notReadyCode) {
        super(notReadyCode);
    }

    /**
     * Uses the class's serialVersionUID as its remote type id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        // Rejects null and any other protobuf type with ProtoException before casting, so the cast
        // below cannot fail.
        if (message == null || !(message instanceof BackupMessages.BackupNotReadyMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        BackupMessages.BackupNotReadyMessage protoMessage = (BackupMessages.BackupNotReadyMessage) message;

        // Handle not ready code
        if (protoMessage.hasNotReadyCode()) {
            // Maps enum to enum by constant name, and valueOf throws IllegalArgumentException if
            // the local enum lacks that name. When the field is absent, notReadyCode keeps
            // whatever value it already had.
            this.notReadyCode = BackupNotReadyCode.valueOf(protoMessage.getNotReadyCode().name());
        }
    }

    public com.google.protobuf.Message toProtobuf() {
        BackupMessages.BackupNotReadyMessage.Builder builder = BackupMessages.BackupNotReadyMessage.newBuilder();

        // Handle not ready code
        if (this.notReadyCode != null) {
            // A null code is simply left unset in the protobuf.
            builder.setNotReadyCode(BackupMessages.BackupNotReadyCode.valueOf(this.notReadyCode.name()));
        }

        assert (builder.isInitialized());
        return builder.build();
    }

    private static final long serialVersionUID = -8484676357773451669L;
}
