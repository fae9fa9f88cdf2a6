/*
 * Hands the backup server either an out-of-space stats object or null, for a source and target
 * guid pair.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupOutOfSpaceCommand extends ACommonCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupOutOfSpaceCommand.class.getName());

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		// Fewer than two args does nothing. Exactly two args passes null to setOutOfSpace.
		if (args.length >= 2) {
			long sourceGuid = Long.parseLong(args[0]);
			long targetGuid = Long.parseLong(args[1]);
			
            BackupServer backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
            	OutOfSpaceStats oos = null;
        		// A third arg must name an OutOfSpaceReason constant, or valueOf throws
        		// IllegalArgumentException before setOutOfSpace is reached. Args past the third
        		// are ignored.
        		if (args.length >= 3) {
        			String reason = args[2];
        			oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.valueOf(reason));
                    // just a non-zero value
                    oos.setAllotted(10);
        		}
        		backupSource.setOutOfSpace(oos);
            } else {
            	log.info("BackupSource NOT FOUND running backup.outOfSpace service command! sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
		}
	}
	
}
