/*
 * Linux-only upgrade step that removes both /mnt exclude forms from the system-exclude list so
 * that content under /mnt gets backed up, then saves the config.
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
 * Removes the /mnt system excludes so the mnt directory gets backed up.
 */
public class UpgradeM18a implements IUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeM18a.class.getName());
    private static final String REMOVED_SYS_EX = "/mnt/.*";
    private static final String REMOVED_SYS_EX2 = "/mnt/";

    public boolean isAlreadyApplied(CPService app) {
        // Get the service config
        ServiceConfig config = app.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        // On Linux the step is needed while either form is still in the list; on any other OS it
        // reports applied whatever the list holds.
        final boolean applied = !SystemProperties.isOs(Os.Linux) || !(list.contains(REMOVED_SYS_EX) || list.contains(REMOVED_SYS_EX2));
        log.info("UpgradeM18a.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    public void run(CPService app) {
        log.info("Applying UpgradeM18a");
        ServiceConfig config = app.getConfig();
        
        IPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        // Both forms are removed, which covers the exact /mnt/ pattern and the /mnt/.* form that
        // UpgradeM18's fixSystemExclude makes from it.
        sysEx.removePattern(REMOVED_SYS_EX);
        sysEx.removePattern(REMOVED_SYS_EX2);
                
        config.save();
        log.info("DONE Applying UpgradeM18a");
    }

}
