/*
 * Resets the backup's work queues, without using the arguments or the result.
 */
package com.ixlatra.common.command;

public class BackupResetWorkQueuesCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		app.getBackup().resetWorkQueues();
	}

}
