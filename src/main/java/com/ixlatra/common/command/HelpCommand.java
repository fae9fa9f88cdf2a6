/*
 * Builds the help listing: collects command descriptions from the CommonCommand interface into a
 * key-sorted map, keeps the visible ones and sets them as the command result.
 */
package com.ixlatra.common.command;

import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class HelpCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        boolean all = args.length > 0 && Argument.ALL.equalsIgnoreCase(args[0]);
        Collection<CommandInfo> cmds = new ArrayList<CommandInfo>();
        Map<String, CommandInfo> cmdMap = new TreeMap<String, CommandInfo>();
        CliExecutor.addCommandsFromInterface(cmdMap, CommonCommand.class, false);
        Collection<CommandInfo> values = cmdMap.values();
        for (CommandInfo cmd : values) {
            // Hidden commands are included only when the first argument is "all" in any letter
            // case and the development environment flag is also set.
            if (cmd.isVisible() || (all && SystemProperties.isDevEnv())) {
                cmds.add(cmd);
            }
        }

        result.setResult(cmds);
    }

    public interface Argument {
        public static final String ALL = "all";
    }
}
