/*
 * Asks the service to write its app log; the arguments are ignored.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class AppLogCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        app.writeAppLog();
    }

}
