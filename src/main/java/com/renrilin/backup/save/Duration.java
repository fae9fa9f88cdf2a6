package com.renrilin.backup.save;

import java.io.Serializable;

/**
 * Time spent in one stage of a backup (reading, compressing, encrypting, receiving...) and the
 * bytes it handled, for the progress logs.
 */
public class Duration implements Serializable {

    private static final long serialVersionUID = -2104870516659418185L;

    private long time;
    private long bytes;

    public synchronized void addTime(long millis) {
        this.time += millis;
    }

    public synchronized void addTimeAndBytes(long millis, long numBytes) {
        this.time += millis;
        this.bytes += numBytes;
    }

    public synchronized long getTime() {
        return time;
    }

    public synchronized void reset() {
        this.time = 0;
        this.bytes = 0;
    }

    @Override
    public synchronized String toString() {
        // bytes per second over the time spent
        long rate = time > 0 ? bytes * 1000 / time : 0;
        return time + "ms/" + bytes + "B (" + rate + " B/s)";
    }
}
