/*
 * Logs the request and restarts the app through app.restart(); arguments are ignored and no result
 * is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class RestartCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(RestartCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        log.info("Restarting via service command");
        app.restart();
    }
}
