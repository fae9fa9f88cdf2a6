package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * Message indicating that the backup manifest should be validated, containing
 * the values used for the validation (the transaction log checksum, the last
 * block num, the properties checksum, and so on).
 */
public final class ValidateManifestMessage extends ABackupMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = -9057943356219637172L;

    private MD5Value txLogChecksum;
    private long lastSourceBlockNum;
    private MD5Value propertiesChecksum;
    private long pathsLastModifiedSum;
    private boolean selectedForBackup;

    public ValidateManifestMessage() {
        super();
    }

    public ValidateManifestMessage(MD5Value txLogChecksum, long lastSourceBlockNum,
            MD5Value propertiesChecksum, long pathsLastModifiedSum, boolean selectedForBackup)
    {
        this.txLogChecksum = txLogChecksum;
        this.lastSourceBlockNum = lastSourceBlockNum;
        this.propertiesChecksum = propertiesChecksum;
        this.pathsLastModifiedSum = pathsLastModifiedSum;
        this.selectedForBackup = selectedForBackup;
    }

    public long getLastSourceBlockNum() {
        return lastSourceBlockNum;
    }

    public MD5Value getTxLogChecksum() {
        return txLogChecksum;
    }

    public MD5Value getPropertiesChecksum() {
        return this.propertiesChecksum;
    }

    public long getPathsLastModifiedSum() {
        return this.pathsLastModifiedSum;
    }

    public boolean isSelectedForBackup() {
        return this.selectedForBackup;
    }

    @Override
    public void fromBytes(byte[] msgBytes) {
        // Fields are read in exactly the order toBytes writes them; input shorter than 49 bytes
        // throws BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(msgBytes);

        // Read in transaction log checksum and last block num
        this.txLogChecksum = new MD5Value(MD5Value.getMD5Bytes(buf, true));
        this.lastSourceBlockNum = buf.getLong();

        // Read in properties checksum and paths last modified sum
        this.propertiesChecksum = new MD5Value(MD5Value.getMD5Bytes(buf, true));
        this.pathsLastModifiedSum = buf.getLong();
        
        // Read in selected for backup boolean
        this.selectedForBackup = com.renrilin.io.Byte.toBoolean(buf.get());
    }

    @Override
    public byte[] toBytes() {
        // 49 bytes in all: two 16-byte MD5 checksums, two 8-byte longs and a one-byte flag. Adding
        // a field means changing this size, toBytes and fromBytes together.
        ByteBuffer buf = ByteBuffer.allocate(16 + 8 + 16 + 8 + 1);
        
        // Write out the transaction log checksum and last block num
        buf.put(MD5Value.toNullBytes(txLogChecksum)); // allow null on write
        buf.putLong(this.lastSourceBlockNum);
        
        // Write out the properties checksum and the paths last modified sum
        buf.put(MD5Value.toNullBytes(this.propertiesChecksum)); // allow null on write
        buf.putLong(this.pathsLastModifiedSum);
        
        // Write out the selected for backup
        buf.put(com.renrilin.io.Byte.fromBoolean(selectedForBackup));
        
        // The buffer is allocated at its exact size and filled completely, so the whole backing
        // array is the message.
        return buf.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
