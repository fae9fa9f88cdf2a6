/*
 * Config upgrade step that adds two system-exclude patterns: restore temp files, and the app's own
 * cache, log, conf, manifest and upgrade folders matched without regard to case. It also turns on
 * listening for backups when the client is a channel partner. A set of per-OS excludes is
 * rewritten from exact folder patterns to prefix patterns through fixSystemExclude.
 * isAlreadyApplied checks only the two new patterns, not the rewrites, and everything is saved
 * with a single config.save at the end.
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
 * On upgrade - set backup files/folders exclusions if an older version has been found
 */
public class UpgradeM18 implements IUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeM18.class.getName());
    private static final String NEW_SYS_EX = ".*\\.cprestoretmp.*";
    private static final String NEW_SYS_EX2 = "(?i).*/" + CPService.getAppBaseName() + ".*/(?:cache|log|conf|manifest|upgrade)/.*";

    public boolean isAlreadyApplied(CPService app) {
        // Get the service config
        ServiceConfig config = app.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        // Both patterns must be present; if only one is, the step reports not applied and run adds
        // both again.
        final boolean applied = list.contains(NEW_SYS_EX) && list.contains(NEW_SYS_EX2);
        log.info("UpgradeM18.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    public void run(CPService app) {
        log.info("Applying UpgradeM18");
        ServiceConfig config = app.getConfig();
        
        // channel partners listen for backup
        Boolean channelPartner = config.channelPartner.getValue();
        // A null channelPartner value counts as false, and listenForBackup is left unchanged.
        if (channelPartner != null && channelPartner) {
            config.servicePeer.listenForBackup.setValue(Boolean.TRUE);
        }
        
        // add new system excludes
        IPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        sysEx.addPattern(NEW_SYS_EX);
        sysEx.addPattern(NEW_SYS_EX2);

        if (SystemProperties.isOs(Os.Windows)) {
            fixSystemExclude(sysEx, ".*\\$RECYCLE\\.BIN/");
            fixSystemExclude(sysEx, ".*/System Volume Information/");
            fixSystemExclude(sysEx, ".*/RECYCLER/");
            fixSystemExclude(sysEx, ".*/Temporary Internet Files/");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            fixSystemExclude(sysEx, "/dev/");
            fixSystemExclude(sysEx, "/\\.vol/");
            fixSystemExclude(sysEx, ".*/Trash/");
            fixSystemExclude(sysEx, ".*/Network Trash Folder/");

            fixSystemExclude(sysEx, ".*/Library/Caches/");
            fixSystemExclude(sysEx, ".*\\.Spotlight-.*/");
            fixSystemExclude(sysEx, "/Network/");
            fixSystemExclude(sysEx, "/tmp/");
            fixSystemExclude(sysEx, "/cores/");
            fixSystemExclude(sysEx, "/afs/");
            fixSystemExclude(sysEx, "/automount/");
            fixSystemExclude(sysEx, "/private/tmp/");
            fixSystemExclude(sysEx, "/private/var/run/");
            fixSystemExclude(sysEx, "/private/var/spool/postfix/");
            fixSystemExclude(sysEx, "/private/var/vm/");
            fixSystemExclude(sysEx, "/lost+found/");
            // fixSystemExclude appends .* to the text exactly as given, and there + acts as a
            // regex quantifier, so the escaped form /lost\+found/.* is added as well to match the
            // literal folder name.
            sysEx.addPattern("/lost\\+found/.*");
        } else {
            fixSystemExclude(sysEx, "/dev/");
            fixSystemExclude(sysEx, "/mnt/");
            fixSystemExclude(sysEx, "/proc/");
            fixSystemExclude(sysEx, "/lost+found/");
            // Same escaped lost+found pattern as on Mac, added here for the non-Mac, non-Windows
            // case.
            sysEx.addPattern("/lost\\+found/.*");
            fixSystemExclude(sysEx, "/tmp/");
            fixSystemExclude(sysEx, "/proc/");
        }

        config.save();
        log.info("DONE Applying UpgradeM18");
    }

    /**
     * Turns an exact folder pattern into a prefix match so that everything under the folder is
     * excluded; for example /tmp/ becomes /tmp/.*. The old pattern is removed and then the new one
     * is added. Any exception from either step is logged as a warning, so one bad entry does not
     * stop the remaining rewrites in run.
     */
    private static void fixSystemExclude(IPatternList list, String oldPattern) {
        String newPattern = oldPattern + ".*";
        try {
            list.removePattern(oldPattern);
            list.addPattern(newPattern);
        } catch (Throwable e) {
            log.warn("Exception adding new pattern " + newPattern + ", e=" + e);
        }
    }

}
