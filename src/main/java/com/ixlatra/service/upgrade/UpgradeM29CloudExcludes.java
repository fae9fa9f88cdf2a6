/*
 * Adds browser cookie, cookie-database and mobile-sync path patterns to the host system backup
 * exclude list, once per installation. isAlreadyApplied skips Enterprise organisation types and
 * any list that already holds the ALL_COOKIES pattern, so that pattern doubles as the applied
 * marker. run adds the two cross-platform patterns, then only the patterns for the operating
 * system reported by SystemProperties, and saves the config.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;

import java.util.List;

public class UpgradeM29CloudExcludes implements IUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeM29CloudExcludes.class
                                                                                              .getName());

    private static final String NAME = UpgradeM29CloudExcludes.class.getSimpleName();

    /**
     * new backupSetExcludes:
     */
    private static final String ALL_COOKIES = ".*/(cookies|permissions).sqllite(-.{3})?";
    /**
     * Matches paths ending in cookies.sqlite or permissions.sqlite with an optional hyphen and
     * three-character suffix, so /p/cookies.sqlite-wal matches as well as /p/cookies.sqlite.
     */
    private static final String ALL_COOKIES_SQLITE = ".*/(cookies|permissions).sqlite(-.{3})?";

    /**
     * Unix backupSetExcludes:
     */
    private static final String UNIX_COOKIES = ".*/.config/google-chrome/Default/Cookies(-journal)?";

    /**
     * Windows backupSetExcludes:
     */
    private static final String[] WINDOWS_COOKIES = {
            "(?i).*/Google/Chrome/User Data/Default/Cookies(-journal)?",
            "(?i).*/Safari/Library/Caches/.*" };
    /**
     * The (?i) prefix makes matching case-insensitive, as with the Windows cookie patterns, and
     * the alternation accepts both the Application Data and AppData folder names.
     */
    private static final String WINDOWS_MOBILE_SYNC = "(?i).*/(Application Data|AppData)/Apple Computer/Mobile Sync/.*";

    /**
     * Mac backupSetExcludes: 
     **/
    private static final String[] MAC_COOKIES = { ".*/Application Support/Google/Chrome/Default/Cookies(-journal)?",
            ".*/Library/Cookies/(Cookies.binarycookies|com.apple.appstore.plist)"
    };
    private static final String MAC_MOBILE_SYNC = ".*/Application Support/MobileSync/.*";

    public UpgradeM29CloudExcludes() {
    }

    @Override
    public boolean isAlreadyApplied(CPService app) {

        //never run on E42 backups. 
        if (app.getConfig().orgType.isEnterprise()) {
            log.info(NAME
                    + " will not be applied.  This upgrade does not apply to an Enterprise/Black/PROe installation.");
            // Returning true makes the manager skip run, so Enterprise installations never get
            // these excludes.
            return true;
        }

        //check if the last of the user excludes has been added which indicates that the others have been added too. 
        OsPatternList patternList = app.getConfig().serviceBackup.backup.hostSystemExcludes.getValue();
        List<String> patterns = patternList.getPatternStrings();
        for (String pattern : patterns) {
            // Exact string equality with ALL_COOKIES, which run adds on every platform, is the
            // sign that run has executed before.
            if (pattern.equals(ALL_COOKIES)) {
                log.info(NAME + " will not be applied.  It has already been applied.");
                return true;
            }
        }

        log.info(NAME + " will be applied");
        return false;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);

        OsPatternList patternList = app.getConfig().serviceBackup.backup.hostSystemExcludes.getValue();

        addVirtualImageAndBackupPatternsToAll(patternList);
        addPatternsIfUnix(patternList);
        addPatternsIfWindows(patternList);
        addPatternsIfMac(patternList);

        // Saving after all additions persists the patterns, so the next isAlreadyApplied finds
        // ALL_COOKIES and reports applied.
        app.getConfig().save();

        log.info("DONE Applying " + NAME);
    }

    private void addPatternsIfMac(OsPatternList patternList) {
        boolean isMacUpgrade = Os.Macintosh.equals(SystemProperties.getOs());
        if (isMacUpgrade) {
            for (String pattern : MAC_COOKIES) {
                patternList.addPattern(pattern, Os.Macintosh);
            }
            patternList.addPattern(MAC_MOBILE_SYNC, Os.Macintosh);
        }
    }

    private void addPatternsIfWindows(OsPatternList patternList) {
        boolean isWindowsUpgrade = Os.Windows.equals(SystemProperties.getOs());
        if (isWindowsUpgrade) {
            for (String pattern : WINDOWS_COOKIES) {
                patternList.addPattern(pattern, Os.Windows);
            }
            patternList.addPattern(WINDOWS_MOBILE_SYNC, Os.Windows);
        }
    }

    private void addPatternsIfUnix(OsPatternList patternList) {
        // Linux and Solaris share one branch, and the Unix pattern is registered under both
        // operating systems whichever of the two is running.
        boolean isUnixUpgrade = Os.Linux.equals(SystemProperties.getOs())
                || Os.Solaris.equals(SystemProperties.getOs());
        if (isUnixUpgrade) {
            patternList.addPattern(UNIX_COOKIES, Os.Linux);
            patternList.addPattern(UNIX_COOKIES, Os.Solaris);
        }
    }

    /**
     * The single-argument addPattern is used here, while the per-OS methods pass an Os value.
     */
    private void addVirtualImageAndBackupPatternsToAll(OsPatternList patternList) {
        //add to "all"
        patternList.addPattern(ALL_COOKIES);
        patternList.addPattern(ALL_COOKIES_SQLITE);
    }
}
