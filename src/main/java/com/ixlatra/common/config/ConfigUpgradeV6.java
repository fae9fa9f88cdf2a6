/*
 * Upgrades a service config to version 6 by adjusting its system exclude patterns; run logs the
 * start and finish around that one step, using the config handed to the base class at
 * construction.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.utils.Os;

import java.util.EnumSet;

/**
 * Upgrades a ServiceConfig to v6.
 */
public class ConfigUpgradeV6 extends AConfigUpgrade {

    private static final String NAME = ConfigUpgradeV6.class.getName();
    private static final Logger log = Logger.getLogger(NAME);

    /**
     * Platform set that limits each exclude added here to Macintosh.
     */
    private final EnumSet<Os> macOnly = EnumSet.of(Os.Macintosh);

    public ConfigUpgradeV6(ServiceConfig sc) {
        super(sc);
    }

    @Override
    public void run() {
        log.info("Applying " + NAME + " to " + sc.getLogId());

        systemExcludes();

        log.info("  DONE Applying " + NAME + " to " + sc.getLogId());
    }

    private void systemExcludes() {
        addSystemExclude(".*/Code42/Code 42 Service.app/*", false, macOnly);
        addSystemExclude(".*/Code42/SharePlan Helper.app/*", false, macOnly);
        addSystemExclude(".*/Code42/SharePlanMenuItem.app/*", false, macOnly);
        // Swaps the case-insensitive pattern for the backupdb folder itself for one that matches
        // only paths inside it.
        removeSystemExclude("(?i).*/backups.backupdb");
        addSystemExclude("(?i).*/backups.backupdb/.*", false, macOnly);
        log.info(applied("systemExcludes"));
    }

}
