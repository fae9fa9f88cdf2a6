/*
 * run skips orgs that are not business orgs, then hands the whole config to applySMBConfigChanges.
 * That method walks each backup set's retention policy and changes a field only when it falls
 * outside its limit, logging each change at debug level. Values already inside the limits are left
 * as they are, so running it again makes no further changes. The static method does no org check
 * of its own, so a direct call applies the changes whatever the org type.
 */
package com.ixlatra.common.config;

import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * For business orgs only, in every backup set:
 * - Set keepDeleted to false
 * - Cap keepDeletedMinutes at 90 days, and set it to 90 days if it is never (0)
 * - Change minimum of backupFrequency to 30 minutes
 * - Change minimum of versionLastWeekInterval to 30
 *
 */
public class ConfigUpgradeV14 extends AConfigUpgrade {

    private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV14.class);

    /**
     * 90 * 24 * 60 = 129600 minutes, used both as the cap and as the replacement for 0.
     */
    public static final int KEEP_DELETED_MINUTES_THRESHOLD = 90 * 24 * 60; // 90 days
    public static final int KEEP_DELETED_MINUTES_NEVER = 0;

    /**
     * 30 * 60 * 1000 = 1800000, so backupFrequency is compared in milliseconds.
     */
    public static final long BACKUP_FREQUENCY_THRESHOLD = 30 * 60 * 1000; // 30 min

    public static final int ONE_WEEK_THRESHOLD = 30;

    public static final boolean VALID_KEEP_DELETED = false;

    public ConfigUpgradeV14(final ServiceConfig sc) {
        super(sc);
    }

    @Override
    public void run() {
        log.info("Applying {} to {}", this, sc.getLogId());
        if (!sc.orgType.isBusiness()) {
            log.info("SKIP applying {} to {} for orgType={}", this, sc.getLogId(), sc.orgType);
            return;
        }
        applySMBConfigChanges(sc);
        log.info("Done applying {} to {}", this, sc.getLogId());
    }

    public static void applySMBConfigChanges(ServiceConfig serviceConfig) {
        for (BackupSetConfig config : serviceConfig.serviceBackup.backup.getBackupSetsConfigMap().values()) {

            boolean keepDeleted = config.retentionPolicy.keepDeleted.getValue();
            if (keepDeleted) {
                config.retentionPolicy.keepDeleted.setValue(VALID_KEEP_DELETED);
                log.debug("Setting keepDeleted from {} to {}", keepDeleted, VALID_KEEP_DELETED);
            }

            int keepDeletedMinutes = config.retentionPolicy.keepDeletedMinutes.getValue();
            // 0 means never and is treated like an over-cap value: 0 or 200000 becomes 129600,
            // while 43200 (30 days) stays.
            if ((keepDeletedMinutes > KEEP_DELETED_MINUTES_THRESHOLD) ||
                    (keepDeletedMinutes == KEEP_DELETED_MINUTES_NEVER)) {
                config.retentionPolicy.keepDeletedMinutes.setValue(KEEP_DELETED_MINUTES_THRESHOLD);
                log.debug("Setting keepDeletedMinutes from {} to {}", keepDeletedMinutes, KEEP_DELETED_MINUTES_THRESHOLD);
            }

            long backupFrequency = config.retentionPolicy.backupFrequency.getValue();
            // Only raises the value: 900000 (15 min) becomes 1800000, and anything at or above
            // 1800000 stays.
            if (backupFrequency < BACKUP_FREQUENCY_THRESHOLD) {
                config.retentionPolicy.backupFrequency.setValue(BACKUP_FREQUENCY_THRESHOLD);
                log.debug("Setting backupFrequency from {} to {}", backupFrequency, BACKUP_FREQUENCY_THRESHOLD);
            }

            int oneWeekInterval = config.retentionPolicy.versionLastWeekInterval.getValue();
            // Values below 30 are raised to 30; 30 and above stay untouched.
            if (oneWeekInterval < ONE_WEEK_THRESHOLD) {
                config.retentionPolicy.versionLastWeekInterval.setValue(ONE_WEEK_THRESHOLD);
                log.debug("Setting oneWeekInterval from {} to {}", oneWeekInterval, ONE_WEEK_THRESHOLD);
            }
        }
    }

    @Override
    public String toString() {
        return ConfigUpgradeV14.class.getName();
    }
}
