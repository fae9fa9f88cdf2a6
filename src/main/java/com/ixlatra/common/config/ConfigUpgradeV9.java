/*
 * Upgrade step that replaces a broad mobile-backups system exclude with a narrower Macintosh-only
 * one. The new pattern is added twice, once with the boolean argument false and once with true.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;

import java.util.EnumSet;

/**
 * Change the ignore iOS (iPad/iPhone/iPod) cached data system exclude. Also this change is platform dependent.
 */
public class ConfigUpgradeV9 extends AConfigUpgrade {
    private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV9.class);

    public ConfigUpgradeV9(ServiceConfig sc) {
        super(sc);
    }

    @Override
    public void run() {
        log.info("Applying {} to {}", this, sc.getLogId());
        // Removing first keeps the old pattern from remaining alongside the new one. The old
        // pattern also matched text between the two words, e.g. "Mobile Device Backups/".
        removeSystemExclude(".*Mobile.*Backups/.*");
        addSystemExclude(".*MobileBackups/.*", false, EnumSet.of(Os.Macintosh));
        addSystemExclude(".*MobileBackups/.*", true, EnumSet.of(Os.Macintosh));
        log.info("Done applying {} to {}", this, sc.getLogId());
    }

    @Override
    public String toString() {
        return ConfigUpgradeV9.class.getName();
    }

}
