/*
 * Overrides the shared shutdown command so the service logs the request and stops through
 * CPService.stop(), leaving the result untouched.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class ShutdownCommand extends com.ixlatra.common.command.ShutdownCommand {
    private static final Logger log = LoggerFactory.getLogger(ShutdownCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        log.info("Exiting via service command");
        CPService.stop();
    }
}
