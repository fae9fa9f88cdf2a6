/*
 * Sets the logging level of the backup-stats and scan-stats loggers from an optional command
 * argument, then records each new level on the root logger at info. With no argument, or with more
 * than one, both loggers go to TRACE.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ShowStatsCommand implements IDesktopCommand {
    public ShowStatsCommand() {
    }

    public void execute(CommandResult result, String... args) throws Exception {
        // default to Trace
        Level level = Level.TRACE;
        if (args.length == 1) {
            // One argument such as " debug " is trimmed and upper-cased to DEBUG; log4j maps a
            // name it does not recognise to DEBUG.
            level = Level.toLevel(args[0].trim().toUpperCase());
        }

        // set the log level
        Logger logger = Logger.getLogger(BackupStats.class.getName());
        logger.setLevel(level);

        Logger.getRootLogger().info("log." + logger.getName() + ".level=" + level.toString());

        logger = Logger.getLogger(ScanStats.class.getName());
        logger.setLevel(level);

        Logger.getRootLogger().info("log." + logger.getName() + ".level=" + level.toString());
    }

    public void init(IBackupApp iBackupApp) {
    }
}
