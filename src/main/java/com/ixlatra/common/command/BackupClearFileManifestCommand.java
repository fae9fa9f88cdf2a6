/*
 * Clears the archive file cache of the backup entity resolved from the command arguments, doing
 * nothing when none is found.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.IBackupEntity;

public class BackupClearFileManifestCommand extends ClientBackupCommand {
    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        final IBackupEntity<?> be = getBackupEntity(args);
        if (be != null) {
            be.clearArchiveFileCache();
        }
    }
}
