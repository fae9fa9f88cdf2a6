/*
 * Runs the CPC safety check held by the peer controller, and ignores any arguments.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class SafetyConnectCheckCommand extends AServiceCommand {
    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        app.getPeer().getCpcSafetyCheck().performCheck();
    }
}
