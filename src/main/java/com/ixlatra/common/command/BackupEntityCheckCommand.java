/*
 * Triggers the backup's entity check, without using the arguments or the result.
 */
package com.ixlatra.common.command;

public class BackupEntityCheckCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		app.getBackup().performBackupEntityCheck();
	}
}
