/*
 * Raises the BackupSelector logger to TRACE, then wakes the selector with the ServiceCommand code;
 * the level is not restored afterward.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.selector.BackupSelector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BackupSelectCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        Logger.getLogger(BackupSelector.class.getName()).setLevel(Level.TRACE);
        app.getBackupController().wakeupSelector(WakeupCode.ServiceCommand);
    }

}
