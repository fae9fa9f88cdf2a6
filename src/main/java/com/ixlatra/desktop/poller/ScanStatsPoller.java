/*
 * All scanning backup sets share one throttler key, so a single pending mark blocks the next round
 * for every set until received is called or 20 seconds pass. The last poll time is shared between
 * the running and keep-alive paths.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

import java.util.Set;

/**
 * Polls for the scan stats of the scanning backup sets while running; when stopped, still polls once the keep-alive
 * interval has passed without a request.
 */
public class ScanStatsPoller implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(ScanStatsPoller.class.getName());

    private static final long KEEP_ALIVE_INTERVAL = 60000 * 3;

    private boolean running = false;

    private final long delay;
    private final Services services;
    private final PollerThrottler throttler = new PollerThrottler("ScanStats");
    /**
     * Starts at zero, so the first keep-alive check after construction is already past the
     * interval and polls at once.
     */
    private long lastGetStatsTime;

    public ScanStatsPoller(final Services services, final DesktopProperties props) {
        this.delay = props.getPollerPeriod(BackupStatsPoller.class.getSimpleName());
        this.services = services;
    }

    public void go() {
        if (!running) {
            log.info("START polling for scan stats.");
        }
        running = true;
        throttler.clear();
    }

    public void stop() {
        if (running) {
            log.info("STOP polling for scan stats.");
        }
        running = false;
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

        if (running) {
            getStats(false);
        } else {
            keepAlive();
        }

        return true;
    }

    public void received() {
        throttler.remove(ScanStatsPoller.class.getName());
    }

    private void getStats(final boolean keepAlive) {
        // A keep-alive poll skips the throttle check but still marks the key pending.
        if (keepAlive || throttler.isAllowed(ScanStatsPoller.class.getName())) {
            if (log.isTraceEnabled()) {
                log.trace("POLL for ScanStats" + (keepAlive ? ";  keepAlive" : ""));
            }
            final Set<Long> sets = ScanStatsModel.getScanningBackupSets();
            for (final Long setId : sets.toArray(new Long[0])) {
                // Added once per set under the same key; with no scanning sets nothing is marked
                // pending, yet the poll time below is still updated.
                throttler.add(ScanStatsPoller.class.getName());
                services.getScanStats(setId);
            }
            lastGetStatsTime = System.currentTimeMillis();
        } else {
            if (log.isTraceEnabled()) {
                log.trace("DROP ScanStats");
            }
        }
    }

    private void keepAlive() {
        // With the 180000 ms interval, a last poll 200000 ms ago triggers a keep-alive poll, while
        // one 100000 ms ago does not.
        final long inactivity = System.currentTimeMillis() - lastGetStatsTime;
        if (inactivity > KEEP_ALIVE_INTERVAL) {
            getStats(true);
        }
    }
}
