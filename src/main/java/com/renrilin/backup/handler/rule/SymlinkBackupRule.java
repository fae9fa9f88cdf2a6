/*
 * Rule with id 6 that the factory returns for symlink entries. It keeps the default rule's
 * compression and block sizes but restores through `SymlinkRestoreStrategy`, so the saved data is
 * turned back into a link.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.handler.strategy.SymlinkRestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;

import java.io.File;

public class SymlinkBackupRule extends DefaultBackupRule {
	public short getRuleId() {
		return IBackupRule.ID.SYMLINK_ID;
	}

	@Override
	 public RestoreStrategy getRestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob job) {
		return new SymlinkRestoreStrategy(control, handler, fileVersion, outputFile, job);
	}
}
