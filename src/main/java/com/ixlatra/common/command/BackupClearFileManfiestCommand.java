/*
 * Clears the file manifest of the backup entity named by the standard arguments, opening the
 * manifest first and closing it afterwards.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

public class BackupClearFileManfiestCommand extends ACommonCommand {
	private static final Logger log = LoggerFactory.getLogger(BackupClearFileManfiestCommand.class.getName());

    public void execute(CommandResult result, String... args) throws Exception {
        BackupEntity be = getBackupEntity(args);
        if (be != null) {
            Manifest manifest = be.getManifestMgr().openManifest();
            if (manifest == null) {
                log.info("Failed to open Manifest during FMF clear...skipping");
            } else {
                // An IOException is logged and not rethrown, so the command ends normally. Other
                // exceptions still propagate once finally has run.
                try {
                    manifest.getFileManifest().clear();
                } catch (IOException e) {
                    log.warn("Exception clearing file manifest " + e + ", " + be, e);
                } finally {
                    // Runs on every path after a non-null open, so the manifest is released even
                    // when clearing fails.
                    be.getManifestMgr().closeManifest(manifest);
                }
            }
        }
    }
}
