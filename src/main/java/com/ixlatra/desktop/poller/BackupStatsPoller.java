/*
 * Each check asks the services for backup stats of every sending target and every receiving source
 * listed in the collection, from go until stop. A separate throttler per direction keeps at most
 * one outstanding request per id: a request goes out only when none is pending for that id.
 * receiveTarget or receiveSource must be called when the reply arrives to clear the mark;
 * otherwise the id waits for the throttler's timeout.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.watcher.ISystemCheck;

import java.util.List;

/**
 * Polls for the backup stats of all sending targets and receiving sources, dropping requests that are still
 * pending.
 */
public class BackupStatsPoller implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(BackupStatsPoller.class.getName());

    private boolean running = false;

    private final long delay;
    private final Services services;
    private final BackupStatsCollection allBackupStats;
    private final PollerThrottler targetThrottler = new PollerThrottler("BackupStatsTarget");
    private final PollerThrottler sourceThrottler = new PollerThrottler("BackupStatsSource");

    public BackupStatsPoller(final Services services, final BackupStatsCollection stats, final DesktopProperties props) {
        this.services = services;
        this.allBackupStats = stats;
        // The period is read once here, keyed by this class's simple name.
        this.delay = props.getPollerPeriod(BackupStatsPoller.class.getSimpleName());
    }

    public void go() {
        if (!running) {
            log.info("START polling for backup stats.");
        }
        running = true;
        // Clearing on every go, even when already running, forgets any request still marked
        // pending, so each id is requested again on the next check.
        targetThrottler.clear();
        sourceThrottler.clear();
    }

    public void stop() {
        if (running) {
            log.info("STOP polling for backup stats.");
        }
        running = false;
    }

    @Override
    public long getDelay() {
        return this.delay;
    }

    @Override
    public synchronized boolean performCheck() {
        // Both early exits still return true, the same value as a completed poll.
        if (services == null) {
            return true;
        }
        if (!running) {
            return true;
        }

        List<Long> stats = allBackupStats.getSendingTargets();
        if (log.isTraceEnabled() && !stats.isEmpty()) {
            log.trace("POLL for BackupStats;  targets=" + LangUtils.toString(stats));
        }
        for (final Long guid : stats) {
            if (targetThrottler.isAllowed("" + guid)) {
                // Marked pending before the request is sent, so a reply handled before the call
                // returns does not leave a stale entry.
                targetThrottler.add("" + guid);
                services.getBackupStats(guid);
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("  DROP for BackupStats;  target=" + guid);
                }
            }
        }

        stats = allBackupStats.getReceivingSources();
        if (log.isTraceEnabled() && !stats.isEmpty()) {
            log.trace("POLL for BackupStats;  sources=" + LangUtils.toString(stats));
        }
        for (final Long guid : stats) {
            if (sourceThrottler.isAllowed("" + guid)) {
                sourceThrottler.add("" + guid);
                services.getSourceBackupStats(guid);
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("  DROP for BackupStats;  source=" + guid);
                }
            }
        }

        return true;
    }

    /**
     * Called with the guid of a received reply; clears its pending mark so the next check requests
     * it again.
     */
    public void receiveTarget(final long guid) {
        targetThrottler.remove("" + guid);
    }

    public void receiveSource(final long guid) {
        sourceThrottler.remove("" + guid);
    }
}
