package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;

import java.util.EnumSet;

public class ConfigUpgradeV10 extends AConfigUpgrade {

    private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV10.class);

    public ConfigUpgradeV10(final ServiceConfig sc) {
        super(sc);
    }

    @Override
    public void run() {
        log.info("Applying {} to {}", this, sc.getLogId());
        // Adds a case-insensitive system exclude, also hidden, for any path ending in .ini. It applies to
        // Windows only.
        super.addSystemExclude("(?i).*\\.ini", true, EnumSet.of(Os.Windows));
        log.info("Done applying {} to {}", this, sc.getLogId());
    }

    @Override
    public String toString() {
        return ConfigUpgradeV10.class.getName();
    }
}
