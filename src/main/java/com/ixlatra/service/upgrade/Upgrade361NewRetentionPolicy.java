package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

/**
 * The 3.6.1 retention policy keeps the backup frequency apart from the last-week interval. Each
 * backup set's policy is stamped as modified now, once, so it is taken as the newer policy and
 * handed to the destinations again.
 */
public class Upgrade361NewRetentionPolicy implements IUpgrade {

    private static final String NAME = Upgrade361NewRetentionPolicy.class.getSimpleName();

    private static final Logger log = LoggerFactory.getLogger(NAME);

    public Upgrade361NewRetentionPolicy() {
    }

    @Override
    public boolean isAlreadyApplied(CPService app) {
        boolean applied = app.getModel().isUpgradeFlag(NAME);
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        long now = Time.getNowInMillis();
        for (BackupSetConfig set : app.getConfig().serviceBackup.backup.backupSets.values()) {
            set.retentionPolicy.lastModified.setValue(now);
        }
        app.getConfig().save();

        app.getModel().addUpgradeFlag(NAME);
        app.getModel().save();
        log.info("DONE Applying " + NAME);
    }
}
