/*
 * Tells the backup sets manager to flush its scheduled files, passing 0L; the arguments are
 * ignored.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class BackupFlushPendingCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        app.getBackupController().getBackupSetsManager().flushScheduledFiles(0L);
    }
}
