package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Uses the buffers of a {@link BlockRestoreTool}, so the same caveats apply.
 * 
 * Tool that turns backup data blocks back into their source data and optionally checksums the restored file (MD5). Each
 * block of BackupData is decrypted and decompressed as needed. Failures are reported to the given RestoreBlockHandler
 * (restoreDecryptFailed(), restoreInflateFailed(), backupBlockChecksumFailed(), sourceBlockChecksumFailed()).
 */
public final class RestoreTool {

	private static final Logger log = LoggerFactory.getLogger(RestoreTool.class.getName());

	/**
	 * Optional helper label to more easily add context to log messages if something fails.
	 */
	private final String id;

	private final BlockRestoreTool blockRestoreTool;

	private final BackupCiphers ciphers;

	/**
	 * MD5 object used to build up the checksum for the file.
	 */
	private final MD5 fileMd5 = new MD5();

	/**
	 * MD5 object used to compute the checksum for each block
	 */
	private final MD5 blockMd5 = new MD5();

	//
	// Constructors
	//

	public RestoreTool(String id, BlockRestoreTool blockRestoreTool, BackupCiphers ciphers) {
		this.id = id;
		this.blockRestoreTool = blockRestoreTool;
		this.ciphers = ciphers;
	}

	public BackupCiphers getCiphers() {
		return ciphers;
	}

	//
	// Init
	//

	/**
	 * Resets the file checksum. Must be called before restoring the blocks of each file.
	 */
	public void init() {
		fileMd5.init();
	}

	/**
	 * This reads through the backing array and leaves the position unchanged, so the data is still
	 * readable from its start.
	 */
	private final void updateFileMd5(ByteBuffer data) {
		fileMd5.update(data.array(), data.position(), data.remaining());
	}

	public final MD5Value getFileMd5() {
		final MD5Value result = new MD5Value(fileMd5.getValue());

		return result;
	}

	private final MD5Value getBlockMd5(ByteBuffer data) {
		// Re-initialised on every call, so each block's checksum is independent of the previous
		// one.
		blockMd5.init();
		blockMd5.update(data.array(), data.position(), data.remaining());
		return new MD5Value(blockMd5.getValue());
	}

	//
	// Restore
	//

	/**
	 * Decrypts, and/or decompresses, and/or verifies the checksum of the given BackupData block. During this process the
	 * file checksum can optionally be updated. Failures are reported to the block handler, if any, and thrown.
	 * 
	 * @param backupData
	 *            The block to be restored
	 * @param blockHandler
	 *            Decides which checksums to validate and handles failures; may be null
	 * @param checksumFile
	 *            Whether to add the processed block to the file checksum
	 * @return The processed restored data
	 * @throws CryptoException
	 *             if there is a decryption problem
	 * @throws CompressionIOException
	 *             if there is a decompression problem
	 * @throws IOException
	 *             if there is any form of IO problem
	 */
	public final ByteBuffer restoreBackupData(BackupData backupData, RestoreBlockHandler blockHandler, boolean checksumFile) throws BlockChecksumFailedException, CryptoException, CompressionIOException, IOException {
		ICipherPair cipher = null;

		boolean compressed;
		boolean encrypted;
		final byte type = backupData.getType();
		// Type -1 means an unknown handler id, so the block is assumed to be both compressed and
		// encrypted with the default 128-bit cipher.
		if (type == -1) {
			if (finer()) {
				log.trace(msg("Unknown handler id, must use 128 bit cipher for " + backupData));
			}
			compressed = true;
			encrypted = true;
			cipher = ciphers.getDefaultCipherPair128();
		} else {
			compressed = BlockType.isCompressSet(type);
			encrypted = BlockType.isEncryptionEnabled(type);
			if (encrypted) {
				BackupCiphers.CipherCode cipherCode = BlockType.getCipherCode(type);
				cipher = ciphers.getCipherPair(cipherCode);
			}
		}

		ByteBuffer data = backupData.getDataBuffer();

		// Check first MD5 checksum which is a backup checksum
		if (blockHandler != null && blockHandler.isValidateBackupChecksum() && (encrypted || compressed)) {
			// This checksum covers the stored bytes, so it runs before any decrypt or inflate and
			// only for transformed blocks. The handler decides whether a mismatch stops the
			// restore; the default throws.
			final MD5Value testBackupChecksum = getBlockMd5(data);
			if (!backupData.getBackupChecksum().equals(testBackupChecksum)) {
				blockHandler.backupBlockChecksumFailed(backupData, testBackupChecksum);
			}
		}

		// There is at most one retry, and it only switches a 448-bit cipher to the default 128-bit
		// one after a padding or inflate failure. retried blocks a second switch, and the loop
		// ends once a pass finishes without setting retry.
		boolean retry = false;
		boolean retried = false;
		final ByteBuffer storedData = data.duplicate();

		try {
			do {
				if (retry) {
					retried = true;
					retry = false;
					data = storedData.duplicate();
				}
				try {

					// If we should decrypt, then do that
					if (encrypted) {

						// This line will use the buffer list internally, so make sure it was
						// initialized with a valid cipher
						data = blockRestoreTool.decrypt(cipher, data);

					}

					if (compressed) {
						data = uncompress(data);
					}
				} catch (BlowfishCBCWithPadding.InvalidPaddingException e) {
					// Only retry with the 128 bit cipher if 448 was used up to this point
					if (encrypted && cipher instanceof Blowfish448 && !retried) {
						log.debug(msg("InvalidPaddingException! Trying 128 bit cipher for " + backupData + ", " + e));
						retry = true;
						cipher = ciphers.getDefaultCipherPair128();
					} else {
						throw e;
					}

				} catch (CompressionIOException e) {

					// Shoot, failed to decompress when using 448
					if (encrypted && cipher instanceof Blowfish448 && !retried) {
						log.debug(msg("CompressionIOException! Trying 128 bit cipher for " + backupData + ", " + e));
						retry = true;
						cipher = ciphers.getDefaultCipherPair128();
					} else if (type == -1) {
						// For an unknown-type block, a failed inflate is accepted when the data as
						// it stands already matches the source checksum. That data is then
						// returned without inflating.
						final MD5Value testSourceChecksum = getBlockMd5(data);
						if (backupData.getSourceStrongChecksum().equals(testSourceChecksum)) {
							log.debug(msg("CompressionIOException! Matches without inflating! " + backupData + ", " + e));
						} else {
							throw e;
						}

					} else {
						throw e;
					}
				}
			} while (retry && !retried);
		} catch (CryptoException e) {
			// The handler is only notified; the exception is always rethrown.
			if (blockHandler != null) {
				blockHandler.restoreDecryptFailed(backupData, e);
			}
			throw e;
		} catch (CompressionIOException e) {
			if (blockHandler != null) {
				blockHandler.restoreInflateFailed(backupData, e);
			}
			throw e;
		}

		// Validate second MD5 checksum which is the checksum for the source file
		if (blockHandler != null && blockHandler.isValidateSourceChecksum()) {
			MD5Value testSourceChecksum = getBlockMd5(data);
			if (!backupData.getSourceStrongChecksum().equals(testSourceChecksum)) {
				boolean ok = false;
				// A block whose type lacks the compress flag may still hold compressed data, so
				// one uncompress is tried before reporting a failure. Any failure there counts as
				// a mismatch, and data keeps the uncompressed result even if it still does not
				// match.
				if (!compressed) {
					try {
						// ok, lets make sure someone isn't trying to restore some legacy data
						data = uncompress(data);
						testSourceChecksum = getBlockMd5(data);
						if (backupData.getSourceStrongChecksum().equals(testSourceChecksum)) {
							ok = true;
						}
					} catch (Throwable e) {
						log.debug(msg("Failed to uncompress potential LEGACY metadata! " + backupData + ", " + e));
					}
				}

				if (!ok) {
					blockHandler.sourceBlockChecksumFailed(backupData, testSourceChecksum);
				}
			}
		}

		// Build up the checksum of the file
		if (checksumFile) {
			// The file checksum accumulates across calls until init() and covers exactly the bytes
			// returned to the caller.
			updateFileMd5(data);
		}

		// The result may be the block's own buffer, a fresh gzip buffer, or a shared
		// BlockRestoreTool buffer that the next call overwrites.
		return data;
	}

	private final ByteBuffer uncompress(ByteBuffer toUncompress) throws IOException {

		ByteBuffer result = null;
		// GZIP encoded data is uncompressed with the GZIP utility, everything else is inflated
		if (CompressUtility.isGzip(toUncompress)) {
			try {
				// The gzip path returns a new array on each call rather than the shared inflate
				// buffer.
				result = ByteBuffer.wrap(CompressUtility.uncompress(toUncompress.array(), toUncompress.position(), toUncompress.remaining()));
			} catch (CompressionIOException e) {
				// The data may only look like the start of a gzip stream. In that case, we will fall back on inflating.
				log.warn(msg("CompressionIOException using GZIP unzip, trying inflate! " + e.getCause()));
			}
		}
		if (result == null) {
			result = blockRestoreTool.inflate(toUncompress); // Inflate
		}
		return result;
	}

	//
	// Log Methods
	//

	private static final boolean finer() {
		return log.isTraceEnabled();
	}

	private final String msg(String msg) {
		return msg + "; " + this;
	}

	@Override
	public String toString() {
		return "RestoreTool[" + id + "]";
	}

	//
	// Nested Utilities
	//

	/**
	 * Used by {@link RestoreTool} while processing a {@link BackupData} block.
	 * 
	 * The methods in this can be overridden to specify how to handle failures.
	 */
	public static class RestoreBlockHandler {

		private final boolean validateBackupChecksum;
		private final boolean validateSourceChecksum;

		public RestoreBlockHandler(boolean validateBackupChecksum, boolean validateSourceChecksum) {
			this.validateBackupChecksum = validateBackupChecksum;
			this.validateSourceChecksum = validateSourceChecksum;
		}

		public final boolean isValidateBackupChecksum() {
			return validateBackupChecksum;
		}

		public final boolean isValidateSourceChecksum() {
			return validateSourceChecksum;
		}

		/**
		 * The default throws and stops the restore. An override that returns lets
		 * restoreBackupData continue with the mismatched data.
		 */
		public void backupBlockChecksumFailed(BackupData backupData, MD5Value checksum) throws BlockChecksumFailedException {
			throw new BlockChecksumFailedException("RestoreTool: Backup checksum failed. " + backupData + ", checksum=" + checksum);
		}

		public void sourceBlockChecksumFailed(BackupData backupData, MD5Value checksum) throws BlockChecksumFailedException {
			throw new BlockChecksumFailedException("RestoreTool: Source checksum failed. " + backupData + ", checksum=" + checksum);
		}

		/**
		 * The default does nothing, and restoreBackupData rethrows the exception regardless.
		 */
		public void restoreDecryptFailed(BackupData backupData, CryptoException e) {

		}

		public void restoreInflateFailed(BackupData backupData, CompressionIOException e) {

		}
	}

	/**
	 * Thrown when a block checksum does not match.
	 */
	public static final class BlockChecksumFailedException extends Exception {

		private static final long serialVersionUID = -8281420972088231327L;

		public BlockChecksumFailedException(String message) {
			super(message);
		}
	}
}
