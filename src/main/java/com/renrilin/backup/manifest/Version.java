package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.os.file.FileStat;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The most basic form of Version information. This excludes meta data info and block breakdowns. It is the super class
 * of VersionData.
 */
public class Version implements Comparable<Version>, Serializable, IProtobufSerializable {

    private static final long serialVersionUID = -5949771809843897284L;

    /**
     * Marker checksum denotes a deleted file revision (version). Regex match: '(?i)^[f]{32}$'.
     */
    public static final MD5Value DELETED = new MD5Value(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });

    /**
     * 41 bytes: timestamp, last-modified and length at 8 bytes each, a 16-byte checksum and 1
     * file-type byte. This order must match toVersionBytes and the ByteBuffer constructor, and
     * VersionData appends its fields after it.
     */
    public static final int RECORD_LENGTH = 8 + 8 + 8 + 16 + 1;

    /**
     * Stays -1 when a version is built with the no-arg constructor.
     */
    private long timestamp = -1;
    private long sourceLastModified;
    private long sourceLength;
    private MD5Value sourceChecksum;

    private byte fileType;

    public Version() {};

    public Version(long timestamp, long sourceLastModified, long sourceLength, MD5Value sourceChecksum, byte fileType) {
        this.timestamp = timestamp;
        this.sourceLastModified = sourceLastModified;
        this.sourceLength = sourceLength;
        this.sourceChecksum = sourceChecksum;
        this.fileType = fileType;
    }

    /**
     * sourceChecksum stays null here, and sourceLength stays 0 for directories, symlinks and other
     * non-file types.
     */
    public Version(long timestamp, File sourceFile) {
        this.timestamp = timestamp;
        this.sourceLastModified = sourceFile.lastModified();
        this.fileType = FileStat.getFileType(sourceFile);

        // Only files / resource files get a length
        if (FileStat.isFile(fileType) || FileStat.isResourceFile(fileType)) {
            this.sourceLength = sourceFile.length();
        }
    }

    public Version(long timestamp, FileStat fileStat) {
        this.timestamp = timestamp;
        this.sourceLastModified = fileStat.lastModified();
        this.fileType = fileStat.getFileType();

        // Only files / resource files get a length
        if (fileStat.isFile() || fileStat.isResourceFile()) {
            this.sourceLength = fileStat.length();
        }
    }

    /**
     * Copy constructor for sub-classes
     */
    public Version(Version another) {
        this.timestamp = another.timestamp;
        this.sourceLastModified = another.sourceLastModified;
        this.sourceLength = another.sourceLength;
        this.sourceChecksum = another.sourceChecksum;

        this.fileType = another.fileType;
    }

    public Version(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public Version(ByteBuffer buf) {
        // Assumes data format 2, the only layout this class writes.
        this(2, buf);
    }

    /**
     * @param dataFormatVersion
     * @param buf
     */
    public Version(int dataFormatVersion, ByteBuffer buf) {

        // The format version does not change the Version portion. Every format reads the same 41
        // bytes in this order.
        this.timestamp = buf.getLong();

        this.sourceLastModified = buf.getLong();
        this.sourceLength = buf.getLong();

        sourceChecksum = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf, true));

        this.fileType = buf.get();
    }

    /**
     * Get the (unique) timestamp for this top-level version.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setSourceLastModified(long sourceLastModified) {
        this.sourceLastModified = sourceLastModified;
    }

    public long getSourceLastModified() {
        return sourceLastModified;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public MD5Value getSourceChecksum() {
        return sourceChecksum;
    }

    public void setSourceChecksum(MD5Value sourceChecksum) {
        this.sourceChecksum = sourceChecksum;
    }

    /**
     * Is the version deleted? A versioin is deleted if it's sourceChecksum is the DELETED constant.
     */
    public boolean isDeleted() {
        return is(sourceChecksum, DELETED);
    }

    /**
     * Is the checksum equal to the given checksum.
     */
    protected boolean is(MD5Value value, MD5Value type) {
        // A null checksum never counts as deleted.
        return value != null && value.equals(type);
    }

    /**
     * Marks this version as deleted at the given timestamp.
     */
    public void deleted(long timestamp) {
        // Length is zeroed and last-modified is set to the removal time, so a deleted version
        // keeps no attributes of the source file.
        this.timestamp = timestamp;

        sourceChecksum = DELETED;
        sourceLength = 0;
        sourceLastModified = timestamp; // timestamp that version was removed from index
    }

    public byte getFileType() {
        return fileType;
    }

    void setFileType(byte fileType) {
        this.fileType = fileType;
    }

    /**
     * @return true if this is a file (as opposed to a directory, symlink, etc)
     */
    public boolean isFile() {
        return FileStat.isFile(fileType);
    }

    /**
     * @return true if this is a directory (as opposed to a file, symlink, etc)
     */
    public boolean isDirectory() {
        return FileStat.isDirectory(fileType);
    }

    /**
     * @return true if this is a sym link (as opposed to a file, directory, etc)
     */
    public boolean isSymlink() {
        return FileStat.isSymlink(fileType);
    }

    /**
     * @return true if this is a resource file (as opposed to a file, directory, etc)
     */
    public boolean isResourceFile() {
        return FileStat.isResourceFile(fileType);
    }

    /**
     * @return true if this is a special file
     */
    public boolean isSpecialFile() {
        return FileStat.isSpecialFile(fileType);
    }

    /**
     * Natural sort order is ascending timestamp, then source checksum
     */
    public int compareTo(Version another) {
        long tz1 = getTimestamp();
        long tz2 = another.getTimestamp();
        // Uses an explicit three-way comparison rather than subtraction, which could overflow for
        // far-apart longs.
        int compare = ((tz1 < tz2) ? -1 : ((tz1 == tz2) ? 0 : 1));

        if (compare == 0) {
            // Equal timestamps fall back to the checksum, which then must be non-null on this
            // version.
            compare = getSourceChecksum().compareTo(another.getSourceChecksum());
        }

        return compare;
    }

    /**
     * Writes the version fields into the given buffer.
     */
    final void toVersionBytes(ByteBuffer buf) {
        buf.putLong(timestamp);

        buf.putLong(sourceLastModified);
        buf.putLong(sourceLength);

        buf.put(MD5Value.toNullBytes(sourceChecksum));

        buf.put(fileType);
    }

    public int toVersionBytesLength() {
        return RECORD_LENGTH;
    }

    public final byte[] toVersionBytes() {

        // The buffer is exactly RECORD_LENGTH bytes, so array() returns just the record without a
        // flip.
        ByteBuffer buf = ByteBuffer.allocate(RECORD_LENGTH);
        toVersionBytes(buf);

        return buf.array();
    }

    /**
     * Convert the given collection of version to an array of byte arrays.
     * 
     * @param versions
     * @return an array of byte arrays
     * @see #toVersionBytes()
     */
    public static Object[] toBytes(Collection<Version> versions) {
        // A null collection yields an empty array.
        Object[] byteArrays = new Object[versions == null ? 0 : versions.size()];
        if (versions != null) {
            int i = 0;
            for (Version version : versions) {
                byteArrays[i] = version.toVersionBytes();
                i++;
            }
        }
        return byteArrays;
    }

    /**
     * Convert an array of byte arrays back to a list of version.
     * 
     * @param byteArrays
     * @return a list of versions
     * @see Version#Version(byte[])
     */
    public static List<Version> fromBytes(Object[] byteArrays) {
        List<Version> versions = new ArrayList<Version>(byteArrays.length);
        fromBytesToTarget(byteArrays, versions);
        return versions;
    }

    public static void fromBytesToTarget(Object[] byteArrays, Collection<Version> target) {
        for (Object element : byteArrays) {
            // Each element must be a byte[] of at least RECORD_LENGTH bytes, or this throws. The
            // bytes are parsed as format 2.
            byte[] byteArray = (byte[]) element;
            target.add(new Version(byteArray));
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Version[");
        buffer.append("timestamp = ").append(timestamp);
        buffer.append(", sourceLastModified = ").append(sourceLastModified);
        buffer.append(", sourceLength = ").append(sourceLength);
        buffer.append(", sourceChecksum = ").append(sourceChecksum);
        buffer.append(", fileType = ").append(fileType);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Convert a Version to a FMF string
     */
    public String toFMFRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(timestamp);
        buffer.append(",").append(sourceLastModified);
        buffer.append(",").append(sourceLength);
        // A null checksum prints as "null".
        buffer.append(",").append(sourceChecksum);
        buffer.append(",").append(fileType);
        return buffer.toString();
    }

    /**
     * @see com.renrilin.protos.IProtobufSerializable#fromProtobuf(com.google.protobuf.Message)
     */
    public void fromProtobuf(Message message) throws ProtoException {
        // A null message or any other message type is rejected with ProtoException.
        if (message != null && message instanceof BackupMessages.Version) {
            BackupMessages.Version protoMessage = (BackupMessages.Version) message;

            // Only fields present in the message overwrite values. Absent fields keep the current
            // values.
            if (protoMessage.hasTimeStamp())
                timestamp = protoMessage.getTimeStamp();

            if (protoMessage.hasSourceLastModified())
                sourceLastModified = protoMessage.getSourceLastModified();

            if (protoMessage.hasSourceLength())
                sourceLength = protoMessage.getSourceLength();

            if (protoMessage.hasSourceChecksum())
                sourceChecksum = new MD5Value(protoMessage.getSourceChecksum().toByteArray());

            // Only the first byte is used, and an empty value leaves fileType unchanged.
            if (protoMessage.hasFileType() && protoMessage.getFileType().size() > 0)
                fileType = protoMessage.getFileType().byteAt(0);

        } else
            throw new ProtoException("Could not deserialize " + this.getClass().getName()
                    + ". The incoming protobuf message is invalid.");
    }

    /**
     * @see com.renrilin.protos.IProtobufSerializable#toProtobuf()
     */
    public Message toProtobuf() {
        BackupMessages.Version.Builder builder = BackupMessages.Version.newBuilder();

        builder.setTimeStamp(timestamp);

        builder.setSourceLastModified(sourceLastModified);

        builder.setSourceLength(sourceLength);

        // A null checksum is left out, so reading the message back keeps whatever checksum the
        // receiving object already has.
        if (sourceChecksum != null)
            builder.setSourceChecksum(ByteString.copyFrom(sourceChecksum.array()));

        builder.setFileType(ByteString.copyFrom(new byte[] { fileType }));

        // These flags are derived from fileType on write and are not read back by fromProtobuf.
        BackupMessages.FileAttributes.Builder fileAttrBuilder = BackupMessages.FileAttributes.newBuilder();
        fileAttrBuilder.setIsFile(isFile());
        fileAttrBuilder.setIsDirectory(isDirectory());
        fileAttrBuilder.setIsSymlink(isSymlink());
        fileAttrBuilder.setIsResourceFile(isResourceFile());
        fileAttrBuilder.setIsSpecialFile(isSpecialFile());
        assert fileAttrBuilder.isInitialized();
        builder.setFileAttributes(fileAttrBuilder.build());

        assert builder.isInitialized();

        return builder.build();
    }
}
