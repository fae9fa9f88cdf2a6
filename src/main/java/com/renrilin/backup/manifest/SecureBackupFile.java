/*
 * Stores a backup file entry with the file id, parent id and type in plain form and the source
 * path only as ciphertext. The binary form is a 35-byte fixed header (16-byte file id, 16-byte
 * parent id, 1 type byte, 2-byte path length) followed by the encrypted path. toBytes writes it
 * and the ByteBuffer constructor reads it back in the same order. toBackupFile decrypts the path
 * once and keeps the resulting BackupFile in a transient field. fromProtobuf and toProtobuf map
 * the same four fields to and from a protobuf message.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.Utf8;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SecureBackupFile implements IBackupFile, Comparable<SecureBackupFile>, Serializable {
    private static final long         serialVersionUID = -1133841568946205930L;

    private static final int FILE_ID_SIZE        = 16;
    private static final int PARENT_FILE_ID_SIZE = 16;
    private static final int TYPE_SIZE           = 1;
    private static final int PATH_BYTES_SIZE     = 2;  // short
    /**
     * 16 + 16 + 1 + 2 = 35 bytes come before the variable-length encrypted path.
     */
    public static final int FIXED_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE + PATH_BYTES_SIZE;

    private FileId fileId;
    private FileId parentFileId;
    private byte   fileType;
    private byte[] encPathBytes;

    /**
     * Transient, so after Java deserialization it is null and toBackupFile decrypts again.
     */
    private transient BackupFile backupFile;

    public SecureBackupFile() {
    }

    public SecureBackupFile(FileId fileId, FileId parentFileId, byte fileType, byte[] encPathBytes) {
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileType;
        this.encPathBytes = encPathBytes;
    }

    public SecureBackupFile(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    /**
     * Fields are read in the order toBytes writes them, so the buffer must be positioned at the
     * start of a record.
     */
    public SecureBackupFile(ByteBuffer buf) {
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
        parentFileId = new FileId(MD5Value.getMD5Bytes(buf));
        fileType = buf.get();
        short pathLen = buf.getShort();
        encPathBytes = new byte[pathLen];
        buf.get(encPathBytes);
    }

    public SecureBackupFile(BackupFile backupFile, ICipherPair cipher) throws CryptoException {
        try {
            this.backupFile = backupFile;
            fileId = backupFile.getFileId();
            parentFileId = backupFile.getParentFileId();
            fileType = backupFile.getFileType();
            // The path is encoded as UTF-8 before encryption; the given BackupFile is kept, so
            // toBackupFile returns it without decrypting.
            encPathBytes = cipher.encrypt(Utf8.getBytes(backupFile.getSourcePath()));
        } catch (CryptoException e) {
            throw new CryptoException("BackupFileEntry(): CryptoException " + this + ", " + e, e);
        }
    }

    /**
     * Decrypts only on the first call; later calls return the cached object and ignore their
     * cipher argument.
     */
    public synchronized BackupFile toBackupFile(ICipherPair cipher) throws CryptoException {
        if (backupFile == null) {
            try {
                String sourcePath;
                // An empty encrypted path becomes an empty source path without calling the cipher.
                if (encPathBytes.length > 0) {
                    byte[] pathBytes = cipher.decrypt(encPathBytes);
                    sourcePath = Utf8.newString(pathBytes);
                } else {
                    sourcePath = "";
                }
                backupFile = new BackupFile(fileId, parentFileId, fileType, sourcePath);
            } catch (CryptoException e) {
                throw new CryptoException("toBackupFile(): CryptoException " + this + ", " + e, e);
            }
        }
        return backupFile;
    }

    /**
     * Returns the file id's string, not a path; the real path needs toBackupFile with a cipher.
     */
    public String getSourcePath() {
        return fileId.toString();
    }

    public FileId getFileId() {
        return fileId;
    }

    public FileId getParentFileId() {
        return parentFileId;
    }

    public byte getFileType() {
        return fileType;
    }
    
    public boolean isFile() {
        return FileStat.isFile(fileType);
    }
    
    public boolean isDirectory() {
        return FileStat.isDirectory(fileType);
    }
    
    public boolean isSymlink() {
        return FileStat.isSymlink(fileType);
    }
    
    public boolean isResourceFile() {
        return FileStat.isResourceFile(fileType);
    }
    
    public boolean isSpecialFile() {
        return FileStat.isSpecialFile(fileType);
    }

    public byte[] getEncPathBytes() {
        return encPathBytes;
    }

    /**
     * Example: a 20-byte encrypted path gives 35 + 20 = 55 bytes.
     */
    public int toBytesLength() {
        return FIXED_SIZE + encPathBytes.length;
    }

    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(toBytesLength());
        toBytes(buf, encPathBytes);
        return buf.array();
    }

    public void toBytes(ByteBuffer buf) {
        toBytes(buf, encPathBytes);
    }

    private void toBytes(ByteBuffer buf, byte[] encPathBytes) {
        // The length goes into a two-byte short, matching the getShort read in the ByteBuffer
        // constructor.
        short pathLen = (short) encPathBytes.length;
        buf.put(fileId.array());
        buf.put(parentFileId.array());
        buf.put(fileType);
        buf.putShort(pathLen);
        buf.put(encPathBytes);
    }

    /**
     * Ordering uses only the file id, so two entries with equal ids compare equal whatever their
     * paths.
     */
    public int compareTo(SecureBackupFile another) {
        return getFileId().compareTo(another.getFileId());
    }

    public static Object[] toBytes(Collection<SecureBackupFile> backupFilesEntries) {
        // A null collection gives an empty array; each slot holds a byte[] typed as Object.
        Object[] byteArrays = new Object[backupFilesEntries == null? 0 : backupFilesEntries.size()];
        if (backupFilesEntries != null) {
            int i = 0;
            for (SecureBackupFile entry : backupFilesEntries) {
                byteArrays[i] = entry.toBytes();
                i++;
            }
        }
        return byteArrays;
    }

    public static List<SecureBackupFile> fromBytes(Object[] byteArrays) {
        List<SecureBackupFile> backupFiles = new ArrayList<SecureBackupFile>(byteArrays.length);
        fromBytesToTarget(byteArrays, backupFiles);
        return backupFiles;
    }

    public static void fromBytesToTarget(Object[] byteArrays, Collection<SecureBackupFile> target) {
        for (Object element : byteArrays) {
            // Each element must be a byte[] in the binary layout; anything else fails the cast.
            final byte[] byteArray = (byte[]) element;  // be aware of the type changes!
            target.add(new SecureBackupFile(byteArray));
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("SecureBackupFile[");
        sb.append(fileId);
        sb.append(", parent=").append(parentFileId);
        sb.append(", type=").append(fileType);
        // Only the encrypted path length is printed, -1 when the array is null, so the path itself
        // never appears.
        sb.append(", encPathBytes.length=").append(encPathBytes != null? encPathBytes.length : -1);
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * The same four values as toString, comma-separated with no labels.
     */
    public String toFMFRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(fileId);
        buffer.append(",").append(parentFileId);
        buffer.append(",").append(fileType);
        buffer.append(",").append(encPathBytes != null? encPathBytes.length : -1);
        return buffer.toString();
    }
    
    public void fromProtobuf (Message message) throws ProtoException {
        // A null message or a message of another type is rejected before any field is changed.
        if (message == null || !(message instanceof BackupMessages.SecureBackupFile)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        BackupMessages.SecureBackupFile protoMessage = (BackupMessages.SecureBackupFile)message;
        
        // Fields missing from the message keep their current values, so this merges into the
        // existing object.
        if (protoMessage.hasFileId()) {
            this.fileId = new FileId(protoMessage.getFileId().toByteArray());
        }
        
        if (protoMessage.hasParentFileId()) {
            this.parentFileId = new FileId(protoMessage.getParentFileId().toByteArray());
        }
        
        // The type is carried as a byte string; only its first byte is used, and an empty string
        // leaves the type as it is.
        if (protoMessage.hasFileType() && protoMessage.getFileType().size() > 0) {
            this.fileType = protoMessage.getFileType().byteAt(0);
        }
        
        if (protoMessage.hasEncodedPathBytes()) {
            this.encPathBytes = protoMessage.getEncodedPathBytes().toByteArray();
        }
        
    }
    
    public Message toProtobuf () {
        BackupMessages.SecureBackupFile.Builder builder = BackupMessages.SecureBackupFile.newBuilder();
        
        if (this.fileId != null) {
            builder.setFileId(ByteString.copyFrom(this.fileId.array()));
        }

        if (this.parentFileId != null) {
            builder.setParentFileId(ByteString.copyFrom(this.parentFileId.array()));
        }
        
        // The type is always written as a one-byte string; null ids and a null path are simply
        // left out.
        builder.setFileType(ByteString.copyFrom(new byte[]{this.fileType}));
        
        if (this.encPathBytes != null) {
            builder.setEncodedPathBytes(ByteString.copyFrom(this.encPathBytes));
        }
        
        // Attribute flags derived from the type byte are added for readers of the message;
        // fromProtobuf does not read them back.
        BackupMessages.FileAttributes.Builder fileAttrBuilder = BackupMessages.FileAttributes.newBuilder();
        fileAttrBuilder.setIsFile(isFile());
        fileAttrBuilder.setIsDirectory(isDirectory());
        fileAttrBuilder.setIsSymlink(isSymlink());
        fileAttrBuilder.setIsResourceFile(isResourceFile());
        fileAttrBuilder.setIsSpecialFile(isSpecialFile());
        
        assert(fileAttrBuilder.isInitialized());
        builder.setFileAttributes(fileAttrBuilder.build());
        
        assert(builder.isInitialized());
        return builder.build();
        
    }
        
}
