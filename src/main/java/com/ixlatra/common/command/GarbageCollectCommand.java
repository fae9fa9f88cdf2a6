/*
 * Runs a garbage collection through SystemProperties.gc at INFO level, ignoring all arguments and
 * leaving the result untouched.
 */
package com.ixlatra.common.command;

import com.renrilin.utils.SystemProperties;

import org.apache.log4j.Level;

public class GarbageCollectCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        SystemProperties.gc("AppCommand", Level.INFO);
    }

}
