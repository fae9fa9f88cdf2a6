/*
 * Client message that carries one MD5 checksum of a data key in a fixed 16-byte body. toBytes
 * writes the checksum, or its null form, and fromBytes rebuilds an MD5Value from those same 16
 * bytes.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * Message indicating that a data key has changed, carrying the checksum of the key.
 */
public final class DataKeyChangedMessage extends ABackupMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = 2137151537995274671L;

    private MD5Value dataKeyChecksum;

    public DataKeyChangedMessage() {
        super();
    }

    public DataKeyChangedMessage(MD5Value dataKeyChecksum) {
        this.dataKeyChecksum = dataKeyChecksum;
    }

    public MD5Value getDataKeyChecksum() {
        return this.dataKeyChecksum;
    }

    @Override
    public void fromBytes(byte[] msgBytes) {
        ByteBuffer buf = ByteBuffer.wrap(msgBytes);
        // Reading starts at the beginning of the buffer, so the array must hold at least the 16
        // bytes that toBytes produces.
        dataKeyChecksum = new MD5Value(MD5Value.getMD5Bytes(buf, true));
    }

    @Override
    public byte[] toBytes() {
        // 16 is the size of an MD5 digest, which is the whole body.
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.put(MD5Value.toNullBytes(dataKeyChecksum)); // allow null on write
        return buf.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
