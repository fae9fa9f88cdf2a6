package com.renrilin.backup.manifest.maintenance;

import java.util.List;

/**
 * Finds the archives a maintenance queue should take on next.
 */
public interface IMaintJobLoader {

    public List<MaintQueueJob> getMaintJobs();
}
