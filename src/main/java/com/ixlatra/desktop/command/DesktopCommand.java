/*
 * Declares the names of desktop commands as constants. Annotations on each constant give the class
 * that runs the command, whether help lists it, and its usage and description text. HelpCommand
 * and CommandDialog read this interface through CliExecutor.addCommandsFromInterface, and
 * CommandDialog also uses HELP as its default command.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.command.CommonCommand;
import com.ixlatra.common.command.LogCommand;
import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandUsage;

public interface DesktopCommand extends CommonCommand {
    @Command(visible = true, cls = DumpCommand.class)
    @CommandUsage("dump [all | app | env | backup | manifest | memory | netstat | ifconfig | peer | threads | vss | disk | files]")
    @CommandDescription("Dump important system information to the logs to help support.")
    public static final String DUMP = "dump";

    @Command(visible = true, cls = HelpCommand.class)
    @CommandDescription("Show a list of available commands.")
    public static final String HELP = "help";

    @Command(visible = true, cls = LogCommand.class)
    @CommandUsage("log [category] [level]")
    @CommandDescription("Control logging levels.")
    public static final String LOG = "log";

    /**
     * Hidden from help; HelpCommand lists commands with visible = false only for "help all" in a
     * dev environment.
     */
    @Command(visible = false, cls = RefreshCommand.class)
    @CommandUsage("refresh computer <guid>\n refresh user <id>\n refresh config\n refresh stats <guid>\n refresh license\n refresh system\n refresh scan\n refresh computers\n refresh users\n refresh social")
    public static final String REFRESH = "refresh";

    @Command(visible = false, cls = ShowStatsCommand.class)
    @CommandUsage("show.stats [level]")
    public static final String SHOW_STATS = "show.stats";

    /**
     * Invoked by the name "td"; SelectTestDataCommand acts only in a dev environment.
     */
    @Command(visible = false, cls = SelectTestDataCommand.class)
    @CommandDescription("Select /testdata")
    public static final String SELECT_TEST_DATA = "td";
    
    /**
     * Hidden from the plain help list, like refresh and show.stats.
     */
    @Command(visible = false, cls = WindowSizeCommand.class)
    @CommandUsage("window.size <width> <height>")
    public static final String WINDOW_SIZE = "window.size";
}
