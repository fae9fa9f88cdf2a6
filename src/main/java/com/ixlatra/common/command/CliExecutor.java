package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.RemoteCommand;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Executes commands and returns command results.
 * 
 * Command stucture:<pre>
 * &lt;command&gt;[[space]&lt;flat arguments&gt;]
 * 
 * For example: 
 * 	prop.set [name] [value]
 * 	* command to set a system property
 * 
 * Multiple commands can be concatenated via comma (commas inside quotes are not separators).
 * </pre>
 */
public final class CliExecutor {

    private static final Logger log = LoggerFactory.getLogger(CliExecutor.class.getName());

    /**
     * A first argument matching one of these exactly (case-sensitive) marks the command as a usage
     * error, so it is never executed.
     */
    public static final Set<String> HELP = new HashSet<String>(Arrays.asList(new String[] { "?", "h", "help", "/?", "-?", "-h", "/h", "usage" }));

    private final IBackupApp app;

    /**
     * Keyed by both primary name and alias, so an aliased command appears more than once in
     * values(). The TreeMap keeps iteration in name order.
     */
    private final Map<String, CommandInfo> cmds = new TreeMap<String, CommandInfo>();

    /**
     * @param commandInterface Optional
     */
    public CliExecutor(IBackupApp app, Class<? extends CommonCommand> commandInterface) {
        super();
        this.app = app;

        // add common commands
        addCommandsFromInterface(cmds, CommonCommand.class, true);

        // add specific cli or gui commands
        if (commandInterface != null) {
            // Registered after the common commands, so a field with the same command name here
            // replaces the common entry.
            addCommandsFromInterface(cmds, commandInterface, true);
        }
    }

    /**
     * Only fields declared directly on cls are scanned, and a later registration under the same
     * name or alias replaces the earlier one. A field that fails to register is logged and
     * skipped, so registration of the others continues.
     */
    public static void addCommandsFromInterface(Map<String, CommandInfo> cmds, Class<? extends CommonCommand> cls, boolean includeAliases) {
        try {
            Field[] fields = cls.getDeclaredFields();
            for (Field f : fields) {
                try {
                    if (f.isAnnotationPresent(Command.class) || f.isAnnotationPresent(RemoteCommand.class)) {
                        CommandInfo cmd = new CommandInfo(f);
                        String name = cmd.getName();
                        if (cmds.containsKey(name)) {
                            CommandInfo overrided = cmds.get(name);
                            log.trace("CMD:: Override " + overrided.getImpl() + " with " + cmd.getImpl());
                        }
                        cmds.put(name, cmd);

                        if (includeAliases) {
                            String[] aliases = cmd.getAliases();
                            for (String alias : aliases) {
                                // even if it exists, we overwrite it so the alias always maps to the last one listed.
                                cmds.put(alias, cmd);
                            }
                        }
                    }
                } catch (Throwable e) {
                    log.warn("Unable to register " + cls.getSimpleName() + "." + f.getName() + ". " + e.getMessage(), e);
                }
            }
        } catch (Throwable e) {
            log.warn("Unable to register commands, " + cls.getName() + ". " + e.getMessage(), e);
        }
    }

    /**
     * Execute commands.
     * 
     * @param commandString
     *            Full command string (including arguments interpreted at command level).
     * @return List<CommandResult>
     */
    public final List<CommandResult> runAll(String commandString) {
        List<CommandResult> results = preprocessCommands(commandString);
        runAll(results);
        return results;
    }

    public List<CommandResult> preprocessCommands(String flat) {

        List<CommandResult> results = new ArrayList<CommandResult>();
        // Null or empty input runs help with no arguments.
        if (!LangUtils.hasValue(flat)) {
            CommandInfo cmd = cmds.get(CommonCommand.HELP);
            CommandResult r = new CommandResult(cmd, new String[] {});
            results.add(r);
            return results;

        }
        // Splits only on commas followed by an even number of quotes up to the end, so commas
        // inside quotes stay put. Example: `log a,prop.set x "1,2"` gives `log a` and `prop.set x
        // "1,2"`.
        String[] commandStrings = flat.trim().split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
        for (String cmdName : commandStrings) {
            //flat split
            boolean usage = false;
            // Only the first argument is checked against HELP. For example, "log ?" becomes
            // command "log" with args ["?"] and a usage error.
            String[] allArgs = LangUtils.split(cmdName, ' ');
            String[] args = new String[] {};
            if (allArgs.length > 1) {
                cmdName = allArgs[0];
                args = new String[allArgs.length - 1];
                for (int j = 0; j < args.length; j++) {
                    args[j] = allArgs[j + 1];
                    if (j == 0) {
                        if (LangUtils.hasValue(args[j])) {
                            if (HELP.contains(args[j])) {
                                usage = true;
                            }
                        }
                    }
                }
            }

            //process it
            if (LangUtils.hasValue(cmdName)) {
                cmdName = cmdName.trim();
                CommandInfo cmd = cmds.get(cmdName);
                // An unknown name still yields a result, carrying the UNKNOWN error, which run()
                // returns without executing.
                if (cmd == null) {
                    // unknown command, don't try to run it
                    CommandInfo cmdInfo = new CommandInfo(cmdName);
                    CommandResult result = new CommandResult(cmdInfo, args);
                    result.setError(CPErrors.Command.UNKNOWN);
                    results.add(result);
                } else {
                    CommandResult r = new CommandResult(cmd, args);
                    if (usage) {
                        r.setUsageError();
                    }
                    results.add(r);
                }
            }
        }

        return results;
    }

    public List<CommandResult> runAll(List<CommandResult> results) {
        for (CommandResult r : results) {
            run(r);
        }
        return results;
    }

    /**
     * Execute command.
     * 
     * @param preprocessedResult
     *            Preprocessed command (with or without arguments).
     * @return CommandResult
     */
    public CommandResult run(CommandResult preprocessedResult) {

        CommandResult result = preprocessedResult; // already filled in
        CommandInfo cmd = result.getCommand();
        String[] args = result.getArguments();
        // Any error set during preprocessing (unknown or usage) skips execution entirely.
        if (result.getError() != null) {
            return result; // already failed during preprocessing
        }

        // Runs a single command
        try {
            // prop.set arguments may hold secrets, so only the command name is logged.
            if (CommonCommand.PROPERTY_SET.equals(cmd.getName())) {
                log.info("RUN COMMAND: " + cmd.getName() + " (arguments not logged for security reasons)");
            } else {
                log.info("RUN COMMAND: " + cmd.getName() + (args.length > 0 ? ", args=" + Arrays.toString(args) : ""));
            }
            // A fresh instance is created on every run, so commands keep no state between runs.
            // The implementation is loaded by name only when no class was given on the annotation.
            Class<?> cls = cmd.getCls() != null ? cmd.getCls() : Class.forName(cmd.getImpl());
            ICommand cmdImpl = (ICommand) cls.newInstance();
            cmdImpl.init(app); // a common init() method
            cmdImpl.execute(result, args);
            return result;
        } catch (CommandUsageException e) {
            result.setUsageError();
        } catch (Throwable e) {
            String msg = "Exception running command! cmd=" + cmd + ", " + e;
            log.error(msg, e);
            result.setError(CPErrors.Global.SYSTEM);
            result.setResult(msg);
        }
        return result;
    }

    /**
     * Get list of valid commands (not aliases) for display in the cli for auto-complete.
     */
    public void getAutoCompleteCommands(Set<String> autoCompleteCommands) {
        Collection<CommandInfo> values = cmds.values();
        for (CommandInfo v : values) {
            // Hidden commands are offered only in a dev environment. The Set drops the duplicates
            // that aliases add to values().
            if (!v.isVisible() && !SystemProperties.isDevEnv()) {
                continue;
            }
            autoCompleteCommands.add(v.getName());
        }
    }

    /**
     * Gets the list of characters that should trigger the autocomplete popup.
     */
    public void getAutoActivationChars(Set<Character> autoActivationChars) {
        Collection<CommandInfo> values = cmds.values();
        for (CommandInfo v : values) {
            if (!v.isVisible() && !SystemProperties.isDevEnv()) {
                continue;
            }
            autoActivationChars.add(v.getName().charAt(0));
        }
    }

    /**
     * Get list of visible commands for display in ui.
     * 
     * @param all
     *            include hidden commands, think dev commands, in the list
     */
    public Set<CommandInfo> getVisibleCommands(boolean all) {
        // CommandInfo is not Comparable, so order by name
        Set<CommandInfo> visibleCmds = new TreeSet<CommandInfo>(Comparator.comparing(CommandInfo::getName));
        Collection<CommandInfo> values = cmds.values();
        for (CommandInfo cmd : values) {
            // Hidden commands need both all and a dev environment. Because the TreeSet compares by
            // name, alias duplicates collapse into one entry.
            if (cmd.isVisible() || (all && SystemProperties.isDevEnv())) {
                visibleCmds.add(cmd);
            }
        }
        return visibleCmds;
    }

    /** for testing */
    public static void main(String[] args) {
        String[] split = LangUtils.split("cc \"pause durationInMinutes=1440\" 99999999", " ");
        System.out.println(LangUtils.toString(split, "{", ", ", "}"));
    }

}
