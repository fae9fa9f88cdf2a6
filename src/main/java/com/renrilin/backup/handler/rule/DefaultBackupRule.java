/*
 * Rule with id 4 that marks data as compressed, takes block sizes from `BlockSizeRules` based on
 * the config and the original size, and restores with the base `RestoreStrategy`. The factory uses
 * it for names no earlier pattern claimed and for entries that are neither files nor symlinks.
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

public class DefaultBackupRule implements IBackupRule {
	public short getRuleId() {
		return IBackupRule.ID.DEFAULT_ID;
	}

	public boolean isCompressed() {
		return true;
	}

	public BlockSizes getBlockSizes(BackupConfig backupConfig, long originalSize) {
		return BlockSizeRules.getBlockSizes(backupConfig, originalSize);
	}

	public RestoreStrategy getRestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob job) {
		return new RestoreStrategy(control, handler, fileVersion, outputFile, job);
	}
}
