/*
 * Reports when the user last gave input on a Mac by calling the native idletime function and
 * subtracting its milliseconds-since-activity from the current clock. The result is cached in one
 * field and replaced only when it moves by more than a second, so repeated polls return a stable
 * value. The main method feeds the driver to a UserActivityWatcher with a logging listener for
 * manual testing.
 */
package com.renrilin.os.mac.activity;

import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.activity.IUserActivityListener;
import com.renrilin.activity.UserActivityWatcher;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.Function;
import com.jniwrapper.Library;
import com.jniwrapper.UInt64;

import java.util.Date;

import org.apache.log4j.Level;

public class UserActivityDriver implements IUserActivityDriver {

    private final static Logger log = LoggerFactory.getLogger(UserActivityDriver.class.getName());

    private final Library lib;

    /**
     * Value returned by the previous call; starting at 0 means the first call always stores a
     * fresh time.
     */
    private long lastActivityTimeInMs = 0;

    public UserActivityDriver() {
        // load the idletime library built for our architecture.
        final String libName = SystemProperties.isArch64bit() ? "idletime64" : "idletime";
        this.lib = new Library(libName);
        System.out.println(libName + " loaded");

        log.info("Mac UserActivityDriver constructed.");
    }

    @Override
    public long getLastActivityTimeInMs() {
        UInt64 msSinceLastActivity = new UInt64();
        // call the idletime function
        Function f = this.lib.getFunction("idletime");
        // The native call writes its result into the UInt64 passed as an out-parameter.
        f.invoke(msSinceLastActivity);

        // get the result that was passed into the function as a parameter
        long msSince = msSinceLastActivity.getValue();
        // For example, now = 10,000,000 and msSince = 3,000 give 9,997,000.
        long tmpLastActivityTimeInMs = System.currentTimeMillis() - msSince;

        // check if it the value the same as the last one we returned (within 1 second)
        boolean lastIsSame = lastActivityTimeInMs >= tmpLastActivityTimeInMs - 1000
            && lastActivityTimeInMs <= tmpLastActivityTimeInMs + 1000;

        // With a stored 9,997,400 and a new 9,997,000, the gap is within 1000 ms, so the stored
        // value is kept and callers see no change from sampling jitter.
        if (lastIsSame) {
            // don't return the new value, return the last value we sent back
        } else {
            // update the value to return
            this.lastActivityTimeInMs = tmpLastActivityTimeInMs;
        }
        if (log.isTraceEnabled()) {
            log.trace((lastIsSame ? "Reusing same last active time." : "New last active time.")
                + " lastActivityTimeInMs=" + tod(lastActivityTimeInMs) + ", msSince=" + msSince
                + ", tmpLastActivityTimeInMs=" + tod(tmpLastActivityTimeInMs));
        }
        return UserActivityDriver.this.lastActivityTimeInMs;
    }

    /**
     * Shows both raw milliseconds and a readable date in trace output.
     */
    private final static String tod(long ts) {
        return ts + " (" + new Date(ts) + ")";
    }

    public static void main(String[] args) {
        TestLibPath.addTestDir();

        // configure logging
        Layout42.configureConsoleOnly(Level.TRACE);
        Logger log = LoggerFactory.getLogger(UserActivityDriver.class.getName());

        System.setProperty("c42.system.build.env", "dev");

        UserActivityWatcher watcher = new UserActivityWatcher(new UserActivityDriver());
        watcher.addListener(new IUserActivityListener() {
            public void active() {
                log.info("++++++++++ User is ACTIVE ++++++++++ ");
            }

            public void idle() {
                log.info("++++++++++ User is IDLE ++++++++++ ");
            }
        });
        // The watcher is given a 5-second idle delay and 1-second sampling for both states.
        long idleDelay = 5000;
        long idleSampleRate = 1000;
        long activeSampleRate = 1000;
        watcher.start(idleDelay, activeSampleRate, idleSampleRate);
        // keep the program from exiting on its own.
        Object[] monitor = new Object[0];
        synchronized (monitor) {
            try {
                // No code notifies this monitor, so only an interrupt ends the wait.
                monitor.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
