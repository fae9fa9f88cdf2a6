/*
 * Sets the BackupStats and ScanStats loggers to one shared level and reports each new level
 * through the root logger. The level is TRACE unless exactly one argument is given; with two or
 * more arguments they are ignored and TRACE is used, and unknown names become DEBUG through
 * Level.toLevel.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ShowStatsCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        Level level = Level.TRACE;
        if (args.length == 1) {
            level = Level.toLevel(args[0].trim().toUpperCase());
        }

        Logger logger = Logger.getLogger(BackupStats.class.getName());
        logger.setLevel(level);
        Logger.getRootLogger().info("log." + logger.getName() + ".level=" + level.toString());

        logger = Logger.getLogger(ScanStats.class.getName());
        logger.setLevel(level);
        Logger.getRootLogger().info("log." + logger.getName() + ".level=" + level.toString());
    }

}
