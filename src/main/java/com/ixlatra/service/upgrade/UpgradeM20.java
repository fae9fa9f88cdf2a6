/*
 * Windows upgrade step for system excludes. It adds the Local Settings/Temp folder and a
 * ntuser.dat pattern that ignores case, and removes the older ntuser.dat pattern that the new one
 * replaces. On other systems the step reports applied, and run only saves the unchanged config.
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
 * Adds the Windows temp directory and case-insensitive ntuser.dat system excludes.
 */
public class UpgradeM20 implements IUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeM20.class.getName());
    private static final String NAME = UpgradeM20.class.getSimpleName();

    private static final String WIN_ADDED_SYS_EX = ".*/Local Settings/Temp.*";
    private static final String WIN_ADDED_SYS_EX2 = "(?i).*/ntuser.dat.*";
    /**
     * Replaced by WIN_ADDED_SYS_EX2, which requires a slash before the name and ignores case.
     */
    private static final String WIN_REMOVED_SYS_EX = ".*ntuser.dat.*";

    public boolean isAlreadyApplied(CPService app) {
        // Get the service config
        ServiceConfig config = app.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        boolean applied = true;
        boolean win = SystemProperties.isOs(Os.Windows);
        if (win) {
            // Only the two added patterns are checked; whether the old pattern is still present
            // does not change the result.
            if (!list.contains(WIN_ADDED_SYS_EX) || !list.contains(WIN_ADDED_SYS_EX2)) {
                applied = false;
            }
        }
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();

        IPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        boolean win = SystemProperties.isOs(Os.Windows);
        if (win) {
            sysEx.addPattern(WIN_ADDED_SYS_EX);
            sysEx.addPattern(WIN_ADDED_SYS_EX2);
            // The old pattern is removed only after its replacement has been added.
            sysEx.removePattern(WIN_REMOVED_SYS_EX);
        }

        config.save();
        log.info("DONE Applying " + NAME);
    }

}
