/*
 * Runs a block manifest diagnosis on the resolved entity, taking two optional flags after the
 * standard three arguments.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntity;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupDiagnoseBlockManifestCommand extends ACommonCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupDiagnoseBlockManifestCommand.class.getName());

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		BackupEntity be = getBackupEntity(args);
        if (be != null) {
            boolean verifyChecksums = false;
            boolean dumpToCSV = false;
            // args[4] is read only when args[3] exists, and missing flags default to false. For
            // example, {"true","1","2","true"} gives verifyChecksums true and dumpToCSV false.
            if (args.length > 3) {
                verifyChecksums = Boolean.parseBoolean(args[3]);
            	if (args.length > 4) {
            		dumpToCSV = Boolean.parseBoolean(args[4]);
            	}
            }
            log.info("Diagnose BMF command: verifyChecksums=" + verifyChecksums + ", dumpToCSV=" + dumpToCSV + ", " + be);
            be.diagnoseBlockManifest(verifyChecksums, dumpToCSV);
        }
    }
}
