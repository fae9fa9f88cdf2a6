/*
 * Writes diagnostic information to the log rather than into the command result. With no argument,
 * or "all", it logs the app section, every thread's stack trace and memory figures. "app",
 * "threads" or "memory" logs one section.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.desktop.model.AppModel;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import org.apache.log4j.Level;

public class DumpCommand extends com.ixlatra.common.command.DumpCommand implements IDesktopCommand {
    private static final Logger log = LoggerFactory.getLogger(DumpCommand.class.getName());

    public DumpCommand() {
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        AppModel appModel = AppModel.getInstance();

        // Matching ignores case, so "Memory" selects the memory section; with no arguments, param
        // is "all".
        String param = (args.length > 0) ? args[0] : "all";
        boolean all = "all".equalsIgnoreCase(param);

        if (param.equalsIgnoreCase("app") || all) {
            log.info("*************************************************************");
            log.info("*************************************************************");
            log.info("CPVERSION = " + CPVersion.asString());
            // The app section logs the product version, desktop properties, classpath URLs and
            // system properties, framed by lines of asterisks.
            appModel.getDesktopProperties().log();
            ClassPathHacker.logURLs(Level.INFO);
            SystemProperties.dumpProperties(log.getName(), Level.INFO);
            log.info("*************************************************************");
        }
        if (param.equalsIgnoreCase("threads") || all) {
            ThreadUtils.logThreadsAndStackTraces();
        }
        if (param.equalsIgnoreCase("memory") || all) {
            SystemProperties.logMemory("ServiceCommand", Level.INFO);
        }
    }
}
