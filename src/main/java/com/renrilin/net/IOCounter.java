package com.renrilin.net;

import com.renrilin.utils.Counter;

/**
 * Bytes read and written through one connection (or a whole factory), with their rates and the
 * rate limits set on them; a limit of zero or less means unlimited.
 */
public class IOCounter {
    private static final long RATE_INTERVAL = 1000L;
    private static final int NUM_RATES_FOR_AVG = 10;

    private final Counter readCounter = new Counter(RATE_INTERVAL, NUM_RATES_FOR_AVG);
    private final Counter writeCounter = new Counter(RATE_INTERVAL, NUM_RATES_FOR_AVG);
    private volatile long readRateLimit;
    private volatile long writeRateLimit;

    public IOCounter() {
    }

    public void addRead(long bytes, long now) {
        readCounter.add(bytes, now);
    }

    public void addWrite(long bytes, long now) {
        writeCounter.add(bytes, now);
    }

    public Counter getReadCounter() {
        return readCounter;
    }

    public Counter getWriteCounter() {
        return writeCounter;
    }

    public long getReadRateLimit() {
        return readRateLimit;
    }

    public void setReadRateLimit(long readRateLimit) {
        this.readRateLimit = readRateLimit;
    }

    public long getWriteRateLimit() {
        return writeRateLimit;
    }

    public void setWriteRateLimit(long writeRateLimit) {
        this.writeRateLimit = writeRateLimit;
    }
}
