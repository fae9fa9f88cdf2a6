package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.save.delta.BlockSizes;

/**
 * The block size for a file by its length: small files get small blocks (finer de-duplication),
 * large files larger ones (fewer blocks to track).
 */
public class BlockSizeRules {

	private static final long MB = 1024L * 1024L;

	public static BlockSizes getBlockSizes(BackupConfig backupConfig, long fileLength) {
		int blockSize;
		if (fileLength < MB) {
			blockSize = 8 * 1024;
		} else if (fileLength < 100 * MB) {
			blockSize = 32 * 1024;
		} else if (fileLength < 1024 * MB) {
			blockSize = 64 * 1024;
		} else if (fileLength < 10 * 1024 * MB) {
			blockSize = 128 * 1024;
		} else {
			blockSize = 256 * 1024;
		}
		return new BlockSizes(blockSize);
	}
}
