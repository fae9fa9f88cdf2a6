/*
 * Contract every backup rule meets: an id, whether data is compressed, block sizes for a file
 * length, and the strategy that restores a version. `BackupRuleFactory` turns ids back into rule
 * instances.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.delta.BlockSizes;
import com.renrilin.io.Control;

import java.io.File;

public interface IBackupRule {
	/**
	 * Ids 0 to 3 belong to deprecated rules and 4 to 6 to current ones. Each must be non-negative
	 * and unique per class, or registration in the factory throws.
	 */
	interface ID {
		@Deprecated	short DEFAULT_128_ID = 0;
		@Deprecated	short COMPRESS_FIRST_128_ID = 1;
		@Deprecated	short NO_COMPRESS_128_ID = 2;
		@Deprecated	short SYMLINK_128_ID = 3;

		short DEFAULT_ID = 4;
		short NO_COMPRESS_ID = 5;
		short SYMLINK_ID = 6;
	}

	short getRuleId();
	boolean isCompressed();

	BlockSizes getBlockSizes(BackupConfig backupConfig, long fileLength);
	RestoreStrategy getRestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob job);
}
