/*
 * Mac upgrade step that adds a pattern for Microsoft Office identity database files to the manual
 * file watch list, rather than to the system excludes, and then saves the config. Other systems
 * report applied without reading the config.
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
 * Adds a Mac manual file watch pattern for Microsoft Office identity databases.
 */
public class UpgradeM22ManualFileWatch implements IUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeM22ManualFileWatch.class.getName());
    private static final String NAME = UpgradeM22ManualFileWatch.class.getSimpleName();

    /**
     * Although it is named like the exclude constants, this pattern goes into
     * manualFileWatchPatterns; it matches paths such as .../Microsoft User Data/Office
     * Identities/Main/Database.
     */
    private static final String MAC_ADDED_SYS_EX = ".*/Microsoft User Data/Office.*Identities/.*/Database.*";

    public boolean isAlreadyApplied(CPService app) {
        boolean applied = true;
        Os os = SystemProperties.getOs();
        if (Os.Macintosh.equals(os)) {
            // Get the service config
            ServiceConfig config = app.getConfig();
            IPatternList list = config.serviceBackup.backup.backupPaths.manualFileWatchPatterns.getValue();
            // The step counts as applied only when this exact pattern string is in the watch list.
            if (!list.contains(MAC_ADDED_SYS_EX)) {
                applied = false;
            }
        }
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();

        IPatternList list = config.serviceBackup.backup.backupPaths.manualFileWatchPatterns.getValue();
        Os os = SystemProperties.getOs();
        if (Os.Macintosh.equals(os)) {
            list.addPattern(MAC_ADDED_SYS_EX);
        }
        // The config is saved on every OS, including when nothing was added.
        config.save();
        log.info("DONE Applying " + NAME);
    }

}
