/*
 * Upgrade step that drops one system exclude pattern from the service config held by the base
 * class. It logs before and after, tagged with the config's log id, so each config's upgrade can
 * be traced.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class ConfigUpgradeV4 extends AConfigUpgrade {
    private static final String NAME = ConfigUpgradeV4.class.getName();
    private static final Logger log = LoggerFactory.getLogger(NAME);

    public ConfigUpgradeV4(ServiceConfig sc) {
        super(sc);
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.common.config.AConfigUpgrade#run()
     */
    @Override
    public void run() {
        log.info("Applying " + NAME + " to " + sc.getLogId());
        // The only change this step makes; the completion line below is logged after it returns.
        systemExcludes();
        log.info("  DONE Applying " + NAME + " to " + sc.getLogId());
    }

    private void systemExcludes() {
        // The text is the exact pattern that V3 added.
        removeSystemExclude(".*/Library/Mail/.*/Info.plist");
        log.info(applied("systemExcludes"));
    }
}
