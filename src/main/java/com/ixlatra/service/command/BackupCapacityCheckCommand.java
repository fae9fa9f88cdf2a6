/*
 * Runs the backup controller's capacity check at once, ignoring the arguments and result.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class BackupCapacityCheckCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        app.getBackupController().getCapacityCheck().performCheck();
    }

}
