/*
 * Builds the list of commands for help output. Commands from the common and service command
 * interfaces are merged into a TreeMap, so they come out in key order with one entry per key.
 * Hidden commands are included only when all is given and the app runs in a dev environment.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CliExecutor;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommonCommand;
import com.ixlatra.common.command.ServiceCommand;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Displays help for various commands.
 */
public class HelpCommand extends AServiceCommand {

    public interface Argument {

        String ALL = "all";

    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        boolean all = args.length > 0 && Argument.ALL.equalsIgnoreCase(args[0]);
        Collection<CommandInfo> cmds = new ArrayList<CommandInfo>();


        Map<String, CommandInfo> cmdMap = new TreeMap<String, CommandInfo>();
        CliExecutor.addCommandsFromInterface(cmdMap, CommonCommand.class, false);
        CliExecutor.addCommandsFromInterface(cmdMap, ServiceCommand.class, false);

        Collection<CommandInfo> values = cmdMap.values();
        for (CommandInfo cmd : values) {
            if (!cmd.isVisible()) {
                // Outside a dev environment, all has no effect and hidden commands stay out.
                if (!all || !SystemProperties.isDevEnv()) {
                    continue; // don't add the non-visible commands unless asked
                }
            }
            cmds.add(cmd);
        }

        result.setResult(cmds);
    }
}
