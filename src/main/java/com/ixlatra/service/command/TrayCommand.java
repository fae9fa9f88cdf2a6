/*
 * Answers tray requests. The first argument selects app state, stats, or running another command
 * line, and the chosen message's value becomes the result.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.ui.message.AppStateMessage;
import com.ixlatra.service.ui.message.CommandTrayResponseMessage;
import com.ixlatra.service.ui.message.StatsMessage;
import com.renrilin.utils.LangUtils;

import java.util.List;

public class TrayCommand extends AServiceCommand {

    /**
     * Action names, compared after the first argument is trimmed and lowercased, so " APP "
     * matches app.
     */
    public interface Action {
        public static final String APP = "app";
        public static final String STATS = "stats";
        public static final String COMMAND = "cmd";
    }

    /**
     * Return the APP or STATS values for the Tray, or the results of a tray command.
     */
    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        // No argument, or a first argument that fails hasValue, is a usage error; an action that
        // matches none of the three leaves the result unset.
        if (args.length > 0 && LangUtils.hasValue(args[0])) {
            final String action = args[0].trim().toLowerCase();
            if (action.equals(Action.APP)) {
                final AppStateMessage msg = AppStateMessage.buildMessage(app);
                result.setResult(msg.getValue());
            } else if (action.equals(Action.STATS)) {
                final StatsMessage msg = StatsMessage.buildMessage(app);
                result.setResult(msg.getValue());
            } else if (action.equals(Action.COMMAND)) {
                // The cmd action needs the command text as a second argument.
                if (args.length < 2) {
                    result.setUsageError();
                    return;
                }
                // Runs the command line through the app and wraps every returned result in one
                // tray response message.
                final List<CommandResult> results = app.runCommand(args[1]);
                final CommandTrayResponseMessage response = new CommandTrayResponseMessage();
                response.setResults(results);
                result.setResult(response.getValue());
            }
        } else {
            result.setUsageError();
        }
    }
}
