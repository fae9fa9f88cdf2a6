package com.ixlatra.common.command;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Ends the process; the shutdown hooks of the app do the cleanup.
 */
public class ShutdownCommand extends ACommonCommand {
    private static final Logger log = LoggerFactory.getLogger(ShutdownCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        log.info("Exiting via command");
        System.exit(0);
    }
}
