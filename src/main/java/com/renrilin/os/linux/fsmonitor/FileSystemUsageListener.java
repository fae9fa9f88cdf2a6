package com.renrilin.os.linux.fsmonitor;

/**
 * Notified on every poll while usage stays above the threshold, not just once when it is crossed.
 */
public interface FileSystemUsageListener {

    /**
     * called when a filesystem hits a threshold
     * 
     * @param evt
     */
    public void notify(FileSystemUsageEvent evt);

}
