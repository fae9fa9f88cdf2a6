/*
 * Asks the peer controller to reset its authority address, and ignores any arguments.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class ResetAuthorityCommand extends AServiceCommand {
    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        app.getPeer().resetAuthorityAddress();
    }
}
