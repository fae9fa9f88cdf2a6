/*
 * Closes the manifest manager's files for the resolved backup entity; an unresolved entity leaves
 * nothing to do.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntity;

public class BackupCloseManifestCommand extends ACommonCommand {
    public void execute(CommandResult result, String... args) throws Exception {
        BackupEntity be = getBackupEntity(args);
        if (be != null) {
            be.getManifestMgr().closeFiles();
        }
    }
}
