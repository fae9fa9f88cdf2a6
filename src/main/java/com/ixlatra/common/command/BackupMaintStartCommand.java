/*
 * Starts the backup maintenance manager, without using the arguments or the result.
 */
package com.ixlatra.common.command;

public class BackupMaintStartCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		app.getBackup().getMaintenanceManager().start();
	}
}
