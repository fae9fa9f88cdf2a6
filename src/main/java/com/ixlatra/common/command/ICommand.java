package com.ixlatra.common.command;

import com.ixlatra.common.IBackupApp;

/**
 * A command that CliExecutor creates fresh for each run: init, then execute.
 */
public interface ICommand {

    public void init(IBackupApp app);

    public void execute(CommandResult result, String... args) throws Exception;
}
