/*
 * Measures wall-clock milliseconds from construction or reset until stop. elapsed holds -1 while
 * the watch runs, so getElapsed returns the live time until stop fixes a value.
 */
package com.renrilin.utils;

import java.io.Serializable;

/**
 * Simple stop watch utility class for tracking elapsed time in milliseconds.
 */
public class Stopwatch implements Serializable {
    private static final long serialVersionUID = 7858948392265953213L;

    private long start;
    private long stop;
    /**
     * -1 marks a running watch; a stop in the same millisecond as the start stores 0.
     */
    private long elapsed = -1;

    public Stopwatch() {
        this.reset();
    }

    public long reset() {
        this.start = System.currentTimeMillis();
        this.elapsed = -1;
        // reset always returns -1, the running marker.
        return this.elapsed;
    }

    /**
     * Calling stop again still measures from the same start, so later calls give larger values.
     */
    public long stop() {
        this.stop = System.currentTimeMillis();
        this.elapsed = this.stop - this.start;
        return this.elapsed;
    }

    public long getElapsed() {
        if (elapsed == -1)
            return System.currentTimeMillis() - this.start;
        else
            return this.elapsed;
    }

    public long getElapsedInSeconds() {
        // Integer division truncates, so 1999 ms reports 1 second.
        return this.getElapsed() / 1000;
    }

    @Override
    public String toString() {
        return Time.getLoggingElapsedTimeShortString(getElapsed());
    }

    public static void main(String[] args) throws Exception {
        System.out.println("starting stop watch and sleeping for 1500ms");

        Stopwatch stopw = new Stopwatch();
        Thread.sleep(1500);
        System.out.println("Total elapsed time is " + stopw.stop() + "ms");
        System.out.println("Friendly name test " + stopw);

        stopw = new Stopwatch();
        System.out.println("starting stop watch and sleeping for 4500ms");
        Thread.sleep(4500);
        System.out.println("Total elapsed time is " + stopw.stop() + "ms");
        System.out.println("Friendly name test " + stopw);
    }
}
