/*
 * Points every backup set at a local test data folder when running in a dev environment. It
 * searches a fixed list of folder names for the first one that exists. It then sets that folder as
 * the only selected path in each backup set of a cloned service config and sends the clone to the
 * service. If no folder is found, it reports a system error instead.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.ConfigModel;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.List;

public class SelectTestDataCommand implements IDesktopCommand {

    private static final Logger log = LoggerFactory.getLogger(SelectTestDataCommand.class.getName());

    @Override
    public void init(IBackupApp app) {
    }

    public SelectTestDataCommand() {
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Outside a dev environment, the command returns without touching the result, so it looks
        // like a success.
        if (!SystemProperties.isDevEnv()) {
            // dev only
            return;
        }
        log.info("Changing selection to /testdata");
        ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        String userhome = null;
        // On Windows the root prefix is "C:/", elsewhere "/".
        final String root = (SystemProperties.isOs(Os.Windows)) ? "C:/" : "/";
        final String[] dirs = new String[] { //
        "testdata/selected", "cp/testdata/selected", "work/testdata/selected", //
        "testdata", "cp/testdata", "work/testdata" };
        // Each name is tried under the user's home directory, then under the root, before moving
        // to the next name. For example, a missing ~/testdata/selected and an existing
        // /testdata/selected means the root folder wins over ~/cp/testdata/selected.
        for (String name : dirs) {
            File dir = new File(System.getProperty("user.home"), name);
            if (dir.exists() && dir.isDirectory()) {
                userhome = dir.getAbsolutePath();
                break;
            }
            dir = new File(root + name);
            if (dir.exists() && dir.isDirectory()) {
                userhome = dir.getAbsolutePath();
                break;
            }
        }

        if (LangUtils.hasValue(userhome)) {
            PathSet pathSet = new PathSet();
            pathSet.addPath(new Path(userhome, true));

            // assign the test data selection to all backup-sets!
            List<BackupSetConfig> sets = sc.serviceBackup.backup.backupSets.values();
            // Every backup set receives the same PathSet, which holds one path.
            for (BackupSetConfig set : sets) {
                set.backupPaths.pathSet.setValue(pathSet);
            }

            // The edited clone is sent to the service rather than changed in place in ConfigModel.
            Services.getInstance().updateConfig(sc, null);
        } else {
            result.setSystemError("Unable to find testdata.");
        }
    }
}
