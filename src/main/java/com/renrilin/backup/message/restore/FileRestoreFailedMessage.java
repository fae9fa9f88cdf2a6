/*
 * Reports to the client that the restore of one secure file version failed, and converts that file
 * version to and from the BackupMessages protobuf form. The inherited fileVersion field is the
 * only state: fromProtobuf fills it and toProtobuf reads it. An absent file version is simply left
 * out of the protobuf, and on reading an absent field leaves the current value unchanged.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * Server notifies clients that the restore of <code>fileVersion</code> has failed.
 */
public final class FileRestoreFailedMessage extends ASecureFileVersionMessage implements ISecureBackupServerMessage, IProtobufSerializable {
    private static final long serialVersionUID = -6246527093498409199L;

    /**
     * Leaves fileVersion unset so the instance can be filled later by fromProtobuf.
     */
    public FileRestoreFailedMessage() {

    }

    /**
     * Create a restore failed message containing a remote file version
     * 
     * @param fileVersion
     *            remote identifier for the file version
     */
    public FileRestoreFailedMessage(SecureFileVersion fileVersion) {
        super(fileVersion);
    }

    @Override
    public long getRemoteId() {
        // The serial version UID constant doubles as this message type's remote identifier.
        return serialVersionUID;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        // Null and protobuf messages of any other type end in ProtoException here, which
        // guarantees the cast below cannot fail.
        if (message == null || !(message instanceof BackupMessages.FileRestoreFailedMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        BackupMessages.FileRestoreFailedMessage protoMessage = (BackupMessages.FileRestoreFailedMessage) message;
        // The file version is optional, so it is only replaced when present.
        if (protoMessage.hasFileVersion()) {
            fileVersion = new SecureFileVersion();
            fileVersion.fromProtobuf(protoMessage.getFileVersion());
        }
    }

    @Override
    public Message toProtobuf() {
        BackupMessages.FileRestoreFailedMessage.Builder builder = BackupMessages.FileRestoreFailedMessage.newBuilder();
        if (fileVersion != null) {
            // The cast requires SecureFileVersion.toProtobuf to produce a
            // BackupMessages.SecureFileVersion.
            builder.setFileVersion((BackupMessages.SecureFileVersion) fileVersion.toProtobuf());
        }
        // This check runs only when assertions are enabled.
        assert builder.isInitialized();
        return builder.build();
    }
}
