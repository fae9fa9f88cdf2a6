/*
 * Upgrades a ServiceConfig to the layout with backup sets. run() applies five steps in a fixed
 * order, each changing the shared sc inherited from AConfigUpgrade and logging through applied().
 * The central step moves per-service backup settings into the default backup set (key 1), creating
 * that set when it is absent. It then fills the set's destinations from the upgrade tool for the
 * given server-side config id. Because that step copies the WAN dedup size into the set, the
 * zero-replacement step must run after it so the migrated value is covered too. The other steps
 * stamp the config date in milliseconds, turn channel-partner consumers into enterprises and seed
 * the no-compression patterns.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.OrgType;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.OsPatternList;

import java.util.Date;
import java.util.List;

@SuppressWarnings("boxing")
public class ConfigUpgradeV2BackupSets extends AConfigUpgrade {

    private static final String NAME = ConfigUpgradeV2BackupSets.class.getName();
    private static final Logger log = LoggerFactory.getLogger(NAME);

    /**
     * Source of the destination list and of the predefined no-compression patterns, both queried
     * during run().
     */
    private final ConfigUpgradeToolInterface upgradeToolInterface;

    /**
     * Id handed to the upgrade tool to look up the destinations that are added to the default set.
     */
    private final Long serverSideConfigId;

    public ConfigUpgradeV2BackupSets(ServiceConfig sc, ConfigUpgradeToolInterface upgradeToolInterface, Long serverSideConfigId) {
        super(sc);
        this.upgradeToolInterface = upgradeToolInterface;
        this.serverSideConfigId = serverSideConfigId;
    }

    @Override
    public void run() {
        log.info("Applying " + NAME + " to " + sc.getLogId());
        migrateConfigDate();
        createBackupSets();
        dataDeDupAutoMaxFileSizeForWan();
        orgType();
        noCompressionRule();
        log.info("  DONE Applying " + NAME + " to " + sc.getLogId());
    }

    /**
     * Create a Config Date Time Stamp Value
     */
    private void migrateConfigDate() {
        // A null config date leaves configDateMs untouched and logs nothing; otherwise the Date
        // becomes epoch milliseconds via getTime().
        final Date cDate = sc.configDate.getValue();
        if (cDate != null) {
            sc.configDateMs.setValue(cDate.getTime());
            log.info(applied("migrateConfigDate"));
        }
    }

    /**
     * Migrate all values at serviceBackup and backup to a the default backup set
     */
    private void createBackupSets() {
        final ServiceBackupConfig sb = sc.serviceBackup;
        final BackupConfig bc = sb.backup;
        final BackupPathsConfig oldPaths = bc.backupPaths;
        // Key 1 is looked up as the default set; addNewDefaultBackupSet runs only when that lookup
        // returns null, so an existing default set is reused and receives the migrated values
        // below.
        BackupSetConfig set = bc.backupSets.get(1L);
        if (set == null) {
            set = bc.backupSets.addNewDefaultBackupSet(null);
        }

        // ServiceBackupConfig items
        set.name.setValue(null); // The default backup set name should be null

        // fields that migrate within ServiceBackupConfig
        migrate(sb.siteLocalTcpTrafficClass, sb.tcpTrafficClass);
        // Each migrate call lists the receiving item first and the item it is taken from second.
        migrate(sb.inboundRunWindow, sb.backupRunWindow);

        // fields that migrate from BackupConfig to BackupSetConfig
        migrate(set.backupOpenFiles, bc.backupOpenFiles);

        // fields that migrate from BackupPathsConfig to BackupSetConfig->BackupPathsConfig
        migrate(set.backupPaths.lastModified, oldPaths.lastModified);

        migrate(set.backupPaths.manualFileWatchPatterns, oldPaths.manualFileWatchPatterns);
        migrate(set.backupPaths.pathSet, oldPaths.pathSet);
        migrate(set.backupPaths.systemExcludes, oldPaths.systemExcludes);
        migrate(set.backupPaths.userExcludes, oldPaths.userExcludes);
        migrate(set.backupPaths.visibleSystemExcludes, oldPaths.visibleSystemExcludes);

        // fields that migrate from BackupConfig and ServiceBackupConfig to BackupSetConfig
        migrate(set.backupRunWindow, sb.backupRunWindow);
        migrate(set.compression, bc.compression);
        migrate(set.dataDeDuplication, bc.dataDeDuplication);
        migrate(set.dataDeDupAutoMaxFileSize, bc.dataDeDupAutoMaxFileSize);

        migrate(set.dataDeDupAutoMaxFileSizeForWan, bc.dataDeDupAutoMaxFileSizeForWan);

        migrate(set.encryptionEnabled, bc.encryptionEnabled);
        migrate(set.scanInterval, bc.scanInterval);

        migrate(set.scanTime, bc.scanTime);
        set.scanTime.setLocked(false); // The migrated scanTime is never locked

        migrate(set.watchFiles, bc.watchFiles);
        // Unlike its neighbours, this pair changes name: the old watcher no-activity interval
        // becomes the retention policy's backupFrequency.
        migrate(set.retentionPolicy.backupFrequency, bc.watcherNoActivityInterval);
        migrate(set.retentionPolicy.keepDeleted, bc.keepDeleted);
        migrate(set.retentionPolicy.keepDeletedMinutes, bc.keepDeletedMinutes);
        migrate(set.retentionPolicy.versionLastNinetyDaysInterval, bc.versionLastNinetyDaysInterval);
        migrate(set.retentionPolicy.versionLastWeekInterval, bc.versionLastWeekInterval);
        migrate(set.retentionPolicy.versionLastYearInterval, bc.versionLastYearInterval);
        migrate(set.retentionPolicy.versionPrevYearsInterval, bc.versionPrevYearsInterval);
        migrate(set.retentionPolicy.lastModified, bc.retentionPolicyLastModified);

        // Add all destinations as DestinationConfigs into the default set
        final List<Long> destinations = upgradeToolInterface.getDestinations(serverSideConfigId);
        // Every destination id returned for serverSideConfigId is appended as a new
        // DestinationConfig; an empty list leaves the set's destinations as they were.
        for (final Long guid : destinations) {
            set.destinations.add(new DestinationConfig(guid));
        }

        log.info(applied("createBackupSets"));
    }

    private void dataDeDupAutoMaxFileSizeForWan() {
        // Covers every backup set, including the default one created or filled in
        // createBackupSets.
        final List<BackupSetConfig> sets = sc.serviceBackup.backup.backupSets.values();
        for (final BackupSetConfig set : sets) {
            // Replace an explicit 0 for dataDeDupAutoMaxFileSizeForWan with 1073741824
            final Long autoMaxWan = set.dataDeDupAutoMaxFileSizeForWan.getValue();
            // The null check keeps an unset value unset; only an explicit 0 is rewritten, e.g. 0
            // becomes 1073741824 while 500 stays 500.
            if (autoMaxWan != null && autoMaxWan == 0L) {
                set.dataDeDupAutoMaxFileSizeForWan.setValue(1073741824L);
            }
        }
        // Logged as applied even when no set needed a change.
        log.info(applied("dataDeDupAutoMaxFileSizeForWan"));
    }

    // Channel partners marked as consumers are converted to enterprise
    private void orgType() {
        // isConsumer compares case-insensitively, so a stored "consumer" also qualifies;
        // afterwards the value is the enum name ENTERPRISE. Nothing is logged when the condition
        // fails.
        if (sc.channelPartner.getValue() && sc.orgType.isConsumer()) {
            sc.orgType.setValue(OrgType.ENTERPRISE.name());
            log.info(applied("orgType"));
        }
    }

    /**
     * Add the predefined noCompressionPatterns when none are defined yet
     */
    private void noCompressionRule() {
        final OsPatternList patternList = sc.serviceBackup.backup.noCompressionPatterns.getValue();
        // A single existing pattern is enough to count as defined, and in that case the predefined
        // list is not merged in.
        if (patternList.size() > 0) {
            return; // Patterns are already defined
        }
        // Get the list of predefined noCompressionPatterns
        final List<String> patterns = upgradeToolInterface.getNoCompressionPatterns(sc);
        // Add them to the client config
        for (final String pattern : patterns) {
            // Patterns are added one by one in the order the tool returns them; an empty list adds
            // none but still reaches the applied log line.
            sc.serviceBackup.backup.noCompressionPatterns.addPattern(pattern);
        }

        log.info(applied("noCompressionRule"));
    }
}
