/*
 * Logs the request and calls the peer controller's forced start of the connection discovery
 * client; arguments are ignored and no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class StartConnectionDiscoveryCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(StartConnectionDiscoveryCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        log.info("Force start connection discovery client");
        app.getPeer().forceStartConnectionDiscovery();
    }
}
