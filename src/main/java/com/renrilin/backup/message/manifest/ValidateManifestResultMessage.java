/*
 * Server reply that reports four validity flags for parts of a manifest, plus a last block number,
 * a timestamp, a replace flag and a cancel flag, all in a fixed 22-byte body. One constructor sets
 * only the cancel flag and leaves every other field false or zero. The other sets everything
 * except the cancel flag, which setCancelValidating can set afterward. toBytes and fromBytes must
 * keep the same field order so that both sides agree on the layout.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

/**
 * Message indicating whether the parts of a manifest are valid or not, along
 * with the last block num, a timestamp and whether validating should be cancelled.
 */
public final class ValidateManifestResultMessage extends Message implements ISecureBackupServerMessage {

    private static final long serialVersionUID = 1734184293017293262L;

    private boolean txValid;
    private boolean bmfValid;
    private boolean propsValid;
    private boolean pathsValid;
    private long lastBlockNum;
    private long timestamp;
    private boolean replace;
    private boolean cancelValidating;

    public ValidateManifestResultMessage() {
        super();
    }

    /**
     * Only the cancel flag is set here; the validity flags stay false and the numbers stay zero,
     * so the serialized body reports every part as not valid.
     */
    public ValidateManifestResultMessage(boolean cancelValidating) {
        this.cancelValidating = cancelValidating;
    }

    /**
     * cancelValidating stays false here; call setCancelValidating afterward to mark the reply as a
     * cancel as well.
     */
    public ValidateManifestResultMessage(boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid,
            long lastBlockNum, long timestamp, boolean replace)
    {
        this.txValid = txValid;
        this.bmfValid = bmfValid;
        this.propsValid = propsValid;
        this.pathsValid = pathsValid;
        this.lastBlockNum = lastBlockNum;
        this.timestamp = timestamp;
        this.replace = replace;
    }

    public boolean isTxValid() {
        return this.txValid;
    }

    public boolean isBmfValid() {
        return this.bmfValid;
    }

    public boolean isPropsValid() {
        return this.propsValid;
    }

    public boolean isPathsValid() {
        return this.pathsValid;
    }

    public long getLastBlockNum() {
        return this.lastBlockNum;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isReplace() {
        return this.replace;
    }

    public boolean isCancelValidating() {
        return cancelValidating;
    }

    /**
     * This is the only setter, and it lets the cancel flag be added to a reply built with the full
     * constructor.
     */
    public void setCancelValidating(boolean cancelValidating) {
        this.cancelValidating = cancelValidating;
    }

    @Override
    public void fromBytes(byte[] msgBytes) {
        // Decoding mirrors toBytes: four flag bytes, two big-endian longs (ByteBuffer's default
        // order), then the replace byte and the cancel byte. A body shorter than 22 bytes throws
        // BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(msgBytes);
        this.txValid = com.renrilin.io.Byte.toBoolean(buf.get());
        this.bmfValid = com.renrilin.io.Byte.toBoolean(buf.get());
        this.propsValid = com.renrilin.io.Byte.toBoolean(buf.get());
        this.pathsValid = com.renrilin.io.Byte.toBoolean(buf.get());
        this.lastBlockNum = buf.getLong();
        this.timestamp = buf.getLong();
        this.replace = com.renrilin.io.Byte.toBoolean(buf.get());
        this.cancelValidating = com.renrilin.io.Byte.toBoolean(buf.get());
    }

    @Override
    public byte[] toBytes() {
        // 4 flag bytes + 8 for lastBlockNum + 8 for timestamp + 2 flag bytes = 22. The buffer is
        // filled exactly, so array() returns just the body with no trailing padding.
        ByteBuffer buf = ByteBuffer.allocate(4 + 8 + 8 + 2);
        buf.put(com.renrilin.io.Byte.fromBoolean(this.txValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(this.bmfValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(this.propsValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(this.pathsValid));
        buf.putLong(this.lastBlockNum);
        buf.putLong(this.timestamp);
        buf.put(com.renrilin.io.Byte.fromBoolean(this.replace));
        buf.put(com.renrilin.io.Byte.fromBoolean(this.cancelValidating));
        return buf.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
    
    /**
     * Prints every field in declaration order in the form Name[field = value, ...], including the
     * cancel flag.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(this.getClass().getSimpleName());
        buffer.append("[");
        buffer.append("txValid = ").append(this.txValid);
        buffer.append(", bmfValid = ").append(this.bmfValid);
        buffer.append(", propsValid = ").append(this.propsValid);
        buffer.append(", pathsValid = ").append(this.pathsValid);
        buffer.append(", lastBlockNum = ").append(this.lastBlockNum);
        buffer.append(", timestamp = ").append(this.timestamp);
        buffer.append(", replace = ").append(this.replace);
        buffer.append(", cancelValidating = ").append(this.cancelValidating);
        buffer.append("]");
        return buffer.toString();
    }
}
