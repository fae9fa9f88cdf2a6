/*
 * Reports a ready code to the backup server for a source and target guid pair, mirroring the
 * not-ready command.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupReadyCommand extends ACommonCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupReadyCommand.class.getName());

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		// Runs only with exactly three args: source guid, target guid and a BackupNotReadyCode
		// name. Other counts are ignored, and an unknown name throws IllegalArgumentException.
		if (args.length == 3) {
			boolean ready = true;
			long sourceGuid = Long.parseLong(args[0]);
			long targetGuid = Long.parseLong(args[1]);
			BackupNotReadyCode code = BackupNotReadyCode.valueOf(args[2]);
			
            BackupServer backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
            	backupSource.backupReady(code);
            } else {
            	log.info("BackupSource NOT FOUND running backup.ready/notRead service command! sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
            
		}
	}
	
}
