/*
 * Pauses backup to one target, given by a numeric id and a minute count and optionally limited to
 * one backup set, by passing a computed resume time to the UI.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

public class PauseTargetCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(PauseTargetCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        if (args.length >= 2) {
            try {
                final long guid = Long.parseLong(args[0]);
                final int minutes = Integer.parseInt(args[1]);

                // For example, 30 minutes sets the resume time 30 minutes from now, while zero or
                // negative minutes pass 0 as the resume time.
                final long durationInMillis = minutes * Time.MINUTE;
                final long resumeTime = (durationInMillis > 0) ? Time.getNowInMillis() + durationInMillis : 0;

                Long backupSetId = null;
                if (args.length > 2) {
                    // An optional third argument limits the pause to that backup set id; without
                    // it null is passed.
                    backupSetId = new Long(args[2]);
                }

                app.getUI().pauseBackupTarget(guid, backupSetId, resumeTime, null);
            } catch (Exception e) {
                // Parse failures are only logged, and the result gets no error, unlike the
                // too-few-arguments case below.
                log.warn("Unable to pause target via command. " + e.getMessage(), e);
            }
        } else {
            result.setError(CPErrors.Command.USAGE);
        }
    }
}
