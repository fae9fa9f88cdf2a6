/*
 * Tells the backup controller to force idle and leaves the result untouched.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class ForceIdleCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        app.getBackupController().forceIdle();
    }

}
