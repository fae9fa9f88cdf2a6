/*
 * Resumes the backup system through the backup controller, and ignores any arguments.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class ResumeSystemCommand extends AServiceCommand {
    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        app.getBackupController().resumeSystem();
    }
}
