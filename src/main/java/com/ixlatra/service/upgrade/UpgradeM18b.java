/*
 * Windows upgrade step that replaces the blanket .sys exclude with one that covers only
 * pagefile.sys, so other .sys files get backed up, and saves the config.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * Replaces the exclude of all .sys files with an exclude of pagefile.sys only.
 */
public class UpgradeM18b implements IUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeM18b.class.getName());
    private static final String REMOVED_SYS_EX = ".*\\.sys";
    private static final String ADDED_SYS_EX = ".*/pagefile.sys";

    public boolean isAlreadyApplied(CPService app) {
        // Get the service config
        ServiceConfig config = app.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        // Off Windows this reports applied. On Windows the step is needed only while the blanket
        // pattern is still present; the narrower added pattern is not checked.
        final boolean applied = !SystemProperties.isOs(Os.Windows) || !list.contains(REMOVED_SYS_EX);
        log.info("UpgradeM18b.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    public void run(CPService app) {
        log.info("Applying UpgradeM18b");
        ServiceConfig config = app.getConfig();

        IPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        // The blanket pattern is removed before the narrow one is added, so afterwards only
        // pagefile.sys is excluded among .sys files.
        sysEx.removePattern(REMOVED_SYS_EX);
        sysEx.addPattern(ADDED_SYS_EX);

        config.save();
        log.info("DONE Applying UpgradeM18b");
    }

}
