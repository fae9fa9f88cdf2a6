/*
 * Upgrade step that writes a fixed install version into the config for clients whose last known
 * version is at or below that same value.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Sets the install version in the config.
 */
public class UpgradeM21InstallVersion implements IUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeM21InstallVersion.class.getName());
    private static final String NAME = UpgradeM21InstallVersion.class.getSimpleName();

    public boolean isAlreadyApplied(CPService app) {
        // Get the service config
        ServiceConfig config = app.getConfig();
        Long lastKnownVersion = config.servicePeer.lastKnownVersion.getValue();
        boolean applied = false;
        // No change is needed when there is no last known version or it is above the constant; a
        // value equal to 1231130849047 gives applied=false, so run sets the install version.
        if (lastKnownVersion == null || lastKnownVersion > 1231130849047L) {
            applied = true;
        } 
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();
        // set the install version
        config.installVersion.setValue(1231130849047L);
        log.info("DONE Applying " + NAME);
    }
}
