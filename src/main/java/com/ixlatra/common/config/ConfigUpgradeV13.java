/*
 * Upgrade step that adds a case-insensitive system exclude for any path ending in /hiberfil.sys,
 * applied to Windows only.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;

import java.util.EnumSet;

public class ConfigUpgradeV13 extends AConfigUpgrade {

    private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV13.class);

    public ConfigUpgradeV13(final ServiceConfig sc) {
        super(sc);
    }

    @Override
    public void run() {
        log.info("Applying {} to {}", this, sc.getLogId());
        // Unlike the hidden excludes other upgrade steps add, this one passes false for the hidden
        // flag.
        super.addSystemExclude("(?i).*/hiberfil\\.sys", false, EnumSet.of(Os.Windows));
        log.info("Done applying {} to {}", this, sc.getLogId());
    }

    @Override
    public String toString() {
        return ConfigUpgradeV13.class.getName();
    }
}
