/*
 * Base class for upgrade steps that each act on the one ServiceConfig held in sc. Subclasses put
 * their work in run(). They can use the helpers here to build success or failure log lines, to
 * copy a config item's value and lock flag, and to add or remove a regex in both the
 * system-exclude list and the hidden-file pattern list.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;

import java.util.EnumSet;

abstract public class AConfigUpgrade {
    protected final ServiceConfig sc;

    public AConfigUpgrade(ServiceConfig sc) {
        this.sc = sc;
    }

    abstract public void run();

    /**
     * Builds a log line with two leading spaces, for example "  Applied MyUpgrade.step1 to "
     * followed by the config's log id.
     */
    public String applied(String upgradeName) {
        return "  Applied " + getClass().getSimpleName() + "." + upgradeName + " to " + sc.getLogId();
    }

    public String failed(String upgradeName, String reason) {
        return "  Failed to apply " + getClass().getSimpleName() + "." + upgradeName + " to " + sc.getLogId() + ". " + reason;
    }

    /**
     * Copies only the value and the locked flag; every other attribute of newItem stays as it was.
     */
    public static void migrate(ConfigItem newItem, ConfigItem oldItem) {
        newItem.setValue(oldItem.getValue());
        newItem.setLocked(oldItem.isLocked());
    }

    /**
     * A null set, or a set holding every Os constant, adds one OS-independent pattern. Any other
     * set adds one pattern per listed OS. The hidden list gets the same entries only when hidden
     * is true. The method returns true in every case.
     */
    protected boolean addSystemExclude(String regex, boolean hidden, EnumSet<Os> os) {
        OsPatternList sysEx = sc.serviceBackup.backup.systemExcludes.getValue();
        OsPatternList hiddenList = sc.serviceBackup.hiddenFiles.getValue();

        // EnumSet equality compares contents, so a set listing every OS is handled the same as
        // null.
        if ((os != null) && !os.equals(EnumSet.allOf(Os.class))) {
            for (Os o : os) {
                sysEx.addPattern(regex, o);
                if (hidden) {
                    hiddenList.addPattern(regex, o);
                }
            }
        } else {
            sysEx.addPattern(regex);
            if (hidden) {
                hiddenList.addPattern(regex);
            }
        }
        return true;
    }

    /**
     * Removes the OS-independent entry and the entries for the four named OS values from both
     * lists, then returns true in every case.
     */
    protected boolean removeSystemExclude(String regex) {
        OsPatternList sysEx = sc.serviceBackup.backup.systemExcludes.getValue();
        OsPatternList hiddenList = sc.serviceBackup.hiddenFiles.getValue();

        sysEx.removePattern(regex);
        sysEx.removePattern(regex, Os.Linux);
        sysEx.removePattern(regex, Os.Macintosh);
        sysEx.removePattern(regex, Os.Solaris);
        sysEx.removePattern(regex, Os.Windows);

        hiddenList.removePattern(regex);
        hiddenList.removePattern(regex, Os.Linux);
        hiddenList.removePattern(regex, Os.Macintosh);
        hiddenList.removePattern(regex, Os.Solaris);
        hiddenList.removePattern(regex, Os.Windows);

        return true;
    }
}
