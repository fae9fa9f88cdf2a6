package com.renrilin.logging;

/**
 * Wrapper of {@link Logger} which will ignore log calls until the defined interval has passed.
 */
public class ThrottledLogger
{
    /**
     * The amount of time between allowing log messages to be logged by this throttled logger.
     */
    private final long logInterval;

    /**
     * The most recent time a log entry got logged.
     */
    private long timeLastLogged = 0;

    /**
     * The internal logger being decorated.
     */
    private final Logger log;
    
    /**
     * Constructor
     * 
     * @param log
     * @param logInterval
     */
    public ThrottledLogger(Logger log, long logInterval) {
        // The interval is in milliseconds, because it is compared with System.currentTimeMillis
        // differences.
        this.log = log;
        this.logInterval = logInterval;
    }

    /**
     * Simple warning method
     * 
     * @param message The simple message
     */
    public void warn(String message) {
        // shouldLog runs before the level check, so a call at a disabled level still uses up the
        // interval. Suppressed messages are dropped, not queued.
        if (shouldLog()) {
            log.warn(message);
        }
    }

    /**
     * Simple warning method with objects
     * 
     * @param message Simple message
     * @param objects Objects to be appened, replaced into message, or to help create a message
     */
    public void warn(String message, Object... objects) {
        if (shouldLog()) {
            log.warn(message, objects);
        }
    }

    /**
     * Simple info method
     * 
     * @param message The simple message
     */
    public void info(String message) {
        if (shouldLog()) {
            log.info(message);
        }
    }

    /**
     * Simple info method with objects
     * 
     * @param message Simple message
     * @param objects Objects to be appened, replaced into message, or to help create a message
     */
    public void info(String message, Object... objects) {
        if (shouldLog()) {
            log.info(message, objects);
        }
    }

    /**
     * Check if a message should be logged based on the last time the logger was allowed to log a message. If a message
     * should be logged, this method will set the last logged time to now.
     * 
     * @return true if the message can be logged at this time, false otherwise.
     */
    private boolean shouldLog() {
        long currentTime = System.currentTimeMillis();
        // The comparison is strict: with an interval of 1000, a message logged at t allows the
        // next one only from t+1001. timeLastLogged starts at 0, so the first call logs. If the
        // clock goes backwards, nothing logs until it passes the last logged time again.
        if ((currentTime - timeLastLogged) > logInterval) {
            // warn and info share this timestamp, so one throttle covers both levels.
            timeLastLogged = currentTime;
            return true;
        }

        return false;
    }
}
