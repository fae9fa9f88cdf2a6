/*
 * Tracks whether the user is idle by sampling a driver's last-activity time on a background worker
 * and notifying listeners on each switch between active and idle. Each doWork call reads the
 * driver once and treats an unchanged value as a possible idle and a changed value as activity,
 * then waits for the sampling rate that matches the current state. Listener add and remove lock
 * the list, and notification iterates a copy.
 */
package com.renrilin.activity;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.List;

public class UserActivityWatcher extends AWorker {

    public static final Logger log = LoggerFactory.getLogger(UserActivityWatcher.class.getName());

    private final IUserActivityDriver driver;

    private long idleDelayInMillis = 5 * 60 * 1000; // 5 minutes
    private long idleSamplingRateInMillis = 1000; // 1 second
    private long activeSamplingRateInMillis = 1000; // 1 second

    private boolean idle;
    private long lastActivityTimeInMillis;
    private long lastSampleResult;

    private final List<IUserActivityListener> listeners = new ArrayList<IUserActivityListener>();

    public UserActivityWatcher(IUserActivityDriver driver) {
        super("UAW");
        this.driver = driver;
    }

    public IUserActivityDriver getDriver() {
        return driver;
    }

    public long getActiveSamplingRateInMillis() {
        return activeSamplingRateInMillis;
    }

    public long getIdleDelayInMillis() {
        return idleDelayInMillis;
    }

    public void setIdleDelayInMillis(long idleDelayInMillis) {
        this.idleDelayInMillis = idleDelayInMillis;
    }

    public long getIdleSamplingRateInMillis() {
        return idleSamplingRateInMillis;
    }

    // Synchronized on the list to avoid concurrent modification while notifying listeners
    public void addListener(IUserActivityListener userActivityListener) {
        synchronized (listeners) {
            listeners.add(userActivityListener);
        }
    }

    public void removeListener(IUserActivityListener userActivityListener) {
        synchronized (listeners) {
            listeners.remove(userActivityListener);
        }
    }

    // Snapshot of the listeners so they can be notified without holding the lock
    private List<IUserActivityListener> getCopy() {
        synchronized (listeners) {
            return new ArrayList<IUserActivityListener>(listeners);
        }
    }

    /**
     * Start the watcher with the current configuration values.
     */
    @Override
    public void start() {
        try {
            super.start();
            log.info("UserActivityWatcher started, idleDelay=" + idleDelayInMillis + "ms, activeSamplingRate=" + activeSamplingRateInMillis + "ms, idleSamplingRate=" + idleSamplingRateInMillis + "ms");
        } catch (Exception e) {
            log.warn("Exception starting user activity watcher! " + e, e);
        }
    }

    public void start(long idleDelayInMillis, long idleSamplingRateInMillis, long activeSamplingRateInMillis) {
        this.idleDelayInMillis = idleDelayInMillis;
        this.idleSamplingRateInMillis = idleSamplingRateInMillis;
        this.activeSamplingRateInMillis = activeSamplingRateInMillis;
        start();        
    }
    
    @Override
    public void stop() {
        try {
            log.info("UserActivityWatcher stopped");
            super.stop();
        } catch (Exception e) {
            log.warn("Exception stopping user activity watcher! " + e, e);
        }
    }

    private synchronized void idle() {
        long diff = System.currentTimeMillis() - lastActivityTimeInMillis;
        // With the 5-minute default and 1-second sampling, idle fires on the first unchanged
        // sample at least 300000 ms after the last detected change; the idle flag then blocks
        // repeat notifications until activity returns.
        if (!idle && diff >= idleDelayInMillis) {
            log.trace("UserActivityWatcher idle");
            idle = true;
            for (IUserActivityListener l : getCopy())
                l.idle();
        }
    }

    private synchronized void active(long lastSampleResult) {
        // The activity time comes from the local clock at the moment the change is seen, not from
        // the driver's value, so the idle delay counts from the sample that detected the activity.
        lastActivityTimeInMillis = System.currentTimeMillis();
        this.lastSampleResult = lastSampleResult;
        if (idle) {
            log.trace("UserActivityWatcher active");
            idle = false;
            for (IUserActivityListener l : getCopy())
                l.active();
        }
    }

    @Override
    protected void doWork() throws Exception {
        synchronized (this) {
            long lastActivityTime = driver.getLastActivityTimeInMs();
            // lastSampleResult starts at 0, so if the driver's first reading is also 0 the first
            // sample goes to idle and, with the clock far past 0, fires idle at once.
            if (lastSampleResult == lastActivityTime)
                idle();
            else
                active(lastActivityTime);
            long waitTime = idle ? idleSamplingRateInMillis : activeSamplingRateInMillis;
            if (log.isTraceEnabled()) {
                log.trace("UserActivityWatcher waiting " + waitTime + "ms.");
            }
            // wait releases this monitor during the pause; by Object.wait semantics a sampling
            // rate of 0 waits until notified instead of polling.
            wait(waitTime);
        }
    }

    @Override
    protected boolean handleException(Throwable e) {
        log.warn("Exception in UserActivityWatcher.IdleWorker! " + e, e);
        return true;
    }

}
