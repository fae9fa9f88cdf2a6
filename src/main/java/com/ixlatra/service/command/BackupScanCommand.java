/*
 * Triggers a rescan of backup sets, taking an optional set id and an optional delete-check flag
 * from the arguments in any order.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class BackupScanCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        boolean checkForDeletes = false;
        Long backupSetId = null;

        // The first argument that parses as a long becomes the set id. Later text sets
        // checkForDeletes once one reads as "true", ignoring case; for example, "false 5 true"
        // gives id 5 with delete checking.
        for (String arg: args) {
            if (backupSetId == null) {
                try {
                    backupSetId = Long.valueOf(arg);
                    continue;
                } catch (NumberFormatException e) {
                }
            }

            if (! checkForDeletes) {
                checkForDeletes = Boolean.parseBoolean(arg);
            }
        }

        // With no numeric argument, the array holds a single null element.
        app.getBackupController().getBackupSetsManager().rescan(checkForDeletes, true, new Long[]{backupSetId});
    }

}
