/*
 * Upgrade step that removes one system exclude pattern, but only from configs whose organization
 * type is not enterprise. It logs around the change with the class name and the config's log id.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class ConfigUpgradeV5 extends AConfigUpgrade {
    private static final String NAME = ConfigUpgradeV5.class.getName();
    private static final Logger log = LoggerFactory.getLogger(NAME);

    public ConfigUpgradeV5(ServiceConfig sc) {
        super(sc);
    }

    /*
     * (non-Javadoc)
     * @see com.ixlatra.common.config.AConfigUpgrade#run()
     */
    @Override
    public void run() {
        log.info("Applying " + NAME + " to " + sc.getLogId());
        systemExcludes();
        log.info("  DONE Applying " + NAME + " to " + sc.getLogId());
    }

    private void systemExcludes() {
        // Enterprise configs keep the pattern. The applied message below is logged whether or not
        // the removal ran.
        if (!sc.orgType.isEnterprise()) {
            removeSystemExclude("./Application Support/MobileSync/.");
        }
        log.info(applied("systemExcludes"));
    }
}
