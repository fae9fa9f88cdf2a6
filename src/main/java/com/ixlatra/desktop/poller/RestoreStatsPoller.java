/*
 * While the restore queue reports restoring, each check requests restore stats for every job in
 * the queue that is itself restoring. One throttler is keyed by job id, so a job gets no new
 * request while its previous one is pending. receive clears a job's pending mark once its stats
 * come back. The request itself is made by source and target id, not by job id.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

import java.util.List;

/**
 * Polls for the stats of each restoring job in the restore queue, dropping requests that are still pending.
 */
public class RestoreStatsPoller implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(RestoreStatsPoller.class.getName());

    private final long delay;
    private final Services services;
    private final RestoreJobQueueModel restoreQueue;
    private final PollerThrottler throttler = new PollerThrottler("RestoreStats");

    public RestoreStatsPoller(final Services services, final RestoreJobQueueModel restoreQueue, final DesktopProperties props) {
        this.restoreQueue = restoreQueue;
        this.services = services;
        // The period comes from the setting keyed by BackupStatsPoller's simple name, so both
        // pollers share one period setting.
        this.delay = props.getPollerPeriod(BackupStatsPoller.class.getSimpleName());
    }

    @Override
    public long getDelay() {
        return this.delay;
    }

    @Override
    public boolean performCheck() {
        if (services == null) {
            return true;
        }

        if (!restoreQueue.isRestoring(true)) {
            return true;
        }

        //
        // Get stats for each job
        //
        final List<RestoreJobModel> jobs = restoreQueue.list();
        for (final RestoreJobModel job : jobs) {
            if (!job.isRestoring()) {
                continue;
            }
            if (throttler.isAllowed(""+job.getId())) {
                if (log.isTraceEnabled()) {
                    log.trace("POLL RestoreStats - " + job.getId());
                }
                throttler.add(""+job.getId());
                services.getRestoreStats(job.getSourceId(), job.getTargetId());
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("DROP RestoreStats - " + job.getId());
                }
            }
        }

        return true;
    }

    /**
     * The id passed here must match the job id used as the throttler key, or the pending mark
     * stays until the 20 second timeout.
     */
    public void receive(final long restoreId) {
        throttler.remove(""+restoreId);
    }

}
