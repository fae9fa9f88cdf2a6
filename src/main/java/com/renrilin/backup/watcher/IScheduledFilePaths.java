package com.renrilin.backup.watcher;

import com.renrilin.io.path.Path;

import java.io.File;
import java.util.Collection;

/**
 * A set of watched paths (a backup set): changed files under them are queued and handed back after
 * its scheduled delay.
 */
public interface IScheduledFilePaths {

    /** @return the top level paths to watch, or null when watching is off */
    public Collection<Path> getPathsToWatch();

    public boolean isSelected(File file);

    /** How long a changed file waits before it is handled (ms). */
    public long getScheduledDelay();

    public void handleScheduledFileActions(Collection<ScheduledFileAction> files);

    public void handleScheduledFileQueueChange(ScheduledFileQueue.ScheduledFileStats scheduledFileStats);
}
