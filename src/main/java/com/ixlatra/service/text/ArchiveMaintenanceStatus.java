package com.ixlatra.service.text;

import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

/**
 * Texts about archive maintenance, under the "ArchiveMaintenanceStatus." keys.
 */
public class ArchiveMaintenanceStatus {

    private static final String PREFIX = ArchiveMaintenanceStatus.class.getSimpleName() + ".";

    private ArchiveMaintenanceStatus() {
    }

    public static String getString(String key, Object... objects) {
        return CPText.getString(PREFIX + key, objects);
    }

    /**
     * What the maintenance is doing; empty when it is not running.
     */
    public static String getStatusLine(ArchiveMaintenanceStats stats) {
        if (stats == null || !stats.isRunning()) {
            return "";
        }
        return getString(stats.isReductionCompleted() ? "finishing" : "running");
    }
}
