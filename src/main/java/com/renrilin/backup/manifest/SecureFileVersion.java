/*
 * Pairs an encrypted backup file entry with its version. It converts to and from the plain
 * FileVersion with a cipher and serializes either as raw bytes (backup file bytes followed by
 * version bytes) or as a protobuf message. Ordering compares the backup file first and the version
 * second, which lets the static fromBytes keep the pairs in a sorted TreeSet. The static helpers
 * flatten a collection into an array of byte arrays and rebuild a sorted set from one.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.path.FileId;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.TreeSet;

public class SecureFileVersion implements IFileVersion, Comparable<SecureFileVersion>, Serializable, IProtobufSerializable {
	private static final long serialVersionUID = -7837402115785234918L;
	
	private SecureBackupFile backupFile;
	private Version version;
	
	/**
	 * Leaves both fields null; fromProtobuf fills them in afterwards.
	 */
	public SecureFileVersion() {
		
	}
	
	public SecureFileVersion(SecureBackupFile backupFile, Version version) {
		this.backupFile = backupFile;
		this.version = version;
	}
	
	public SecureFileVersion(byte[] bytes) {
		this(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Reads the backup file and then the version from the same buffer, the same order
	 * toBytes(ByteBuffer) writes them.
	 */
	public SecureFileVersion(ByteBuffer buf) {
		backupFile = new SecureBackupFile(buf);
		version = new Version(buf);
	}
	
	/**
	 * Only the backup file is encrypted; the version object is shared by reference with
	 * fileVersion.
	 */
	public SecureFileVersion(FileVersion fileVersion, ICipherPair cipher) throws CryptoException {
		backupFile = new SecureBackupFile(fileVersion.getBackupFile(), cipher);
		version = fileVersion.getVersion();
	}
	
	public FileVersion toFileVersion(ICipherPair cipher) throws CryptoException {
		return new FileVersion(backupFile.toBackupFile(cipher), version);
	}
	
	public FileId getFileId() {
		return backupFile.getFileId();
	}

	public long getTimestamp() {
		return version.getTimestamp();
	}
	
	public SecureBackupFile getBackupFile() {
        return backupFile;
    }

	public Version getVersion() {
		return version;
	}
	
	public void setVersion(Version version) {
		this.version = version;
	}

	public boolean isFile() {
		return version.isFile();
	}
	
	public boolean isDirectory() {
		return version.isDirectory();
	}
	
	public boolean isSymlink() {
		return version.isSymlink();
	}
	
	public boolean isResourceFile() {
		return version.isResourceFile();
	}
	
	/**
	 * When the backup file and the version both compare equal, a TreeSet treats two entries as
	 * duplicates and keeps only one.
	 */
	public int compareTo(SecureFileVersion another) {
		int compare = getBackupFile().compareTo(another.getBackupFile());
		if (compare == 0) {
			compare = getVersion().compareTo(another.getVersion());	
		}
		return compare;
	}
	
	/**
	 * toBytes allocates exactly this many bytes, so the returned backing array is filled
	 * completely.
	 */
	public int toBytesLength() {
		return backupFile.toBytesLength() + version.toVersionBytesLength();
	}

	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(toBytesLength());
		toBytes(buf);
		return buf.array();
	}
	
	public final void toBytes(ByteBuffer buf) {
		backupFile.toBytes(buf);
		version.toVersionBytes(buf);
	}
	
	/**
	 * A null collection gives an empty array; otherwise each slot holds one byte[] in iteration
	 * order.
	 */
	public static Object[] toBytes(Collection<SecureFileVersion> fileVersions) {
		Object[] byteArrays = new Object[fileVersions == null ? 0 : fileVersions.size()];
		if (fileVersions != null) {
			int i = 0;
			for (SecureFileVersion fileVersion : fileVersions) {
				byteArrays[i] = fileVersion.toBytes();
				i++;
			}	
		}
		return byteArrays;
	}
	
	/**
	 * Each element must be a byte[], or the cast throws ClassCastException. Entries that compare
	 * equal collapse into one.
	 */
	public static TreeSet<SecureFileVersion> fromBytes(Object[] byteArrays) {
		TreeSet<SecureFileVersion> fileVersions = new TreeSet<SecureFileVersion>();
		for (Object element : byteArrays) {
			byte[] byteArray = (byte[]) element;
			fileVersions.add(new SecureFileVersion(byteArray));	
		}
		return fileVersions;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(LangUtils.getClassShortName(getClass()))
			.append("@").append(hashCode())
			.append("[ ");
		b.append("backupFileEntry = ").append(backupFile);
		b.append(", version = ").append(version);
		b.append("]");
		return b.toString();
	}

	/**
	 * The backup file's record, a comma, then the version's record.
	 */
	public String toFMFRecordString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(backupFile.toFMFRecordString());
		buffer.append(",").append(version.toFMFRecordString());
		return buffer.toString();
	}
	
	/**
	 * Only the parts present in the message are replaced, so absent ones keep their earlier
	 * values. A null message or one of another type throws ProtoException.
	 */
	public void fromProtobuf(Message message) throws ProtoException {
		if ((message != null) && (message instanceof BackupMessages.SecureFileVersion)) {
			BackupMessages.SecureFileVersion protoMessage = (BackupMessages.SecureFileVersion) message;
			if (protoMessage.hasBackupFile()) {
				backupFile = new SecureBackupFile();
				backupFile.fromProtobuf(protoMessage.getBackupFile());
			}
			if (protoMessage.hasVersion()) {
				version = new Version();
				version.fromProtobuf(protoMessage.getVersion());
			}	
		}
		else {
			throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");	
		}
	}


	/**
	 * A null field is left unset in the message.
	 */
	public Message toProtobuf() {
		BackupMessages.SecureFileVersion.Builder builder = 
			BackupMessages.SecureFileVersion.newBuilder();

		if (backupFile != null) {
			builder.setBackupFile((BackupMessages.SecureBackupFile)backupFile.toProtobuf());
		}
		if (version != null) {
			builder.setVersion((BackupMessages.Version)version.toProtobuf());
		}
		assert builder.isInitialized();
		return builder.build();
	}
}
