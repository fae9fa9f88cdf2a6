/*
 * Sleeps the current thread with Thread.sleep, rejecting negative durations and turning an
 * interruption into a false result instead of an exception.
 */
package com.renrilin.time.impl;

import com.renrilin.time.ISleepService;

public class SleepService implements ISleepService {

    @Override
    public boolean sleep(long millis) throws IllegalArgumentException {
        if (millis < 0) {
            throw new IllegalArgumentException("millis cannot be negative");
        }
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
