package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * ConfigUpgradeV12 replaces the system exclude for the application's own dirs with one
 * that also covers the metadata dir.
 */
public class ConfigUpgradeV12 extends AConfigUpgrade {

    private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV12.class);

    /*
     * The new exclude is added as hidden.
     */
    private static final boolean HIDDEN = true;

    public ConfigUpgradeV12(final ServiceConfig sc) {
        super(sc);
    }

    /**
     * The removed pattern is the new one minus "metadata". Removing it first keeps the old rule
     * from staying beside its replacement.
     */
    @Override
    public void run() {
        log.info("Applying {} to {}", this, sc.getLogId());

        // Remove the old Dirs rule
        removeSystemExclude("(?i).*/CrashPlan.*/(?:cache|log|conf|manifest|upgrade)/.*");

        // Add a version that includes metadata.
        addSystemExclude("(?i).*/CrashPlan.*/(?:cache|log|conf|manifest|metadata|upgrade)/.*",
                HIDDEN, null);

        log.info("Done applying {} to {}", this, sc.getLogId());
    }

    @Override
    public String toString() {
        return ConfigUpgradeV12.class.getName();
    }
}
