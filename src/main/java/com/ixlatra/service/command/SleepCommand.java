/*
 * Sets or resets the sleep minutes of the system sleep check from an optional single argument.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class SleepCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(SleepCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        // One argument is either reset, in any case, or a minute count. For example, 15 sets 15
        // sleep minutes, while 0 or -5 resets instead.
        if (args.length == 1) {
            if (args[0].equalsIgnoreCase("reset")) {
                app.getBackupController().getSystemSleepCheck().reset();
            } else {
                try {
                    final int min = Integer.parseInt(args[0]);
                    if (min > 0) {
                        app.getBackupController().getSystemSleepCheck().setSleepMinutes(min);
                    } else {
                        app.getBackupController().getSystemSleepCheck().reset();
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric argument is logged and leaves the sleep setting unchanged,
                    // with no error in the result.
                    log.warn("Unable to set sleep minutes, " + e.getMessage(), e);
                }
            }
        } else if (args.length == 0) {
            // No argument resets, the same as reset; two or more arguments give a usage error.
            app.getBackupController().getSystemSleepCheck().reset();
        } else {
            result.setError(CPErrors.Command.USAGE);
        }
    }
}
