/*
 * Deprecated rule with id 3. It behaves like `Default128BackupRule` except that restores go
 * through `SymlinkRestoreStrategy`, which recreates a link from the target text stored in the temp
 * file.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.handler.strategy.SymlinkRestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;

import java.io.File;

@Deprecated
public class Symlink128BackupRule extends Default128BackupRule {
	public short getRuleId() {
		return IBackupRule.ID.SYMLINK_128_ID;
	}

	@Override
	 public RestoreStrategy getRestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob job) {
		return new SymlinkRestoreStrategy(control, handler, fileVersion, outputFile, job);
	}
}
