/*
 * Repairs the file manifest of the backup entity resolved from the standard three arguments,
 * skipping entities that cannot be resolved.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntity;

public class BackupRepairFileManifestCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
        BackupEntity be = getBackupEntity(args);
        if (be != null) {
            be.repairFileManifest();
        }
    }

}
