/*
 * Pauses the whole backup system for the number of minutes given as the only argument, or for 24
 * hours by default.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

public class PauseSystemCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(PauseSystemCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        // 1440 min == 24 hours
        long durationInMillis = 1440 * Time.MINUTE;

        // Only a single argument is parsed; no arguments or several keep the 24-hour default.
        if (args.length > 0) {
            if (args.length == 1) {
                try {
                    final int minutes = Integer.parseInt(args[0]);

                    // For example, 30 gives a pause of 30 * Time.MINUTE milliseconds.
                    durationInMillis = minutes * Time.MINUTE;

                } catch (NumberFormatException e) {
                    // A non-numeric argument is only logged, and the pause still happens with the
                    // 24-hour default.
                    log.warn("Unable to pause system via command. " + e.getMessage(), e);
                }
            }
        }

        app.getBackupController().pauseSystem(durationInMillis);
    }
}
