/*
 * Sends one backup data block as a message: a flag byte saying whether the header is encrypted, a
 * fixed 54-byte block-info header, then the raw backup bytes. When the session has a cipher pair,
 * the header is encrypted and preceded by its encrypted length. putMessageHeader and toBytes write
 * this layout, and fromBytes reads it back and wraps the rest of the input as the BackupData
 * payload. Both directions take the cipher from the current session, so each side's session cipher
 * decides the header format it writes and expects.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.Session;
import com.renrilin.utils.LangUtils;

import java.nio.ByteBuffer;

public abstract class ABackupDataMessage extends ABackupMessage {

	/** */
	private static final long	serialVersionUID	= -2164702448931712286L;
	/**
	 * Block info layout: blockNumber (8 bytes), sourceLength (4 bytes), sourceWeakChecksum (4 bytes),
	 * sourceStrongChecksum (16 bytes), state (1 byte), type (1 byte), backupLength (4 bytes), backupChecksum (16 bytes).
	 */
	private static final int	BLOCK_DATA_SIZE		= 8 + 4 + 4 + 16 + 1 + 1 + 4 + 16;
	/**
	 * Size of each MD5 checksum field in the header.
	 */
	private static final int	CHECKSUM_SIZE		= 16;
	/**
	 * 20 * 1048576 = 20,971,520 bytes; a larger declared backup length is rejected before the
	 * remainder is checked.
	 */
	private static final int	MAX_DATA_BYTES		= 20 * 1048576; // 20MB

	protected BackupData		backupData;

	public ABackupDataMessage() {
	}

	public ABackupDataMessage(BackupData backupData) {
		this.backupData = backupData;
	}

	/**
	 * A null result, with no session or no session cipher, makes putMessageHeader write the header
	 * in plain form.
	 */
	protected final ICipherPair getCipher() {
		Session s = getSession();
		return s != null ? s.getSessionCipherPair() : null;
	}

	/**
	 * @param cipher
	 * @return Header number of bytes for ABackupDataMessages including optional secure bit 1 (1 byte), and secured length (1 int byte)
	 */
	public static int getMessageHeaderSize(ICipherPair cipher) {
		// Plain form: 1 flag byte plus the 54-byte header gives 55.
		int ret = 1 + BLOCK_DATA_SIZE;
		// Secured form: 1 flag byte, a 4-byte length, then the cipher's output size for 54 bytes
		// of input.
		if (cipher != null)
			ret = 1 + 4 + cipher.getEncryptOutputSize(BLOCK_DATA_SIZE);
		return ret;
	}

	public BackupData getBackupData() {
		return backupData;
	}

	@Override
	public void fromBytes(byte bites[]) {
		fromBytes(ByteBuffer.wrap(bites));
	}

	public void fromBytes(ByteBuffer buffer) {
		// The first byte is always the secured flag.
		boolean secured = com.renrilin.io.Byte.toBoolean(buffer.get());
		ByteBuffer headerBuffer;
		if (secured) {
			ICipherPair cipherPair = getCipher();
			// The length prefix is checked against the bytes left before any decryption is tried.
			int encryptedHeaderLen = buffer.getInt();
			if (encryptedHeaderLen < 0 || encryptedHeaderLen > buffer.remaining())
				throw new RuntimeException("Invalid header length! - encryptedHeaderLen=" + encryptedHeaderLen + ", rem=" + buffer.remaining());
			int decryptOutputSize = cipherPair.getDecryptOutputSize(encryptedHeaderLen);
			headerBuffer = ByteBuffer.allocate(decryptOutputSize);
			int origLimit = buffer.limit();
			// The limit is narrowed so decrypt consumes only the encrypted header, leaving the
			// position at the payload; finally restores the limit.
			buffer.limit(buffer.position() + encryptedHeaderLen);
			try {
				cipherPair.decrypt(buffer, headerBuffer);
			} catch (CryptoException e) {
				throw new RuntimeException(e);
			} finally {
				buffer.limit(origLimit);
				// flip makes the decrypted header readable from its first byte.
				headerBuffer.flip();
			}
		} else {
			// Plain headers are read straight from the input, which leaves it positioned at the
			// payload.
			headerBuffer = buffer;
		}

		// Fields are read in the same order fillBlockInfo writes them.
		long blockNumber = headerBuffer.getLong();
		int sourceLength = headerBuffer.getInt();
		int sourceWeakChecksum = headerBuffer.getInt();
		byte[] sourceStrongChecksum = new byte[CHECKSUM_SIZE];
		headerBuffer.get(sourceStrongChecksum);
		byte state = headerBuffer.get();
		byte type = headerBuffer.get();
		int backupLength = headerBuffer.getInt();
		byte[] backupChecksum = new byte[CHECKSUM_SIZE];
		headerBuffer.get(backupChecksum);

		if (backupLength > ABackupDataMessage.MAX_DATA_BYTES)
			throw new RuntimeException("Invalid data length! - MAX_DATA_BYTES=" + ABackupDataMessage.MAX_DATA_BYTES + ", backupLength=" + backupLength);

		// Everything after the header must be exactly the payload; declaring 1000 bytes with 1200
		// left fails.
		if (buffer.remaining() != backupLength)
			throw new RuntimeException("Did not receive the full data! - backupLength=" + backupLength + ", rem=" + buffer.remaining());

		// The input buffer, now positioned at the payload, is handed to BackupData as its data.
		this.backupData = new BackupData(blockNumber, sourceLength, sourceWeakChecksum, new MD5Value(sourceStrongChecksum), state,
			type, new MD5Value(backupChecksum), buffer);
	}

	@Override
	public byte[] toBytes() {
		// The payload size is the data buffer's remaining bytes from its current position.
		int backupLength = this.backupData.getDataBuffer().remaining();
		// Sized exactly, so the returned array holds nothing but header and payload.
		ByteBuffer bbuffer = ByteBuffer.allocate(getMessageHeaderSize(getCipher()) + backupLength);
		putMessageHeader(bbuffer);
		bbuffer.put(this.backupData.getDataBuffer());
		return bbuffer.array();
	}

	protected final void putMessageHeader(ByteBuffer buffer) {
		ICipherPair cipherPair = getCipher();
		boolean secured = cipherPair != null;

		if (secured) {
			// The header is built in its own buffer first because encrypt takes the whole
			// plaintext as input.
			ByteBuffer headerBuffer = ByteBuffer.allocate(BLOCK_DATA_SIZE);
			fillBlockInfo(headerBuffer);
			headerBuffer.flip();
			int encryptOutputSize = cipherPair.getEncryptOutputSize(BLOCK_DATA_SIZE);
			buffer.put(com.renrilin.io.Byte.fromBoolean(secured));
			// This predicted size is the prefix fromBytes uses to bound the decrypt.
			buffer.putInt(encryptOutputSize);
			try {
				cipherPair.encrypt(headerBuffer, buffer);
			} catch (CryptoException e) {
				throw new RuntimeException(e);
			}
		} else {
			buffer.put(com.renrilin.io.Byte.fromBoolean(secured));
			fillBlockInfo(buffer);
		}
	}

	/**
	 * @param buffer
	 */
	private final void fillBlockInfo(ByteBuffer buffer) {
		// The header's backup length comes from getBackupLength, while toBytes sizes the payload
		// from the buffer's remaining bytes; fromBytes requires the two to agree.
		int backupLength = this.backupData.getBackupLength();
		buffer.putLong(this.backupData.getBlockNumber());
		buffer.putInt(this.backupData.getSourceLength());
		buffer.putInt(this.backupData.getSourceWeakChecksum());
		// Each checksum array must be 16 bytes to keep the header at 54 bytes.
		buffer.put(this.backupData.getSourceStrongChecksum().array());
		buffer.put(this.backupData.getState());
		buffer.put(this.backupData.getType());
		buffer.putInt(backupLength);
		buffer.put(this.backupData.getBackupChecksum().array());
	}

	@Override
	public int length() {
		// Uses the same formula as the buffer toBytes allocates.
		return getMessageHeaderSize(getCipher()) + this.backupData.getDataBuffer().remaining();
	}

	@Override
	public long getRemoteId() {
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		b.append(this.backupData);
		b.append("]");
		return b.toString();
	}

}
