/*
 * Calls the backup controller's autoIdle; the arguments and result are unused.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class AutoIdleCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        app.getBackupController().autoIdle();
    }

}
