/*
 * With no arguments, validates all backup clients. With one target guid, it validates only that
 * client's manifest. With more arguments, it does nothing.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.BackupClient;

public class BackupValidateCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        if (args.length == 0) {
            app.getBackupController().validateClients();
        } else if (args.length == 1) {
            // A non-numeric guid throws NumberFormatException, while an unknown guid is ignored.
            long targetGuid = Long.parseLong(args[0]);

            BackupClient target = app.getBackupController().getBackupClient(targetGuid);
            if (target != null) {
                target.validateManifest();
            }

        }
    }

}
