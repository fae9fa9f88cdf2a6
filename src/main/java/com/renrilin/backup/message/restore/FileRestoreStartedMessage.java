/*
 * Announces that the restore of one file version has started, with a handler id, the number of
 * blocks to expect and optional restore metadata. There are two wire forms. The first is a
 * fixed-order binary layout written by toBytes, read by fromBytes and sized by length(). The
 * second is a protobuf form handled by toProtobuf and fromProtobuf. In the binary layout the
 * metadata block number, type, checksum and length are always present, with zeros when there is no
 * metadata, so the size varies only with the base part and the metadata data length.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.crypto.MD5Value;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Server notifies clients that the restore of <code>fileVersion</code>, associated with <code>handlerId</code>, has
 * started.
 */
public final class FileRestoreStartedMessage extends ASecureFileVersionMessage implements ISecureBackupServerMessage, IProtobufSerializable {
    private static final long serialVersionUID = -516780576006781521L;

    private short handlerId;
    /** The total number of blocks that should be received for this file version */
    private int numBlocks;
    /**
     * the metadata required to restore this file version. This can be null.
     */
    private RestoreMetadata restoreMetadata;

    public FileRestoreStartedMessage() {

    }

    /**
     * Create a file started message
     * 
     * @param fileVersion
     *            the file version to be restored
     * @param handlerId
     *            identifier of the handler for this file version
     * @param numBlocks
     *            the total number of blocks that should be received for this file version
     * @param restoreMetadata
     *            the metadata required to restore this file version. This can be null.
     */
    public FileRestoreStartedMessage(SecureFileVersion fileVersion, short handlerId, int numBlocks, RestoreMetadata restoreMetadata) {
        super(fileVersion);
        this.handlerId = handlerId;
        this.numBlocks = numBlocks;
        this.restoreMetadata = restoreMetadata;
    }

    public short getHandlerId() {
        return handlerId;
    }

    public int getNumberOfBlocks() {
        return numBlocks;
    }

    public RestoreMetadata getRestoreMetadata() {
        return restoreMetadata;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // The file version is read first and advances the shared buffer, so every read after it
        // must follow the exact order used by toBytes.
        fileVersion = new SecureFileVersion(buf);
        handlerId = buf.getShort();
        numBlocks = buf.getInt();
        // The block number, block type and checksum are read even when no metadata follows,
        // because toBytes writes zero placeholders for them.
        long blockNumber = buf.getLong();
        byte metadataBlockType = buf.get();
        MD5Value metadataSoureCksm = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf));
        int metadataLen = buf.getInt();
        // A length of zero or less leaves restoreMetadata as it was, which is how a message
        // written without metadata decodes.
        if (metadataLen > 0) {
            // Checking before allocating means a declared length of 1000 with only 10 bytes left
            // throws at once instead of first allocating 1000 bytes.
            if (metadataLen > buf.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] metadata = new byte[metadataLen];
            buf.get(metadata);
            restoreMetadata = new RestoreMetadata(blockNumber, metadata, metadataSoureCksm, metadataBlockType);
        }
    }

    @Override
    public byte[] toBytes() {
        // The buffer is sized exactly by length(). With 10 metadata bytes, the part after the file
        // version takes 2+4+8+1+16+4+10 = 45 bytes.
        int len = length();
        ByteBuffer buf = ByteBuffer.allocate(len);
        fileVersion.toBytes(buf);
        buf.putShort(handlerId);
        buf.putInt(numBlocks);
        if (restoreMetadata != null) {
            buf.putLong(restoreMetadata.getBlockNumber());
            buf.put(restoreMetadata.getBlockType());
            // The checksum array must be 16 bytes long to match the space counted in length().
            buf.put(restoreMetadata.getSourceStrongChecksum().array());
            int metadataLen = getMetadataLen();
            buf.putInt(metadataLen);
            buf.put(restoreMetadata.getData());
        } else {
            // These zero placeholders keep the layout identical to the metadata case, so fromBytes
            // reads them and then stops at the zero length.
            buf.putLong(0);
            buf.put((byte) 0);

            // no metadata: write an empty checksum and a zero length
            buf.put(MD5Value.NULL);
            buf.putInt(0);
        }
        // array() returns the whole backing array regardless of flip, and it is fully written only
        // because its size equals length().
        buf.flip();
        return buf.array();
    }

    @Override
    public int length() {
        // Adds 35 fixed bytes plus the metadata data length to the base length; for example, 100
        // metadata bytes give base + 135.
        return super.length()
                + 2
                + // handlerId
                4 + // numBlocks
                8 + // restoreBlockNumber
                1 + // blockType
                16 + // sourceStrongChecksum
                4 + // metadataLen
                getMetadataLen();
    }

    private int getMetadataLen() {
        // Returns zero when there is no metadata, matching the zero length written by toBytes.
        return (restoreMetadata != null) ? restoreMetadata.getData().length : 0;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        if (message == null || !(message instanceof BackupMessages.FileRestoreStartedMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }

        BackupMessages.FileRestoreStartedMessage protoMessage = (BackupMessages.FileRestoreStartedMessage) message;

        // Each optional field overwrites the current value only when it is present.
        if (protoMessage.hasHandlerId()) {
            // The value is narrowed to short, so values outside that range wrap; for example,
            // 40000 becomes -25536.
            handlerId = (short) protoMessage.getHandlerId();
        }

        if (protoMessage.hasNumBlocks()) {
            numBlocks = protoMessage.getNumBlocks();
        }

        if (protoMessage.hasRestoreMetadata()) {
            restoreMetadata = new RestoreMetadata();
            restoreMetadata.fromProtobuf(protoMessage.getRestoreMetadata());
        }

        if (protoMessage.hasFileVersion()) {
            fileVersion = new SecureFileVersion();
            fileVersion.fromProtobuf(protoMessage.getFileVersion());
        }
    }

    @Override
    public Message toProtobuf() {
        BackupMessages.FileRestoreStartedMessage.Builder builder = BackupMessages.FileRestoreStartedMessage.newBuilder();
        // The handler id and block count are always set, even when zero, whereas metadata and file
        // version are added only when non-null.
        builder.setHandlerId(handlerId);
        builder.setNumBlocks(numBlocks);
        if (restoreMetadata != null) {
            builder.setRestoreMetadata((BackupMessages.RestoreMetadata) restoreMetadata.toProtobuf());
        }
        if (fileVersion != null) {
            builder.setFileVersion((BackupMessages.SecureFileVersion) fileVersion.toProtobuf());
        }
        assert builder.isInitialized();
        return builder.build();
    }
}
