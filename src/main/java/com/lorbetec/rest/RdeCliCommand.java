/*
 * Handles a console command by dispatching its first argument to a named subcommand. Only "show
 * state" is supported: it asks the injected REST async service to dump its state and returns a
 * note pointing to the logs, while any other input sets a usage error.
 */
package com.lorbetec.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.rest.requester.service.IRestAsyncService;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;

public class RdeCliCommand extends ACommonCommand {

    @Inject
    private IRestAsyncService restAsyncService;

    /**
     * Keys are matched case-sensitively against args[0], unlike the case-insensitive "state" check
     * in show.
     */
    private final Map<String, rdeCommand> subCommands = new ImmutableMap.Builder()
            .put("show", (rdeCommand) this::show)
            .build();

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        if (args.length < 1) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        // For example, {"show", "state"} selects show, while {"SHOW"} finds nothing and gets a
        // usage error.
        rdeCommand command = subCommands.get(args[0]);
        if (command == null) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        command.run(args, result);

    }

    /**
     * Receives the full args array, so index 0 is "show" and index 1 is its target.
     */
    private void show(String[] parameters, CommandResult commandResult) {

        if (parameters.length < 2) {
            commandResult.setError(CPErrors.Command.USAGE);
            return;
        }

        String whatToShow = parameters[1];
        StringBuilder stringBuilder = new StringBuilder();

        if ("state".equalsIgnoreCase(whatToShow)) {
            dumpState();
            stringBuilder.append("\nCheck logs for output.");
        } else {
            commandResult.setError(CPErrors.Command.USAGE);
            return;
        }

        stringBuilder.append('\n');
        commandResult.setResult(stringBuilder.toString());
    }

    private void dumpState() {
        // The dump's output does not reach the command result, which is why show only tells the
        // user to check the logs.
        restAsyncService.dumpState();
    }

    interface rdeCommand {
        void run(String[] parameters, CommandResult commandResult);
    }
}
