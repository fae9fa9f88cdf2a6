/*
 * Flags the result to close the command UI, then starts reauthorization through the Authorizer.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.Authorizer;

public class ReauthorizeCommand extends AServiceCommand {
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        result.setCloseCommandUI(true);

        Authorizer.reauthorize();
    }
}
