/*
 * Asks the backup server for a source and target guid pair to prune its file histories.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupServer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupPruneFileHistoriesCommand extends ACommonCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupPruneFileHistoriesCommand.class.getName());

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
        // Requires exactly two args, source guid then target guid. Any other count is ignored
        // without logging, while an unknown pair is logged.
        if (args.length == 2) {
            long sourceGuid = Long.parseLong(args[0]);
            long targetGuid = Long.parseLong(args[1]);

            BackupServer bs = getBackupSource(sourceGuid, targetGuid);
            if (bs != null) {
            	bs.pruneFileHistories();
            } else {
                log.info("BackupSource NOT FOUND running pruneFileHistories service command! sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
        }
    }

}
