/*
 * Upgrade step adding one Windows-only system exclude for swapfile.sys, logged under the class
 * name that toString returns.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;

import java.util.EnumSet;

/**
 * Windows virtual memory file.
 */
public class ConfigUpgradeV8 extends AConfigUpgrade {
    private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV8.class);

    public ConfigUpgradeV8(ServiceConfig sc) {
        super(sc);
    }

    @Override
    public void run() {
        log.info("Applying {} to {}", this, sc.getLogId());

        final boolean hide = false;

        addSystemExclude(".*/swapfile.sys", hide, EnumSet.of(Os.Windows));

        log.info("Done applying {} to {}", this, sc.getLogId());
    }

    @Override
    public String toString() {
        return ConfigUpgradeV8.class.getName();
    }

}
