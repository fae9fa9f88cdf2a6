package com.renrilin.backup.manifest.transaction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * @see ITransaction
 * 
 *      Serialized form is 53 bytes: tx type, checksum, timestamp, file id, then type-specific data.
 */
public abstract class Transaction implements Serializable, ITransaction {
    static final long serialVersionUID = -6728217032067453633L;
    /**
     * The header is 1 type byte, a 16-byte checksum, an 8-byte timestamp and a 16-byte file id.
     * That makes 41 bytes and leaves 12 for each subclass.
     */
    private MD5Value txChecksum;
    /**
     * Stays -1 for transactions built with the file-id-only constructor.
     */
    private long timestamp = -1L;
    private final FileId fileId;

    // newly created transactions
    public Transaction(FileId fileId) {
        this.fileId = fileId;
    }

    public Transaction(long timestamp, FileId fileId) {
        this.timestamp = timestamp;
        this.fileId = fileId;
    }

    // deserialization
    public Transaction(ByteBuffer buf) {
        // Reads must follow the write order in toByteBuffer(). The type byte read here is not
        // checked against getTxType().
        buf.get(); // skip txType
        // Set null transactions to NULL instead of ZERO's
        txChecksum = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf, true));
        timestamp = buf.getLong();
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
    }

    public abstract byte getTxType();

    public MD5Value getTxChecksum() {
        return txChecksum;
    }

    public void setTxChecksum(MD5Value txChecksum) {
        this.txChecksum = txChecksum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public FileId getFileId() {
        return fileId;
    }

    /**
     * @return The checksum for the transaction is null, indicating it was removed.
     */
    public boolean isRemoved() {
        return isRemoved(txChecksum);
    }

    public static boolean isRemoved(MD5Value txChecksum) {
        // removed transactions are denoted by a null checksum
        return MD5Value.isNull(txChecksum);
    }

    public void removed() {
        // mark as removed by setting a NULL checksum
        txChecksum = new MD5Value(MD5Value.NULL);
    }

    public byte[] toBytes() {
        // array() returns the whole 53-byte backing array whatever flip() set, so any unwritten
        // bytes come back as zeros.
        return toByteBuffer().array();
    }

    public ByteBuffer toByteBuffer() {
        // The size is fixed. A subclass writing more than 12 bytes overflows this buffer, and
        // readers always consume 12.
        ByteBuffer buf = ByteBuffer.allocate(53);
        buf.put(getTxType());

        // Convert null checksums into NULL's
        buf.put(MD5Value.toNullBytes(txChecksum));
        buf.putLong(timestamp);
        buf.put(fileId.array());
        toByteBuffer(buf);

        // Sets the limit to the written length so readers of the returned buffer see only this
        // record.
        buf.flip();
        return buf;
    }

    protected abstract void toByteBuffer(ByteBuffer buffer);

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(LangUtils.getClassShortName(getClass()));
        buffer.append("@").append(hashCode()).append("[ ");
        buffer.append("txType= ").append(getTxType());
        buffer.append(", txChecksum = ").append(txChecksum);
        buffer.append(", timestamp = ").append(timestamp);
        buffer.append(", fileId = ").append(fileId);
        buffer.append("]");

        return buffer.toString();
    }

    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(getTxType());
        buffer.append(",").append(txChecksum);
        buffer.append(",").append(timestamp);
        buffer.append(",").append(fileId);

        return buffer.toString();
    }

}
