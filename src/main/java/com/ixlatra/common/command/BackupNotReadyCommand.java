/*
 * Reports a not-ready code to the backup server for a source and target guid pair.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupNotReadyCommand extends ACommonCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupNotReadyCommand.class.getName());

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		// Runs only with exactly three args: source guid, target guid, then the code name, with no
		// target flag first. Any other count does nothing and logs nothing. An unknown code name
		// makes valueOf throw IllegalArgumentException.
		if (args.length == 3) {
			boolean ready = false;
			long sourceGuid = Long.parseLong(args[0]);
			long targetGuid = Long.parseLong(args[1]);
			BackupNotReadyCode code = BackupNotReadyCode.valueOf(args[2]);
			
            BackupServer backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
            	backupSource.backupNotReady(code);
            } else {
            	log.info("BackupSource NOT FOUND running backup.ready/notRead service command! sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
		}
        
	
	}
	
}
