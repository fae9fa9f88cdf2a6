package com.renrilin.time;

/**
 * Interruption is reported through the return value, not InterruptedException, so callers must
 * check the result.
 */
public interface ISleepService {

    /**
     * Similar to {@link Thread#sleep(long)}. It throws an {@link IllegalArgumentException} for
     * negative values of millis.
     * 
     * @param millis The length of time to sleep in milliseconds.
     * @return true if the thread was able to sleep for the given (or more) duration and false if the thread was interrupted
     *         and woken up before the given duration.
     * @throws IllegalArgumentException Thrown if millis is negative.
     */
    boolean sleep(long millis) throws IllegalArgumentException;
}
