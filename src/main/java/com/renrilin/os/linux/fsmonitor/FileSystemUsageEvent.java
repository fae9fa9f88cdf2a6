/*
 * Value object for one notification, holding the mount point, the threshold that was crossed, and
 * the measured utilization percentage.
 */
package com.renrilin.os.linux.fsmonitor;

/**
 * filesystem usage event
 */
public class FileSystemUsageEvent {

    private String fs;
    private long threshold;
    private float utilization;

    /**
     * Protected, so only this package or subclasses build events.
     */
    protected FileSystemUsageEvent(String fs, long threshold, float utilization) {
        this.fs = fs;
        this.threshold = threshold;
        this.utilization = utilization;
    }

    public String getFs() {
        return fs;
    }

    public long getThreshold() {
        return threshold;
    }

    public float getUtilization() {
        return utilization;
    }

}
