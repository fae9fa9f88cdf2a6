/*
 * Upgrade step that rewrites the peer's socket send and receive buffer sizes to -1 only where a
 * size is exactly 65536; other values, and null, stay unchanged.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Adjust socketSend/ReceiveBuffer configs to use -1 (OS default) instead of 65536.
 *
 */
public class ConfigUpgradeV11 extends AConfigUpgrade {

    private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV11.class);

    public ConfigUpgradeV11(final ServiceConfig sc) {
        super(sc);
    }

    @Override
    public void run() {
        log.info("Applying {} to {}", this, sc.getLogId());
        // The null check must come first because intValue on a null value would throw; for example
        // 65536 becomes -1, while 32768 stays.
        if (sc.servicePeer.socketSendBufferSize.getValue() != null &&
                sc.servicePeer.socketSendBufferSize.getValue().intValue() == 65536) {
            sc.servicePeer.socketSendBufferSize.setValue(-1);
        }
        // The receive buffer is checked on its own, so each buffer can change without the other.
        if (sc.servicePeer.socketReceiveBufferSize.getValue() != null &&
                sc.servicePeer.socketReceiveBufferSize.getValue().intValue() == 65536) {
            sc.servicePeer.socketReceiveBufferSize.setValue(-1);
        }
        log.info("Done applying {} to {}", this, sc.getLogId());
    }

    @Override
    public String toString() {
        return ConfigUpgradeV11.class.getName();
    }
}
