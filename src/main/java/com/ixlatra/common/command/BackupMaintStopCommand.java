/*
 * Stops the backup maintenance manager, without using the arguments or the result.
 */
package com.ixlatra.common.command;

public class BackupMaintStopCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		app.getBackup().getMaintenanceManager().stop();
	}
}
