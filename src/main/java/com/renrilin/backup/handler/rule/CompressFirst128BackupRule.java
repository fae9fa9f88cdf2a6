/*
 * Deprecated rule with id 1. It reports its data as uncompressed and otherwise inherits
 * `Default128BackupRule`. Restores go through `CompressFirstRestoreStrategy`, which gunzips the
 * restored temp file into the output rather than moving it.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.strategy.CompressFirstRestoreStrategy;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;

import java.io.File;

@Deprecated
public class CompressFirst128BackupRule extends Default128BackupRule  {
	public short getRuleId() {
		return IBackupRule.ID.COMPRESS_FIRST_128_ID;
	}

	@Override public boolean isCompressed() {
		return false;
	}

	@Override public RestoreStrategy getRestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob job) {
		return new CompressFirstRestoreStrategy(control, handler, fileVersion, outputFile, job);
	}
}
