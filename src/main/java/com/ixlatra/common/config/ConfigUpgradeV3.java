/*
 * Upgrades a ServiceConfig to a later layout in five steps, run in order over the inherited sc. It
 * lifts the exclude and file-watch pattern lists out of the default backup set into the backup
 * section, splitting the old hidden and visible system excludes. It then adds and removes
 * individual system-exclude patterns for each operating system. It also switches on checksum
 * checks for incoming data, converts the named TCP traffic classes into numeric LAN and WAN
 * values, and turns channel-partner consumers into enterprises. Steps log through applied(), and
 * the move logs failed() when there is no default set.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.OrgType;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;

import java.util.EnumSet;

@SuppressWarnings("boxing")
public class ConfigUpgradeV3 extends AConfigUpgrade {

    private static final String NAME = ConfigUpgradeV3.class.getName();
    private static final Logger log = LoggerFactory.getLogger(NAME);
    /**
     * Passed as the hidden flag to every addSystemExclude call in this class.
     */
    private static final boolean HIDDEN = true;

    public ConfigUpgradeV3(ServiceConfig sc) {
        super(sc);
    }

    @Override
    public void run() {
        log.info("Applying " + NAME + " to " + sc.getLogId());
        moveItemsOutOfBackupSets();
        systemExcludes();
        checksumIncomingBackupData();
        trafficClass();
        orgType();
        log.info("  DONE Applying " + NAME + " to " + sc.getLogId());
    }

    /**
     * Move system excludes, manualFileWatchPatterns out of BackupSetConfig to the backup section
     */
    private void moveItemsOutOfBackupSets() {
        final BackupConfig sb = sc.serviceBackup.backup;
        // Key 1 is the default set; when it is absent, nothing is moved or cleared and only a
        // warning is logged.
        final BackupSetConfig set = sb.backupSets.get(1L);
        if (set != null) {
            // BackupPathsConfig fields that were moved below BackupConfig
            migrate(sb.manualFileWatchPatterns, set.backupPaths.manualFileWatchPatterns);
            // These copies, and the two addPatterns calls after them, read the set's lists before
            // the clears at the end of this branch; moving the clears earlier would lose the
            // patterns.
            migrate(sb.systemExcludes, set.backupPaths.systemExcludes);

            // Migrate the old hidden system excludes into hidden files
            sc.serviceBackup.hiddenFiles.addPatterns(set.backupPaths.systemExcludes.getValue());

            // Migrate the old visible system excludes into normal system excludes
            sb.systemExcludes.addPatterns(set.backupPaths.visibleSystemExcludes.getValue());

            // Migrate complete, clear the old fields
            sb.backupPaths.manualFileWatchPatterns.clear();
            // The old top-level backupPaths lists are emptied, userExcludes included, and its
            // lastModified is stamped to now; the set's own userExcludes and pathSet stay in
            // place.
            sb.backupPaths.systemExcludes.clear();
            sb.backupPaths.visibleSystemExcludes.clear();
            sb.backupPaths.userExcludes.clear();
            sb.backupPaths.setLastModifiedToNow();

            // The set's copies are cleared only after everything above has read them.
            set.backupPaths.systemExcludes.clear();
            set.backupPaths.visibleSystemExcludes.clear();
            set.backupPaths.manualFileWatchPatterns.clear();

            log.info(applied("moveItemsOutOfBackupSets"));
        } else {
            log.warn(failed("moveItemsOutOfBackupSets", "No default backup set found."));
        }
    }

    /**
     * Add the current system excludes and remove outdated ones
     */
    private void systemExcludes() {
        // These four patterns are added with no OS set.
        addSystemExclude(".*/(?:42|\\d{8,}).*/(?:cp|~).*", HIDDEN, null);
        addSystemExclude(".*/Google/Chrome/Safe Browsing.*", HIDDEN, null);
        addSystemExclude("(?i).*/Google/Chrome/.*cache.*", HIDDEN, null);
        addSystemExclude("(?i).*/Mozilla/Firefox/.*cache.*", HIDDEN, null);

        // Remove outdated excludes
        removeSystemExclude("/lost+found/");
        // Removes the earlier form of the first pattern above, which required a slash right after
        // the digit group; the added form also allows further characters there.
        removeSystemExclude(".*/(?:42|\\d{8,})/(?:cp|~).*");

        EnumSet<Os> os;
        // All operating systems except Windows.
        os = EnumSet.allOf(Os.class);
        os.remove(Os.Windows);
        // The added pattern escapes the plus so it matches a literal '+'; in the removed form the
        // unescaped '+' is a quantifier on the preceding 't'.
        addSystemExclude(".*/lost\\+found/.*", HIDDEN, os);
        removeSystemExclude(".*/lost+found/.*");

        // os is reassigned to a fresh set before each group, so the calls that follow apply to
        // Macintosh only.
        os = EnumSet.of(Os.Macintosh);
        addSystemExclude(".*/iTunes/Album Artwork/Cache/.*", HIDDEN, os);
        addSystemExclude(".*/iPhoto Library/iPod Photo Cache.*", HIDDEN, os);
        addSystemExclude("(?i).*/backups.backupdb", HIDDEN, os); // Backups.backupdb
                                                                 // (case-independent regex)
        addSystemExclude("/Desktop DB", HIDDEN, os);
        addSystemExclude("/Desktop DF", HIDDEN, os);
        addSystemExclude("/Network/Servers.*", HIDDEN, os);
        addSystemExclude("/Users/Shared/SC Info.*", HIDDEN, os);

        addSystemExclude("/net/.*", HIDDEN, os);
        addSystemExclude("/private/var/automount/.*", HIDDEN, os);
        addSystemExclude("/private/var/db/dhcpclient/.*", HIDDEN, os);
        addSystemExclude("/private/var/db/fseventsd/.*", HIDDEN, os);
        addSystemExclude("/System/Library/Extensions/Caches/.*", HIDDEN, os);

        addSystemExclude(".*Mobile.*Backups/.*", HIDDEN, os);
        addSystemExclude(".*/Library/Saved Application State/.*", HIDDEN, os);
        addSystemExclude(".*/Library/Mail/.*/Info.plist", HIDDEN, os);
        addSystemExclude(".*/Library/Calendars/.*/Info.plist", HIDDEN, os);

        // Only this one pattern is limited to Linux.
        os = EnumSet.of(Os.Linux);
        addSystemExclude("/selinux/.*", HIDDEN, os);

        os = EnumSet.of(Os.Windows);
        addSystemExclude(".*/Application Data/Application Data.*", HIDDEN, os);
        addSystemExclude("(?i).:/Config\\.Msi.*", HIDDEN, os); // Config.Msi (case-independent
                                                               // regex)
        addSystemExclude("(?i).*\\.rbf", HIDDEN, os); // *.rbf (case-independent regex)
        addSystemExclude(".*/Windows/Installer.*", HIDDEN, os);
        addSystemExclude("(?i).*/Microsoft.*/Windows/.*\\.edb", HIDDEN, os); // Windows EDB
                                                                             // Database files

        // Unhide Config.Msi install directories
        removeSystemExclude("(?i).:/Config\\.Msi/");

        log.info(applied("systemExcludes"));
    }

    /**
     * Sets the flag to true whatever it held before; there is no condition, so this step always
     * logs applied.
     */
    private void checksumIncomingBackupData() {
        // Verify checksums of incoming backup data
        sc.serviceBackup.backup.checksumIncomingBackupData.setValue(true);

        log.info(applied("checksumIncomingBackupData"));
    }

    private void trafficClass() {
        // The old string items map to the new integer items: site-local goes to LAN and the
        // general TCP class goes to WAN.
        migrateTrafficClass(sc.serviceBackup.siteLocalTcpTrafficClass, sc.serviceBackup.lanTcpTrafficClass);
        migrateTrafficClass(sc.serviceBackup.tcpTrafficClass, sc.serviceBackup.wanTcpTrafficClass);
    }

    private void migrateTrafficClass(ConfigItem<String> oldItem, ConfigItem<Integer> newItem) {
        // Unknown or missing names yield 0, so the new item always gets a value; the lock state is
        // copied so a locked setting stays locked.
        final int trafficClass = getTrafficClass(oldItem.getValue());
        newItem.setValue(trafficClass);
        newItem.setLocked(oldItem.isLocked());
    }

    // Channel partners marked as consumers are converted to enterprise
    private void orgType() {
        // isConsumer ignores case; when no change is made, nothing is logged.
        if (sc.channelPartner.getValue() && sc.orgType.isConsumer()) {
            sc.orgType.setValue(OrgType.ENTERPRISE.name());
            log.info(applied("orgType"));
        }
    }

    /**
     * Maps a traffic class name to its numeric value, 0 for unknown or normal.
     */
    private int getTrafficClass(String name) {
        // Matching is case-sensitive: "LOWDELAY" returns 0x10 (16), but "lowdelay" fails every
        // test and returns 0, as do NORMAL and names hasValue rejects.
        if (LangUtils.hasValue(name) && !name.equals("NORMAL")) {
            if (name.equals("LOWCOST")) {
                return 0x02;
            }

            if (name.equals("RELIABILITY")) {
                return 0x04;
            }

            if (name.equals("THROUGHPUT")) {
                return 0x08;
            }

            if (name.equals("LOWDELAY")) {
                return 0x10;
            }
        }
        return 0x00;
    }
}
