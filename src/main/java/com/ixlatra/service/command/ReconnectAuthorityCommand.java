/*
 * Flags the result to close the command UI and asks the app to reconnect to its authority.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class ReconnectAuthorityCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        result.setCloseCommandUI(true);

        app.reconnectAuthority();
    }
}
