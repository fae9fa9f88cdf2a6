/*
 * Builds the result of the help command: the commands declared in CommonCommand and
 * DesktopCommand, ordered by name. Hidden commands are included only for "help all" in a dev
 * environment.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CliExecutor;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommonCommand;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class HelpCommand implements IDesktopCommand {

    public interface Argument {
        public static final String ALL = "all";
    }

    public HelpCommand() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        boolean all = (args.length > 0) && "all".equalsIgnoreCase(args[0]);
        Collection<CommandInfo> cmds = new ArrayList<CommandInfo>();
        // Keys are sorted by the TreeMap, so the listed commands come out in name order.
        Map<String, CommandInfo> cmdMap = new TreeMap<String, CommandInfo>();
        CliExecutor.addCommandsFromInterface(cmdMap, CommonCommand.class, false);
        CliExecutor.addCommandsFromInterface(cmdMap, DesktopCommand.class, false);
        Collection<CommandInfo> values = cmdMap.values();
        for (CommandInfo cmd : values) {
            // Outside a dev environment, "all" has no effect and only visible commands are listed.
            if (cmd.isVisible() || (all && SystemProperties.isDevEnv())) {
                cmds.add(cmd);
            }
        }
        // CommandDialog casts this collection back to CommandInfo to build its help table.
        result.setResult(cmds);
    }

    @Override
    public void init(IBackupApp app) {
    }
}
