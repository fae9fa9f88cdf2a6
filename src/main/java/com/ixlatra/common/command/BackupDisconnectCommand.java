/*
 * Disconnects the backup pair given by target flag, source guid and target guid, and logs whether
 * the disconnect happened.
 */
package com.ixlatra.common.command;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupDisconnectCommand extends ACommonCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupDisconnectCommand.class.getName());

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		// Parses args itself with no length check, so fewer than three arguments throw
		// ArrayIndexOutOfBoundsException.
		boolean target = Boolean.parseBoolean(args[0]);
		long sourceGuid = Long.parseLong(args[1]);
		long targetGuid = Long.parseLong(args[2]);
        boolean disconnected = app.getBackup().disconnect(target, sourceGuid, targetGuid);
        log.info("backup.disconnect: disconnected=" + disconnected + ", target=" + target + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
	}
}
