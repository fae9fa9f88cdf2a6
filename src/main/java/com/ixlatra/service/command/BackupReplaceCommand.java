/*
 * Replaces the manifest of the backup client whose guid is given as the first argument.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.BackupClient;

public class BackupReplaceCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length >= 1) {
            // A non-numeric guid throws NumberFormatException out of execute, while an unknown
            // guid does nothing and sets no error.
            long targetGuid = Long.parseLong(args[0]);

            BackupClient target = app.getBackupController().getBackupClient(targetGuid);
            if (target != null) {
                target.replaceManifest();
            }
        } else {
            result.setError(CPErrors.Command.USAGE);
        }
    }

}
