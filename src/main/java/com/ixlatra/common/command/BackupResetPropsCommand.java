/*
 * Resets the resolved entity's archive properties while keeping its last backup and last completed
 * backup timestamps, then reinitializes the manifest stats.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.BackupArchiveProperties;

import java.io.IOException;

public class BackupResetPropsCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		BackupEntity be = getBackupEntity(args);
		if (be != null) {
			try {
				BackupArchiveProperties props = be.getManifestMgr().getProperties();
				// store some data
				long lastBackupTimestamp = props.getLastBackupTimestamp();
				long lastCompletedCheckTimestamp = props.getLastCompletedBackupTimestamp();
				// reset and restore
				props.reset();
				// The timestamps were read before reset because reset would discard them, and the
				// properties are stored before initStats runs.
				props.setLastBackupTimestamp(lastBackupTimestamp);
				props.setLastCompletedBackupTimestamp(lastCompletedCheckTimestamp);
				props.store();
				be.getManifestMgr().initStats();
			} catch (IOException e) {
				// An IOException is rethrown unchecked, while other exceptions pass through
				// unchanged.
				throw new RuntimeException(e);
			}
		}
	}

}
