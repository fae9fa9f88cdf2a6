/*
 * Reads or changes log4j levels at run time, then lists the effective level of every current
 * logger through the root logger. With no arguments it only reports the root level, one argument
 * targets the root logger, and two target the logger named by the first. The main method runs
 * execute with a series of levels and calls testLog after each, so the console shows which
 * messages get through.
 */
package com.ixlatra.common.command;

import com.renrilin.logging.Layout42;

import java.util.Enumeration;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogCommand extends ACommonCommand {
    
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        final Logger rootLogger = Logger.getRootLogger();
        if (args.length == 0) {
            rootLogger.info("log.level=" + rootLogger.getLevel().toString());
        } else if (args.length > 0) {
            // The OFF default never survives, because args.length is at least 1 here and one of
            // the two branches below always assigns level.
            Level level = Level.OFF;
            Logger logger = rootLogger;
            if (args.length == 1) {
                // Level.toLevel falls back to DEBUG for unrecognised text, so a typo such as
                // "verbos" sets DEBUG rather than failing.
                level = Level.toLevel(args[0].trim().toUpperCase());
            } else if (args.length >= 2) {
                // Logger.getLogger creates the named logger if it does not exist yet, so a new
                // name gets its own explicit level.
                logger = Logger.getLogger(args[0].trim());
                level = Level.toLevel(args[1].trim().toUpperCase());
            }
            // Skips the change when the logger's effective level already equals the request and it
            // is enabled for it; e.g. a root at INFO asked for INFO is left as is.
            if (logger != null && (logger.getEffectiveLevel() == null || !logger.getEffectiveLevel().equals(level) || !logger.isEnabledFor(level))) {
                logger.setLevel(level);

                for (final Enumeration e = rootLogger.getLoggerRepository().getCurrentLoggers(); e.hasMoreElements();) {
                    final Logger temp = (Logger) e.nextElement();
                    if (temp.getEffectiveLevel().isGreaterOrEqual(level) && !Level.OFF.equals(temp.getEffectiveLevel())) {
                        logger.setLevel(level);
                    }
                }

            }
        }
        // Runs after both the report path and the set path, so the caller always sees the
        // resulting levels.
        dumpLoggers();
    }

    /**
     * Each logger is printed with its effective level, which is inherited up the name hierarchy
     * when none is set on it; getCurrentLoggers does not return the root itself.
     */
    public void dumpLoggers() {
        final Logger rootLogger = Logger.getRootLogger();
        for (final Enumeration e = rootLogger.getLoggerRepository().getCurrentLoggers(); e.hasMoreElements();) {
            final Logger logger = (Logger) e.nextElement();
            rootLogger.info("log." + logger.getName() + ".level=" + logger.getEffectiveLevel().toString());
        }
    }

    /**
     * Writes info, debug and trace from four loggers so the output shows what each level lets
     * through; rootFollower never gets its own level and follows the root, and com.test follows
     * com.
     */
    private static void testLog() {
        Logger logger1 = Logger.getLogger("Logger1");
        Logger logger2 = Logger.getLogger("com");
        Logger logger3 = Logger.getLogger("com.test");
        Logger rootFollower = Logger.getLogger("rootFollower");

        logger1.info(logger1.getName() + ": Info");
        logger1.debug(logger1.getName() + ": Debug");
        logger1.trace(logger1.getName() + ": Trace");

        logger2.info(logger2.getName() + ": Info");
        logger2.debug(logger2.getName() + ": Debug");
        logger2.trace(logger2.getName() + ": Trace");

        logger3.info(logger3.getName() + ": Info");
        logger3.debug(logger3.getName() + ": Debug");
        logger3.trace(logger3.getName() + ": Trace");

        rootFollower.info(rootFollower.getName() + ": Info");
        rootFollower.debug(rootFollower.getName() + ": Debug");
        rootFollower.trace(rootFollower.getName() + ": Trace");
    }

    /**
     * Console-only demo: Logger1 fixed at INFO and com fixed at DEBUG keep their levels while the
     * root changes, and com.test inherits from com until it is given TRACE.
     */
    public static void main(String[] args) throws Exception {
        Layout42.configureConsoleOnly(Level.INFO);

        Logger log = Logger.getRootLogger();
        Logger logger1 = Logger.getLogger("Logger1");
        logger1.setLevel(Level.INFO);
        Logger logger2 = Logger.getLogger("com");
        logger2.setLevel(Level.DEBUG);

        LogCommand cmd = new LogCommand();

        // default is info
        log.info("******************************");
        log.info("****** Starting Point ********");
        log.info("******************************");
        // With no further arguments the varargs array is empty, so only the report path runs; the
        // null result is never read by this command.
        cmd.execute(null);
        testLog();

        log.info("******************************");
        log.info("****** INFO for root *********");
        log.info("******************************");
        cmd.execute(null, Level.INFO.toString());
        testLog();

        log.info("******************************");
        log.info("****** DEBUG for root ********");
        log.info("******************************");
        cmd.execute(null, Level.DEBUG.toString());
        testLog();

        log.info("******************************");
        log.info("****** TRACE for root ********");
        log.info("******************************");
        cmd.execute(null, Level.TRACE.toString());
        testLog();

        log.info("******************************");
        log.info("****** TRACE for com.test ****");
        log.info("******************************");
        cmd.execute(null, Level.INFO.toString());
        cmd.execute(null, "com.test", Level.TRACE.toString());
        testLog();

        log.info("******************************");
        log.info("****** OFF for root **********");
        log.info("******************************");
        cmd.execute(null, Level.OFF.toString());
        testLog();
    }

}
