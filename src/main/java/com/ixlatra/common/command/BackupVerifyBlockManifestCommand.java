/*
 * Verifies the resolved entity's block manifest, running the deep check only when an optional
 * fourth argument parses as true.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntity;

public class BackupVerifyBlockManifestCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        BackupEntity be = getBackupEntity(args);
        if (be != null) {
            boolean deep = false;
            // A missing args[3], or any text other than "true", keeps the check shallow.
            if (args.length > 3) {
                deep = Boolean.parseBoolean(args[3]);
            }
            be.verifyBlockManifest(deep);
        }
    }

}
