/*
 * Optionally sets the configured backup status from the first argument, upper-cased to match a
 * CPRule.BackupStatus constant name, then always resets the controller's status check.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.util.CPRule;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupStatusCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(BackupStatusCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length > 0) {
            String newStatusValue = args[0].toUpperCase();
            try {

                CPRule.BackupStatus newStatus = CPRule.BackupStatus.valueOf(newStatusValue);
                app.getConfig().serviceBackup.backupStatus.set(newStatus);
            } catch ( IllegalArgumentException e ) {
                log.warn("Unknown BackupStatus: " + newStatusValue);
            }
        }
        app.getBackupController().resetBackupStatusCheck();
    }

}
