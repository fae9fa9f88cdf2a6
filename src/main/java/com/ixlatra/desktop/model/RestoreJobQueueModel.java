/*
 * Holds the restore jobs the desktop knows about, keyed by restore id, and tells observers when
 * that set changes. setJobs rebuilds the map from a fresh job list. It reuses existing per-job
 * models by id, so those objects and anything registered on them carry over, and it drops jobs
 * whose source or target computer is unknown to the given computer list. Readers such as list,
 * isEmpty and isRestoring, and setRestoreStats for progress, all lock on the same map. getInstance
 * returns the instance constructed last.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RestoreJobQueueModel extends Model {

    private static final Logger log = LoggerFactory.getLogger(RestoreJobQueueModel.class.getName());

    /**
     * Insertion order follows the job list last passed to setJobs, which list() and the log output
     * keep. The map doubles as the lock for every read and write.
     */
    private final LinkedHashMap<Long, RestoreJobModel> items = new LinkedHashMap<Long, RestoreJobModel>();

    private static RestoreJobQueueModel self;

    public RestoreJobQueueModel() {
        // Each construction replaces the shared instance. Before any is built, getInstance throws
        // with assertions enabled and returns null otherwise.
        self = this;
    }

    public static RestoreJobQueueModel getInstance() {
        assert self != null : "Unable to get RestoreJobQueueModel, instance not created yet.";
        return self;
    }

    public void clear() {
        synchronized (items) {
            items.clear();
        }
        // Observers are notified after the lock is released, so observers that read back through
        // list() do not run while it is held.
        notifyUpdate();
    }

    public void setJobs(List<RestoreJob> jobs, ComputerListModel computers) {
        // Save the old job models if we have them
        synchronized (items) {
            // Snapshot before clearing. If restore id 7 is in both the old and new lists, its
            // existing RestoreJobModel is kept and only gets setJob with the new data.
            LinkedHashMap<Long, RestoreJobModel> oldJobs = new LinkedHashMap<Long, RestoreJobModel>();
            oldJobs.putAll(items);
            items.clear();
            for (RestoreJob job : jobs) {
                ComputerModel source = computers.getComputer(job.getSourceId());
                ComputerModel target = computers.getComputer(job.getTargetId());
                // A skipped job also loses any model it had before, because it is not put back
                // into the rebuilt map.
                if (target != null && source != null) { // Just skip the job if either of these don't exist.
                    RestoreJobModel jobModel = oldJobs.get(job.getRestoreId());
                    if (jobModel != null) {
                        jobModel.setJob(job); // Update the jobModel with the newely found job
                    } else { // There was no jobModel, create a new one
                        jobModel = new RestoreJobModel(job, source, target);
                    }
                    items.put(job.getRestoreId(), jobModel);
                }
            }
        }
        // log() takes its own copy through list(), so it runs after the synchronized block ends.
        log();
        notifyUpdate();
    }

    public List<RestoreJobModel> list() {
        synchronized (items) {
            // Returns a copy, so callers may iterate it without the lock while setJobs rebuilds
            // the map.
            return new ArrayList<RestoreJobModel>(items.values());
        }
    }

    public boolean isEmpty() {
        synchronized (items) {
            return items.isEmpty();
        }
    }

    public boolean isRestoring(boolean includeLocal) {
        synchronized (items) {
            for (RestoreJobModel ri : items.values()) {
                // With includeLocal false, local restores never count. An empty queue gives false,
                // and the first counted job that is restoring gives true.
                if (!includeLocal && ri.isLocalRestore()) {
                    continue; // skip local restores
                }
                if (ri.isRestoring()) {
                    return true;
                }
            }
            return false;
        }
    }

    public void setRestoreStats(RestoreStats restoreStats) {
        synchronized (items) {
            // Stats for a restore id not in the queue, such as one dropped by the last setJobs,
            // are ignored. Either way, no notification is sent from here.
            RestoreJobModel model = items.get(restoreStats.getRestoreId());
            if (model != null) {
                model.setStats(restoreStats);
            }
        }
    }

    public void log() {
        String cls = this.getClass().getSimpleName();
        List<RestoreJobModel> jobs = list();
        log.info(cls + ".items=" + jobs.size());
        for (RestoreJobModel job : jobs) {
            log.info("  " + job);
        }
    }

}
