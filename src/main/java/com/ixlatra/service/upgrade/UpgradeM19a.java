/*
 * Upgrade step that sets the peer inbound message buffer size to 2097152 (2 × 1024 × 1024) and
 * saves the config.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Sets the inbound message buffer size to 2 MB.
 */
public class UpgradeM19a implements IUpgrade {               

    private static final Logger log = LoggerFactory.getLogger(UpgradeM19a.class.getName());
    private static final int INBOUND_BUFFER_SIZE = 2 * 1024 * 1024;

    public boolean isAlreadyApplied(CPService app) {
        // Get the service config
        ServiceConfig config = app.getConfig();
        final int inbound = config.servicePeer.inboundMessageBufferSize.getValue();
        // Any other value, larger or smaller, counts as not applied, and run then overwrites it
        // with this fixed size.
        final boolean applied = inbound == INBOUND_BUFFER_SIZE;
        log.info("UpgradeM19a.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    public void run(CPService app) {
        log.info("Applying UpgradeM19a");
        ServiceConfig config = app.getConfig();
        config.servicePeer.inboundMessageBufferSize.setValue(INBOUND_BUFFER_SIZE);
        config.save();
        log.info("DONE Applying UpgradeM19s");
    }

}
