/*
 * Sends restored backup data from server to client. The protobuf form splits the base class's byte
 * encoding into a header field and a data field at a header size that depends on the cipher.
 * fromProtobuf joins the two fields back in the same order and hands the result to the base
 * fromBytes, so the round trip is lossless only if both sides compute the same header size.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.ABackupDataMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.ByteArray;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.nio.ByteBuffer;

/**
 * Sends back restored {@link BackupData}
 */
public final class RestoreBackupDataMessage extends ABackupDataMessage implements IBackupServerMessage, IProtobufSerializable {
    private static final long serialVersionUID = -2987724302219335224L;

    public RestoreBackupDataMessage() {}

    /**
     * Create a restored backup data message
     * 
     * @param backupData
     *            the restored and secured block for sending via the network
     */
    public RestoreBackupDataMessage(BackupData backupData) {
        super(backupData);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        if (message == null || !(message instanceof BackupMessages.RestoreBackupDataMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        BackupMessages.RestoreBackupDataMessage protoMessage = (BackupMessages.RestoreBackupDataMessage) message;
        // The buffer is sized to the sum of both fields, so the two puts fill it exactly.
        ByteBuffer complete = ByteBuffer.allocate(protoMessage.getBlockHeader().size() + protoMessage.getBlockData().size());

        complete.put(ByteBuffer.wrap(protoMessage.getBlockHeader().toByteArray()));
        complete.put(ByteBuffer.wrap(protoMessage.getBlockData().toByteArray()));
        // Flipping sets position to zero and limit to the total, so the base class reads from the
        // first header byte.
        complete.flip();

        super.fromBytes(complete);
    }

    @Override
    public Message toProtobuf() {
        BackupMessages.RestoreBackupDataMessage.Builder builder = BackupMessages.RestoreBackupDataMessage.newBuilder();

        ByteArray completeArray = ByteArray.wrap(super.toBytes());

        // The header size depends on the cipher held by the base class, so the split point changes
        // with it.
        final int headerSize = ABackupDataMessage.getMessageHeaderSize(super.getCipher());

        ByteString header = ByteString.copyFrom(completeArray.subArray(0, headerSize));
        // subArray takes an offset and a length, as the assertion below confirms; a 1000-byte
        // encoding with a 40-byte header gives a 960-byte body starting at offset 40.
        ByteString body = ByteString.copyFrom(completeArray.subArray(headerSize, completeArray.length() - headerSize));
        builder.setBlockHeader(header);
        builder.setBlockData(body);

        assert (header.size() + body.size() == completeArray.length());
        assert builder.isInitialized();

        return builder.build();
    }
}
