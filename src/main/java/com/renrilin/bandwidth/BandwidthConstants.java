package com.renrilin.bandwidth;

import com.renrilin.setting.StringSetting;

/**
 * Constants used by the bandwidth package.
 */
public final class BandwidthConstants {

    /** Setting holding the device network utilization sites as JSON. */
    public static final StringSetting DEVICE_NETWORK_UTILIZATION_SITES = new StringSetting("device_network_utilization_sites");

    /** Setting holding the device network utilization schedule. */
    public static final StringSetting DEVICE_NETWORK_UTILIZATION_SCHEDULE = new StringSetting("device_network_utilization_schedule");
}
