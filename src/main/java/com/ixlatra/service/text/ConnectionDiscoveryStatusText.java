/*
 * Chooses one text key from the discovery status in a fixed order: null gives notTested, running
 * gives running with the port being tried, a valid port above zero gives success, and the
 * remainder gives failed or notTested.
 */
package com.ixlatra.service.text;

import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.service.CPText;

/**
 * The line the network settings show for the connection discovery, under the
 * "ConnectionDiscoveryStatusText." keys.
 */
public class ConnectionDiscoveryStatusText {

    private static final String PREFIX = ConnectionDiscoveryStatusText.class.getSimpleName() + ".";

    private ConnectionDiscoveryStatusText() {
    }

    public static String getStatusLine(ConnectionDiscoveryStatus status) {
        if (status == null) {
            return CPText.getString(PREFIX + "notTested");
        }
        if (status.isRunning()) {
            return CPText.getString(PREFIX + "running", status.getExternalPort());
        }
        // A valid port of 0 or less counts as none, so a tested status falls through to failed.
        if (status.getValidExternalPort() > 0) {
            return CPText.getString(PREFIX + "success", status.getValidExternalPort());
        }
        return CPText.getString(PREFIX + (status.isTested() ? "failed" : "notTested"));
    }
}
