/*
 * Config upgrade step that sets the peer outbound message buffer size and adds patterns to the
 * backup system-exclude list, then saves the config. The added patterns are OS-specific lists plus
 * the app's cache and log directories. isAlreadyApplied decides whether run is needed: it checks
 * the buffer size first and then one marker pattern per OS. Only Mac and Windows have OS lists, so
 * any other system counts as applied once the buffer size matches.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

public class UpgradeM17 implements IUpgrade {

    private static final int OUTBOUND_BUFFER_SIZE = 1310720;

    /**
     * Marker that isAlreadyApplied looks for; it is also the first entry of NEW_SYS_EX_MAC, so
     * finding it stands for the whole Mac list having been added.
     */
    private static final String NEW_SYS_EX_MAC_TEST = ".*/Library/Caches/";
    private static final String[] NEW_SYS_EX_MAC = { ".*/Library/Caches/", ".*\\.Spotlight-.*/", "/Network/", "/tmp/", "/cores/", "/afs/", "/automount/", "/private/tmp/",
            "/private/var/run/", "/private/var/spool/postfix/", "/private/var/vm/", "/Previous Systems.localized.*", "/lost\\+found/" };

    /**
     * Windows marker, and also the first entry of NEW_SYS_EX_WIN, so finding it stands for the
     * Windows list having been added.
     */
    private static final String NEW_SYS_EX_WIN_TEST = ".*/Temporary Internet Files/";
    private static final String[] NEW_SYS_EX_WIN = { ".*/Temporary Internet Files/", ".*\\$RECYCLE\\.BIN/" };

    public boolean isAlreadyApplied(CPService app) {
        // Get the service config - check for outbound size then the new system excludes
        ServiceConfig config = app.getConfig();
        if (config.servicePeer.outboundMessageBufferSize.getValue() != OUTBOUND_BUFFER_SIZE) {
            return false;
        }
        IPatternList systemExcludes = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        if (SystemProperties.isOs(Os.Macintosh)) {
            return systemExcludes.contains(NEW_SYS_EX_MAC_TEST);
        } else if (SystemProperties.isOs(Os.Windows)) {
            return systemExcludes.contains(NEW_SYS_EX_WIN_TEST);
        }
        // Neither Mac nor Windows: once the buffer size matches, there are no OS patterns left to
        // check.
        return true;
    }

    public void run(CPService app) {
        ServiceConfig config = app.getConfig();

        // set the OUTBOUND BUFFER SIZE
        config.servicePeer.outboundMessageBufferSize.setValue(OUTBOUND_BUFFER_SIZE);

        // set the new system excludes
        IPatternList systemExcludes = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        if (SystemProperties.isOs(Os.Macintosh)) {
            for (String sysEx : NEW_SYS_EX_MAC) {
                systemExcludes.addPattern(sysEx);
            }
        } else if (SystemProperties.isOs(Os.Windows)) {
            for (String sysEx : NEW_SYS_EX_WIN) {
                systemExcludes.addPattern(sysEx);
            }
        }
        // exclude the app's cache and log directories
        systemExcludes.addPattern(".*/" + CPService.getAppBaseName() + ".*/cache/.*");
        systemExcludes.addPattern(".*/" + CPService.getAppBaseName() + ".*/log/.*");

        // These two Mac patterns are added on top of NEW_SYS_EX_MAC, after the cache and log
        // excludes that every OS gets.
        if (SystemProperties.isOs(Os.Macintosh)) {
            systemExcludes.addPattern(".*\\.Spotlight-V100/");
            systemExcludes.addPattern(".*\\.fseventsd.*");
        }

        // All changes are made to the in-memory config first and are written in this single save.
        config.save();
    }

}
