/*
 * Upgrade step that adds two Windows-only system excludes: one for entries ending in .tmp and one
 * for anything beneath such an entry.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;

import java.util.EnumSet;

/**
 * Excludes Windows temp files.
 */
public class ConfigUpgradeV7 extends AConfigUpgrade {
    private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV7.class);

    public ConfigUpgradeV7(ServiceConfig sc) {
        super(sc);
    }

    @Override
    public void run() {
        log.info("Applying {} to {}", this, sc.getLogId());

        // Both calls below share this flag, set to false.
        final boolean hide = false;

        addSystemExclude(".*\\.tmp", hide, EnumSet.of(Os.Windows));
        // The first pattern matches the .tmp entry itself. This one matches paths inside it, e.g.
        // "C:/a.tmp/b".
        addSystemExclude(".*\\.tmp/.*", hide, EnumSet.of(Os.Windows));

        log.info("Done applying {} to {}", this, sc.getLogId());
    }

    @Override
    public String toString() {
        return ConfigUpgradeV7.class.getName();
    }

}
