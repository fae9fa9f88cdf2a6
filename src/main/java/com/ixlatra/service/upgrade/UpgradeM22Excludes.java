/*
 * Upgrade step that adds OS-specific system-exclude patterns: an Entourage temp folder and
 * /private/Network on Mac, and AppData/Local/Temp on Windows. isAlreadyApplied reports not applied
 * while any pattern for the current OS is missing. Other systems report applied, and their run
 * only saves the config. The OS is read once in each method and compared with equals, so an OS
 * that matches neither constant takes the other-systems path.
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
 * Adds two system excludes for Mac and one for Windows.
 */
public class UpgradeM22Excludes implements IUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeM22Excludes.class.getName());
    private static final String NAME = UpgradeM22Excludes.class.getSimpleName();

    private static final String MAC_ADDED_SYS_EX = ".*/Microsoft User Data/Entourage Temp/.*";
    private static final String MAC_ADDED_SYS_EX2 = "/private/Network/.*";
    private static final String WIN_ADDED_SYS_EX = ".*/AppData/Local/Temp.*";

    public boolean isAlreadyApplied(CPService app) {
        // Get the service config
        ServiceConfig config = app.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        boolean applied = true;
        Os os = SystemProperties.getOs();
        if (Os.Macintosh.equals(os)) {
            // Both Mac patterns are required; if only one is present, run adds both again.
            if (!list.contains(MAC_ADDED_SYS_EX) || !list.contains(MAC_ADDED_SYS_EX2)) {
                applied = false;
            }
        } else if (Os.Windows.equals(os)) {
            if (!list.contains(WIN_ADDED_SYS_EX)) {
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
        Os os = SystemProperties.getOs();
        if (Os.Macintosh.equals(os)) {
            sysEx.addPattern(MAC_ADDED_SYS_EX);
            sysEx.addPattern(MAC_ADDED_SYS_EX2);
        } else if (Os.Windows.equals(os)) {
            sysEx.addPattern(WIN_ADDED_SYS_EX);
        }
        // The config is saved on every OS, including systems where no pattern was added.
        config.save();
        log.info("DONE Applying " + NAME);
    }

}
