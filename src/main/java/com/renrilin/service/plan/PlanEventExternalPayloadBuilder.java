/*
 * Turns a plan archive spec and an external payload description into a PlanEventExternalPayload.
 * buildPayload reads the optional source file and copies the identity fields. It encrypts the
 * event path with the spec's cipher pair and computes SHA-256 and MD5 checksums through the
 * archive hash strategy, over the file bytes or, lacking them, over the path. When file bytes
 * exist, buildPayloadBlock compresses and then encrypts them into one block carrying its own
 * checksums and type flags. Every method is static and no state is kept between calls.
 */
package com.renrilin.service.plan;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BaseArchiveHashStrategyHandler;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.FileUtility;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.plan.planevent.PlanEventExternalPayload;
import com.renrilin.plan.planevent.PlanEventExternalPayloadBlock;
import com.renrilin.plan.planevent.PlanEventExternalPayloadInfo;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Time;
import com.renrilin.utils.Utf8;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

public class PlanEventExternalPayloadBuilder {
	public static PlanEventExternalPayload buildPayload(PlanArchiveSpec planArchiveSpec, PlanEventExternalPayloadInfo externalPayloadInfo) throws Exception {
		byte[] sourceBytes = null;
		// Bytes stay null when there is no source file; that null later makes the checksums cover
		// the event path and skips the payload block.
		if (externalPayloadInfo.getSourceFile() != null) {
			sourceBytes = FileUtility.readBytes(externalPayloadInfo.getSourceFile().getAbsolutePath());
		}

		Preconditions.checkNotNull(planArchiveSpec);
		Preconditions.checkNotNull(externalPayloadInfo);
		FileType fileType = externalPayloadInfo.getFileType();
		// Only FILE entries must carry content, because their bytes are compressed into the block;
		// other types may omit the source file entirely.
		if (fileType == FileType.FILE) {
			//When it is saving file, we need do compression, need sourceBytes
			Preconditions.checkArgument(null != sourceBytes && sourceBytes.length > 0);
		}

		BackupCiphers backupCiphers = planArchiveSpec.getBackupCiphers();
		BackupCiphers.CipherCode cipherCode = planArchiveSpec.getCipherCode();
		// The same cipher pair encrypts both the event path and the block data, and its cipher
		// code is recorded in the payload and in the block type.
		ICipherPair cipherPair = backupCiphers.getCipherPair(cipherCode);
		int archiveHashStrategy = planArchiveSpec.getArchiveHashStrategy();

		byte[] eventPathBytes = Utf8.getBytes(externalPayloadInfo.getEventPath());
		PlanEventExternalPayload.Builder planEventExternalPayloadBuilder = new PlanEventExternalPayload.Builder();

		planEventExternalPayloadBuilder.withEventUid(externalPayloadInfo.getEventUid());
		planEventExternalPayloadBuilder.withFileId(externalPayloadInfo.getFileId());
		planEventExternalPayloadBuilder.withParentFileId(externalPayloadInfo.getParentFileId());
		planEventExternalPayloadBuilder.withPlanUid(externalPayloadInfo.getPlanUid());
        planEventExternalPayloadBuilder.withUserUid(externalPayloadInfo.getUserUid());
        planEventExternalPayloadBuilder.withDeviceGuid(externalPayloadInfo.getDeviceGuid());
		planEventExternalPayloadBuilder.withFileType(externalPayloadInfo.getFileType());

		planEventExternalPayloadBuilder.withEncryptedPathType(cipherCode);
		planEventExternalPayloadBuilder.withEncryptedPath(cipherPair.encrypt(eventPathBytes));
		// Both timestamps come from separate clock reads at build time rather than from the source
		// file, so the two values can differ slightly.
		planEventExternalPayloadBuilder.withVersionTimestamp(Time.getNowInMillis());
		planEventExternalPayloadBuilder.withSourceLastMod(Time.getNowInMillis());

		long sourceLength = null != sourceBytes ? sourceBytes.length : 0;
		planEventExternalPayloadBuilder.withSourceLength(sourceLength);
		// Example: an entry with no source file gets source length 0, and its SHA-256 and MD5 are
		// computed over the UTF-8 bytes of its event path.
		byte[] generateChecksumBytes = null != sourceBytes ? sourceBytes : eventPathBytes;
		planEventExternalPayloadBuilder.withSourceChecksumSHA256(fileSha256(generateChecksumBytes, backupCiphers, archiveHashStrategy));
		planEventExternalPayloadBuilder.withSourceChecksumMD5(fileMd5(generateChecksumBytes, backupCiphers, archiveHashStrategy));

		// An existing but empty file still yields a block with source length 0 when the type is
		// not FILE, since only FILE enforces non-empty content.
		if (null != sourceBytes) {
			planEventExternalPayloadBuilder.withPayloadBlock(buildPayloadBlock(sourceBytes, cipherPair, backupCiphers, archiveHashStrategy));
		}
		return planEventExternalPayloadBuilder.build();
	}

	/**
	 * Order matters here: source length and source checksum describe the raw bytes, compression
	 * runs before encryption because ciphertext does not compress, and the block checksum covers
	 * the encrypted bytes exactly as stored.
	 */
	private static PlanEventExternalPayloadBlock buildPayloadBlock(byte[] fileBytes, ICipherPair cipherPair, BackupCiphers backupCiphers, int archiveHashStrategy) throws Exception {
		PlanEventExternalPayloadBlock.Builder planEventExternalPayloadBlockBuilder = new PlanEventExternalPayloadBlock.Builder();

		planEventExternalPayloadBlockBuilder.withSourceLength(fileBytes.length);
		planEventExternalPayloadBlockBuilder.withSourceChecksum(sourceBlockMd5(fileBytes, backupCiphers, archiveHashStrategy));

		byte[] compressedBytes = compress(fileBytes);
		byte[] encryptedBytes = encrypt(compressedBytes, cipherPair);

		// Starts from an empty flag byte, marks it compressed, then stores the cipher code of the
		// pair that encrypted the data.
		byte blockType = BlockType.setCipherCode(BlockType.setCompress((byte) 0), BackupCiphers.CipherCode.fromCipherPair(cipherPair));
		planEventExternalPayloadBlockBuilder.withBlockType(blockType);
		planEventExternalPayloadBlockBuilder.withBlockLength(encryptedBytes.length);
		planEventExternalPayloadBlockBuilder.withBlockChecksum(storageBlockMd5(encryptedBytes));
		planEventExternalPayloadBlockBuilder.withBlockData(encryptedBytes);
		return planEventExternalPayloadBlockBuilder.build();
	}

	/**
	 * Hashes the raw bytes, then hands the digest bytes to the strategy handler, whose result is
	 * the value stored in the payload.
	 */
	private static SHA256Value fileSha256(byte[] srcBytes, BackupCiphers backupCiphers, int archiveHashStrategy) throws CryptoException {
		SHA256Value srcFileChecksum = SHA256Value.generateChecksum(srcBytes);
		return BaseArchiveHashStrategyHandler.generateSrcFileChecksum(srcFileChecksum.array(), backupCiphers, archiveHashStrategy);
	}

	/**
	 * Same flow as the SHA-256 checksum, but the digest goes through the handler's legacy source
	 * checksum.
	 */
	private static MD5Value fileMd5(byte[] srcBytes, BackupCiphers backupCiphers, int archiveHashStrategy) throws CryptoException {
		MD5Value srcFileChecksum = MD5Digest.generateChecksum(srcBytes);
		return BaseArchiveHashStrategyHandler.generateLegacySrcFileChecksum(srcFileChecksum.array(), backupCiphers, archiveHashStrategy);
	}

	/**
	 * ByteBuffer.wrap shares the array without copying, and the handler computes the block
	 * checksum under the chosen strategy.
	 */
	private static MD5Value sourceBlockMd5(byte[] srcFileBytes, BackupCiphers backupCiphers, int archiveHashStrategy) throws CryptoException {
		ByteBuffer fileBB = ByteBuffer.wrap(srcFileBytes);
		return BaseArchiveHashStrategyHandler.generateSrcBlockChecksum(fileBB, backupCiphers, archiveHashStrategy);
	}

	/**
	 * A plain MD5 of the encrypted bytes, not run through the hash strategy, unlike the source
	 * checksums.
	 */
	private static MD5Value storageBlockMd5(byte[] blockBytes) {
		return MD5Digest.generateChecksum(blockBytes);
	}

	private static byte[] compress(byte[] toBeCompressBytes) throws Exception {
		return CompressUtility.compressZlibWithBestCompressionToArray(ByteBuffer.wrap(toBeCompressBytes));
	}

	private static byte[] encrypt(byte[] toBeEncryptBytes, ICipherPair cipherPair) throws Exception {
		return cipherPair.encrypt(toBeEncryptBytes);
	}
}
