/*
 * Estimates how long the machine has slept. It runs as a periodic system check and treats any gap
 * between runs that exceeds the delay as sleep. On the first run it seeds its counters from the
 * persisted app state, and after every run it writes the current awake time and sleep total back
 * to that state. The model is saved at most once per eight hours.
 */
package com.ixlatra.service.backup;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

public class SystemSleepCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(SystemSleepCheck.class.getName());

    private static final long DELAY = Time.MINUTE;
    /**
     * Compared against diff minus DELAY, in the same units as Time.getNowInMillis, so a gap may
     * overrun the delay by this much before it counts as sleep.
     */
    private static final double ACCEPTABLE_DELTA = 600d;
    private static final long SAVE_DELAY = 8 * 60 * 60 * 1000; // 8 hrs

    private final CPService app;

    private int sleepMinutes = 0;
    private long activeTime = 0;
    private long lastSaved;

    public SystemSleepCheck(CPService app) {
        this.app = app;
    }

    public void reset() {
        this.sleepMinutes = 0;
    }

    public int getSleepMinutes() {
        return sleepMinutes;
    }

    public void setSleepMinutes(int sleepMinutes) {
        this.sleepMinutes = sleepMinutes;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        // activeTime starts at 0, so the first check loads the stored values; if the stored awake
        // time is below 1, the load repeats on the next check.
        if (activeTime < 1) {
            sleepMinutes = app.getModel().getAppState().getSleepMinutes();
            activeTime = app.getModel().getAppState().getAwakeTime();
        }

        long now = Time.getNowInMillis();

        if (activeTime > 0) {
            // if more time passed than the check delay, count the elapsed minutes as sleep
            long diff = now - activeTime;

            if ((diff - DELAY) > ACCEPTABLE_DELTA) {
                // All whole elapsed minutes are added, including the normal delay itself, not just
                // the excess.
                sleepMinutes += (diff / Time.MINUTE);
            }

            if (log.isTraceEnabled()) {
                log.trace("MinutesSleeping={}, Diff={}, Delta={}, Delay={}", sleepMinutes, diff, ACCEPTABLE_DELTA, DELAY);
            }
        }

        activeTime = now;
        app.getModel().getAppState().markAwakeTime(activeTime, sleepMinutes);

        // lastSaved starts at 0, so the first check saves the model at once.
        if ((now - lastSaved) > SAVE_DELAY) {
            app.getModel().save();
            lastSaved = now;
        }

        return true;
    }

}
