package com.ixlatra.service.backup;

import com.renrilin.backup.RunWindow;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.text.ParseException;
import java.util.Date;

/**
 * Starts and stops the backup manager: it runs while the system is not paused and the inbound run
 * window is open. A pause ends by itself at the resume time. Busy and battery states are only
 * held here; the backup engine reads them.
 */
public class BackupSchedule implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(BackupSchedule.class.getName());

    private static final long DELAY = Time.MINUTE;

    private final BackupController backup;

    private RunWindow runWindow = new RunWindow();
    private boolean started;
    private boolean running;
    private boolean systemPaused;
    private long resumeSystemTime;
    private boolean systemBusy;
    private boolean batteryBlocked;

    public BackupSchedule(BackupController backup) {
        this.backup = backup;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    /**
     * Begins scheduling (again after a set up); the next check starts the backup manager if the
     * schedule allows, with force that check runs right away.
     */
    public synchronized void start(boolean force) {
        started = true;
        running = false;
        if (force) {
            performCheck();
        }
    }

    private boolean withinRunWindow() {
        try {
            return runWindow.within();
        } catch (ParseException e) {
            // As BackupSet does: a window that can't be parsed lets the backup run.
            log.warn("Unable to parse the run window " + runWindow);
            return true;
        }
    }

    /**
     * Ends a pause whose time is up, then starts or stops the backup manager as the schedule says.
     */
    @Override
    public boolean performCheck() {
        boolean start;
        boolean stop;
        synchronized (this) {
            if (!started) {
                return true;
            }
            if (systemPaused && resumeSystemTime > 0 && Time.getNowInMillis() >= resumeSystemTime) {
                log.info("Pause is over, resuming the system.");
                systemPaused = false;
                resumeSystemTime = 0;
            }
            boolean shouldRun = !systemPaused && (runWindow.isAlwaysRun() || withinRunWindow());
            start = shouldRun && !running;
            stop = !shouldRun && running;
            running = shouldRun;
        }
        if (start) {
            log.info("Schedule starts the backup. " + this);
            backup.start();
        } else if (stop) {
            log.info("Schedule stops the backup. " + this);
            backup.stop();
        }
        return true;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public void setRunWindow(RunWindow runWindow, boolean immediately) {
        synchronized (this) {
            this.runWindow = runWindow;
        }
        if (immediately) {
            performCheck();
        }
    }

    /**
     * Pauses the system for the given time; immediately stops the backup now rather than at the
     * next check.
     */
    public void pauseSystem(long durationInMillis, boolean immediately) {
        synchronized (this) {
            systemPaused = true;
            resumeSystemTime = Time.getNowInMillis() + durationInMillis;
            log.info("Pause system until " + new Date(resumeSystemTime));
        }
        if (immediately) {
            performCheck();
        }
    }

    public void resumeSystem(boolean immediately) {
        synchronized (this) {
            systemPaused = false;
            resumeSystemTime = 0;
            log.info("Resume system.");
        }
        if (immediately) {
            performCheck();
        }
    }

    public synchronized boolean isSystemPaused() {
        return systemPaused;
    }

    /** 0 when not paused. */
    public synchronized long getResumeSystemTime() {
        return resumeSystemTime;
    }

    public synchronized boolean isSystemBusy() {
        return systemBusy;
    }

    public synchronized void setSystemBusy(boolean systemBusy) {
        this.systemBusy = systemBusy;
    }

    public synchronized boolean isBatteryBlocked() {
        return batteryBlocked;
    }

    public synchronized void setBatteryBlocked(boolean batteryBlocked) {
        this.batteryBlocked = batteryBlocked;
    }

    public void log() {
        log.info(toString());
    }

    @Override
    public synchronized String toString() {
        return "BackupSchedule[running=" + running + ", systemPaused=" + systemPaused + ", resumeSystemTime=" + resumeSystemTime
                + ", systemBusy=" + systemBusy + ", batteryBlocked=" + batteryBlocked + ", runWindow=" + runWindow + "]";
    }
}
