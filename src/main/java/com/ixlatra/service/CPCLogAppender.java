package com.ixlatra.service;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.cpc.LogHandlerError;
import com.ixlatra.common.cpc.message.CPCLogMessage2;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.IDebugException;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that reports logged messages and errors to the CPC, either immediately or batched per interval.
 */
public class CPCLogAppender extends AppenderSkeleton {
    private static final Logger log = Logger.getLogger(CPCLogAppender.class.getName());
    /**
     * Upper bound, exclusive, of the random delay added to the batch interval: 1,800,000 ms.
     */
    private static final int MAX_DELAY = 1800000; // 30 minutes

    private final CPService app;
    private final boolean onlyThrown;
    private final long interval;
    private final long creationTimestamp = System.currentTimeMillis();

    /**
     * These totals are never reset and count from this appender's creation.
     */
    private int totalWarningCount;
    private int totalSevereCount;

    private long lastSendTimestamp = System.currentTimeMillis();
    /**
     * -1 means no random delay has been chosen yet for the current batch.
     */
    private long randomDelay = -1;

    /* ------------ */
    // member fields protected in synchronized block
    private int warningCount;
    private int severeCount;
    private Map<Integer, LogHandlerError> errors = new HashMap<Integer, LogHandlerError>();

    /* ------------ */

    public CPCLogAppender(CPService app, boolean onlyThrown, long interval) {
        super();
        this.app = app;
        this.onlyThrown = onlyThrown;
        this.interval = interval;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
     */
    @Override
    public void append(LoggingEvent event) {
        try {
            if (!isLoggable(event)) {
                // skip this event and return immediately. 
                return; //NOSONAR
            }

            CPCLogMessage2 request = null;
            RemotePeer cpc = null;
            // Only counting and message building happen under the lock. The send below runs
            // outside it, so other logging threads are not blocked on the network.
            synchronized (this) {
                // set the local vars that represent the logged message
                final Level level = event.getLevel();
                if (Level.WARN.equals(level)) {
                    ++warningCount;
                    ++totalWarningCount;
                } else if (Level.ERROR.equals(level)) {
                    ++severeCount;
                    ++totalSevereCount;
                }

                Throwable thrown = null;
                if (event.getThrowableInformation() != null) {
                    thrown = event.getThrowableInformation().getThrowable();
                    // Throwables with identical stack-trace chains share one entry and one count.
                    int hashCode = getHashCode(thrown);
                    LogHandlerError error = errors.get(hashCode);
                    if (error == null) {
                        error = new LogHandlerError(thrown);
                        errors.put(hashCode, error);
                    }
                    error.incrementCount();
                }

                // if the peer isn't ready, do nothing
                if (app.getPeer() == null) {
                    return; //NOSONAR
                }

                // determine if we should be sending the log message to the CPC.
                final boolean sendNow = (thrown == null) ||
                        (thrown instanceof IDebugException && ((IDebugException) thrown).isSendNow());
                final boolean expired = isExpired();

                // The batch is only checked when an event arrives, and it carries that event's
                // level.
                if (expired || sendNow) {
                    cpc = app.getPeer().getCPC();

                    // do nothing if not connected to the CPC.
                    if (cpc != null && cpc.isConnected()) { //NOSONAR IDENTICAL_EXPRESSIONS
                        final long myGuid = app.getMyGuid();
                        final Computer myComputer = app.getComputer(myGuid);
                        final Object[] objects = new Object[] { myComputer, app.getModel().getLicense(),
                                "Thread-" + event.getThreadName() };
                        final long version = CPVersion.getVersion();
                        Date now = new Date();
                        // Immediate sends leave the batch counters and errors untouched, even when
                        // the interval has also expired.
                        if (sendNow) {
                            // not batching
                            if (thrown != null) {
                                // this is a throwable request to the CPC.
                                DebugException e = new DebugException("[Service] " + event.getRenderedMessage() + ", now=" + now, thrown, objects);
                                request = new CPCLogMessage2(event.getRenderedMessage(), event.getLevel(), e, version);
                            } else {
                                // no throwable; just send the message immediately
                                request = new CPCLogMessage2(event.getRenderedMessage(), event.getLevel(), null, version);
                            }
                        } else {
                            // expired batch mode
                            String duration = Time.getElapsedTimeString(System.currentTimeMillis() - creationTimestamp);
                            String msg = "[Service] "
                                    + "warningCount=" + warningCount
                                    + ", severeCount=" + severeCount
                                    + ", now=" + now
                                    + ", lastSendTimestamp=" + new Date(lastSendTimestamp)
                                    + ", creationTimestamp=" + new Date(creationTimestamp)
                                    + ", duration=" + duration
                                    + ", totalWarningCount=" + totalWarningCount
                                    + ", totalSevereCount=" + totalSevereCount;
                            request = new CPCLogMessage2(msg, event.getLevel(), new DebugException(msg, objects), version);
                            // Copied so that clearing the map below does not empty the request's
                            // list.
                            request.setErrors(new ArrayList<LogHandlerError>(errors.values()));

                            // reset our state
                            warningCount = 0;
                            severeCount = 0;
                            // Resetting the delay makes the next batch pick a fresh random delay.
                            randomDelay = -1;
                            lastSendTimestamp = System.currentTimeMillis();
                            errors.clear();
                        }
                    }
                }
            }

            // with the cpc connection and a non-null request, send the request.
            if (request != null && cpc != null && cpc.isConnected()) {
                cpc.sendMessage(request);
            }

        } catch (PeerUnavailableException e) {
            // this isn't really anything to worry about.
            log.debug("Peer unavailable when sending error report to CPC."); //NOSONAR
        } catch (Throwable e) {
            log.warn("Unable to send error report to CPC, " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Generates a cheap hash code from the stack traces of an exception and its causes to identify unique errors.
     * Exceptions and their class do not define equals and hashCode
     * 
     * @return hash code
     */
    private int getHashCode(Throwable t) {
        StringBuilder s = new StringBuilder();
        int count = 0;
        // At most 10 throwables in the cause chain are read, which also stops cyclic cause chains.
        while (t != null && count < 10) {
            s.append(Arrays.asList(t.getStackTrace()));
            t = t.getCause();
            count++; // just to insure that we don't loop forever
        }

        return s.toString().hashCode();
    }

    /**
     * This method determines if we are older then the specified interval
     */
    private boolean isExpired() {
        long now = System.currentTimeMillis();
        // Once past the interval, sending also waits out the random delay. For example, an
        // interval of 3,600,000 plus a delay of 600,000 gives 4,200,000 ms since the last send.
        boolean expired = (now - lastSendTimestamp) > interval;

        if (expired) {
            if (randomDelay <= -1) {
                // generate a random delay so we don't stampede the CPC with a bunch of log messages all hitting at the same time.
                randomDelay = generateRandomDelay();
            }
            // include the random delay
            expired = (now - lastSendTimestamp) > (interval + randomDelay);
        }
        return expired;
    }

    /**
     * This method determines if the log event is loggable. It is loggable if we send all events, or if we only send
     * exceptions and this event contains exception data.
     */
    private boolean isLoggable(LoggingEvent event) {
        if (onlyThrown && event.getThrowableInformation() == null) {
            return false;
        }
        return true;
    }

    /**
     * this returns a random number between zero and MAX_DELAY.
     */
    private static long generateRandomDelay() {
        Random random = new Random();
        // The result lies in 0 to 1,799,999 ms.
        return random.nextInt(MAX_DELAY);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.AppenderSkeleton#close()
     */
    @Override
    public void close() {
        // don't close the peer
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.AppenderSkeleton#requiresLayout()
     */
    @Override
    public boolean requiresLayout() {
        // Messages are taken from the event's rendered text, so no layout is used.
        return false;
    }
}
