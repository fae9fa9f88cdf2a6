/*
 * Runs a fixed pool of worker threads that take packets from the inherited queue and pass each
 * message in a packet to that message's session. It also gathers per-worker timing into throughput
 * stats at intervals. start() must run first: it builds the worker array and only then registers
 * the system check, which walks that array on every call. close() shuts the queue and unregisters
 * the check. Each worker adds up handling time, waiting time and message counts under its own
 * monitor. MessageQueueStats drains those per-interval values under the same monitor, and the
 * check interrupts any worker that has spent an hour on one message.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.renrilin.utils.Counter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.text.DecimalFormat;

class MessageQueue extends Queue<MessageQueuePacket> {

    private static final Logger log = LoggerFactory.getLogger(MessageQueue.class.getName());

    /**
     * Keys for optional system properties, each with a default applied where it is read: stats
     * delay 60 s, check delay 5 min, rate interval 60 s, and 5 rates for the average.
     */
    private interface Properties {

        String STATS_DELAY = "c42.messageQueue.statsDelay";

        String CHECK_DELAY = "c42.messageQueue.checkDelay";

        String RATE_INTERVAL = "c42.messageQueue.rateInterval";

        String NUM_RATES = "c42.messageQueue.numRatesForAverage";

    }

    private final String name;

    private final int numWorkers;

    /**
     * Null until start() runs; it is then sized to numWorkers and never replaced.
     */
    private MessageWorker workers[];

    /**
     * Built with the queue, so its delays are fixed at construction, but it is only registered
     * with SystemWatcher in start(), after the workers array exists.
     */
    private final MessageQueueSystemCheck systemCheck = new MessageQueueSystemCheck(this);

    MessageQueue(String name, int numWorkers) {
        this.name = name;
        this.numWorkers = numWorkers;
    }

    void start() {
        // create and start workers...
        this.workers = new MessageWorker[this.numWorkers];
        for (int i = 0; i < this.numWorkers; i++) {
            // Thread names take the form MQ-<name>-<index>; for example, queue "in" with 2 workers
            // gives MQ-in-0 and MQ-in-1.
            MessageWorker worker = new MessageWorker("MQ-" + this.name + "-" + i, this);
            this.workers[i] = worker;
            worker.start();
        }

        // Watch and log stats...
        SystemWatcher.addSystemCheck(this.systemCheck);
    }

    @Override
    public void close() {
        // The queue is closed before the check is removed, so a check that runs in between sees
        // isClosed() and returns false.
        super.close();
        // Stop watching stats...
        SystemWatcher.removeSystemCheck(this.systemCheck);
    }

    /**
     * Handles one packet per handle() call on its own thread. Its stats are written here and read
     * or reset by the system check thread, which is why handling is volatile and the time and
     * count accumulators only change inside synchronized(this).
     */
    private static class MessageWorker extends QueueWorker<MessageQueuePacket> {

        // Stats...
        volatile boolean handling;

        /**
         * Set at the start of each handle() and again before each message, so the stall check
         * measures time spent on the current message rather than on the whole packet.
         */
        long handlingStartTime = System.currentTimeMillis();

        /**
         * Restarted when handle() finishes; the gap until the next handle() is added to
         * waitingTime as idle time.
         */
        long waitingStartTime = System.currentTimeMillis();

        /**
         * Session and message currently being handled, read by the stall check and by toString();
         * message is cleared after each packet.
         */
        private Session session;

        private IMessage message;

        /**
         * Milliseconds accumulated since the stats last drained them; appendWorkerStats adds
         * handlingTime and waitingTime to its counters and zeroes them.
         */
        private long handlingTime;

        private long waitingTime;

        /**
         * Cumulative and never reset, unlike numMessagesSinceLast, which appendWorkerStats zeroes
         * on every drain.
         */
        private int totalNumMessages;

        private int numMessagesSinceLast;

        public MessageWorker(String threadName, MessageQueue queue) {
            super(threadName, queue);
        }

        @Override
        protected void handle(MessageQueuePacket packet) {
            // Cleared first, so a stall report made during this packet never blames the previous
            // packet's session.
            this.session = null;
            this.handlingStartTime = System.currentTimeMillis();
            this.handling = true;
            synchronized (this) {
                // Adds the idle time since the previous packet ended; for example, a finish at
                // t=1000 and this start at t=4000 adds 3000 ms.
                this.waitingTime += (System.currentTimeMillis() - this.waitingStartTime);
            }
            Session s = null;
            try {
                // See how long the message was enqueued...
                if (MessageQueue.log.isInfoEnabled()) {
                    logEnqueuedTime(packet);
                }

                // Invoke a locally registered handler to process the message
                int numMessages = packet.messages.size();
                for (int i = 0; i < numMessages; i++) {
                    this.message = packet.messages.get(i);
                    s = message.getSession();
                    // A message without a session is skipped, but the rest of the packet is still
                    // processed.
                    if (s == null) {
                        MessageQueue.log
                                .warn("MessageWorker.handle(): No session for message " + this.message + ", " + this);
                        continue;
                    }

                    // Verify session is not inactive...
                    if (s.isClosed()) {
                        // Message is not stale, but session is...
                        MessageQueue.log.info("MessageWorker.handle(): Session is closed! message " + this.message + ", "
                                + s + ", " + this);
                        // Once a session is found closed, the remaining messages of the packet are
                        // dropped, yet messagesHandled() below still runs.
                        break;
                    }

                    this.session = s;
                    this.handlingStartTime = System.currentTimeMillis();
                    // Marks the connection as read at the moment the handler starts, before
                    // receiveMessage runs.
                    packet.connection.setLastReadTime(this.handlingStartTime);
                    s.receiveMessage(this.message); // handle
                    long duration = (System.currentTimeMillis() - this.handlingStartTime);
                    // Updated under the worker's monitor so that appendWorkerStats cannot zero
                    // these totals in the middle of an increment.
                    synchronized (this) {
                        this.handlingTime += duration;

                        // For stats...
                        this.totalNumMessages++;
                        this.numMessagesSinceLast++;
                    }

                    if (MessageQueue.log.isInfoEnabled()) {
                        logHandlingTime(s, duration);
                    }
                }

                // Reached only when no message threw; after an exception the connection is not
                // marked handled.
                packet.connection.messagesHandled(); // Mark messages handled...

            } catch (Throwable e) {
                // s holds the session of the message that failed, or null if the failure came
                // before any message had a session; only that one session is closed.
                String msg = "Caught exception handling message(s)!  Closing session=" + s + ", " + this;
                MessageQueue.log.error(msg, new DebugException(msg, e));
                // Close the session to avoid possibly invalid or inconsistent
                // state!!!
                if (s != null) {
                    try {
                        s.close();
                    } catch (Throwable t) {
                        // A failure while closing is printed, not rethrown, so the worker goes on
                        // taking packets.
                        t.printStackTrace();
                    }
                }
            } finally {
                // Runs on every exit path, so handling is cleared and the idle timer restarts even
                // after an exception.
                this.handling = false;
                this.message = null; // For stats...
                this.waitingStartTime = System.currentTimeMillis();
            }
        }

        /**
         * Measures the delay from packet.enqueuedTime to the start of handling. With trace on, any
         * delay over 1 s is traced; with trace off, the nested branches reach the info log only
         * above 30 s, so 12000 ms logs nothing.
         */
        private void logEnqueuedTime(MessageQueuePacket packet) {
            long duration = System.currentTimeMillis() - packet.enqueuedTime;
            if (duration > 1000) {
                if (MessageQueue.log.isTraceEnabled()) {
                    MessageQueue.log.trace("MW:: Message dequeuing took > 1 second - duration(ms)=" + duration
                            + ", #messages=" + packet.messages.size() + ", session=" + packet.connection.getSession()
                            + ", " + this);
                } else if (duration > 10000) {
                    if (MessageQueue.log.isTraceEnabled()) {
                        MessageQueue.log.trace("MW:: Message dequeuing took > 10 seconds - duration(ms)=" + duration
                                + ", #messages=" + packet.messages.size() + ", session="
                                + packet.connection.getSession() + ", " + this);
                    } else if (duration > 30000) {
                        MessageQueue.log.info("MW:: Message dequeuing took > 30 seconds - duration(ms)=" + duration
                                + ", #messages=" + packet.messages.size() + ", session="
                                + packet.connection.getSession() + ", " + this);
                    }
                }
            }
        }

        /**
         * Same branch structure as logEnqueuedTime, applied to the duration of one receiveMessage
         * call.
         */
        private void logHandlingTime(Session s, long duration) {
            if (duration > 1000) {
                if (MessageQueue.log.isTraceEnabled()) {
                    MessageQueue.log.trace("MW:: Message handling took > 1 second - duration(ms)=" + duration
                            + ", sessionId=" + s.getSessionId() + ", message=" + this.message + ", " + this);
                } else if (duration > 10000) {
                    if (MessageQueue.log.isTraceEnabled()) {
                        MessageQueue.log.trace("MW:: Message handling took > 10 seconds - duration(ms)=" + duration
                                + ", sessionId=" + s.getSessionId() + ", message=" + this.message + ", " + this);
                    } else if (duration > 30000) {
                        MessageQueue.log.info("MW:: Message handling took > 30 seconds - duration(ms)=" + duration
                                + ", sessionId=" + s.getSessionId() + ", message=" + this.message + ", " + this);
                    }
                }
            }
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("MessageWorker[");
            buffer.append(super.getName());
            buffer.append(", handling = ").append(this.handling);
            buffer.append(", handlingStartTime = ").append(this.handlingStartTime);
            buffer.append(", waitingStartTime = ").append(this.waitingStartTime);
            buffer.append(", handlingTime = ").append(this.handlingTime);
            buffer.append(", waitingTime = ").append(this.waitingTime);
            buffer.append(", totalNumMessages = ").append(this.totalNumMessages);
            buffer.append(", numMessagesSinceLast = ").append(this.numMessagesSinceLast);
            buffer.append("]");
            return buffer.toString();
        }

    }

    /**
     * To watch the throughput of the MQ
     */
    private static class MessageQueueSystemCheck implements ISystemCheck {

        /**
         * Returned by getDelay(), and also the base for sleep detection in wasAsleep().
         */
        private final long statsDelay;

        /**
         * Minimum gap between stall scans and STATS log lines; the default is 5 minutes.
         */
        private final long checkDelay;

        private final MessageQueue mq;

        /**
         * Updated in the finally block after every call, whether or not stats were gathered.
         */
        private long lastCheckTimestamp = System.currentTimeMillis();

        private long lastCheckStalledTimestamp = System.currentTimeMillis();

        private MessageQueueStats stats = new MessageQueueStats();

        public MessageQueueSystemCheck(MessageQueue mq) {
            this.statsDelay = SystemProperties.getOptionalLong(Properties.STATS_DELAY, 60 * 1000);
            this.checkDelay = SystemProperties.getOptionalLong(Properties.CHECK_DELAY, 5 * 60 * 1000);
            this.mq = mq;
        }

        public long getDelay() {
            return this.statsDelay;
        }

        /**
         * Returns false once the queue is closed, otherwise true. Each call that does not follow a
         * sleep drains every worker's interval stats into stats. The stall scan and the STATS log
         * line happen only when checkDelay has passed since the last scan.
         */
        public boolean performCheck() {
            try {
                if (this.mq.isClosed()) {
                    return false; // No longer monitoring...
                }

                // See if we just woke up...
                boolean wasAsleep = wasAsleep();

                if (!wasAsleep) {
                    // Show current stats...
                    this.stats.resetMsgCounts();
                    for (MessageWorker worker : this.mq.workers) {
                        this.stats.appendWorkerStats(worker);
                    }

                    // Check?
                    boolean check = (System.currentTimeMillis() - this.lastCheckStalledTimestamp > this.checkDelay);

                    // See if any MessageWorkers are stalled...
                    if (check) {
                        for (MessageWorker worker : this.mq.workers) {
                            if (worker.handling) {
                                long now = System.currentTimeMillis();
                                // The threshold is 3600000 ms; a worker whose current message
                                // started at least an hour ago is interrupted.
                                if (now - worker.handlingStartTime >= 60 * 60 * 1000) {
                                    // Odd case...
                                    String msg = "MW:: MessageWorker has stalled?! Started handling >= 60 minutes ago. "
                                            + "duration(ms)=" + (now - worker.handlingStartTime)
                                            + " Interrupting and closing session! - message=" + worker.message
                                            + ", session=" + worker.session + ",  worker=" + worker;
                                    MessageQueue.log.warn(msg, new DebugException(
                                            msg + ", " + "THREADS: " + ThreadUtils.dumpThreads(true)));
                                    // The session is captured before the interrupt, so the close
                                    // targets the session the worker was stuck on.
                                    Session session = worker.session;
                                    worker.interrupt();
                                    if (session != null) {
                                        session.close(); // Close session!
                                    }
                                } else if (MessageQueue.log.isDebugEnabled()) {
                                    MessageQueue.log.debug("MW:: MessageWorker is handling - " + worker);
                                }
                            }
                        }
                        // The timestamp is taken after the scan, so the next scan waits a full
                        // checkDelay from this point.
                        this.lastCheckStalledTimestamp = System.currentTimeMillis();
                        MessageQueue.log.info("MW:: STATS:" + this.mq.name + ": numWorkers=" + this.mq.workers.length
                                + ", queue.size=" + this.mq.size() + ", " + this.stats);
                    }
                }

                return true;
            } finally {
                this.lastCheckTimestamp = System.currentTimeMillis();
            }
        }

        private boolean wasAsleep() {
            // Simple check: Take the time between invocations
            // and see if it is 2.5 times the delay...
            // If so then the PC may have been off-line...
            long now = System.currentTimeMillis();
            // With statsDelay 60000, a gap over 150000 ms counts as asleep. That round skips
            // draining, so the workers' accumulated times carry over into the next round.
            return (now - this.lastCheckTimestamp > (2.5 * this.statsDelay));
        }

    }

    /**
     * To keep track of the MessageQueue stats.
     */
    private static class MessageQueueStats {

        // Stats...
        private int totalNumMessages;

        /**
         * After each round, totalNumMessages is the sum of the workers' cumulative counts and this
         * is the sum of their per-interval counts; resetMsgCounts zeroes both first.
         */
        private int numMessagesSinceLast;

        /**
         * Fed with each worker's drained milliseconds; built from the rate interval (default 60000
         * ms) and the number of rates averaged (default 5).
         */
        private final Counter handling;

        private final Counter waiting;

        public MessageQueueStats() {
            // Counters...
            long rateInterval = SystemProperties.getOptionalLong(Properties.RATE_INTERVAL, 60 * 1000);
            int numRatesForAvg = SystemProperties.getOptionalInt(Properties.NUM_RATES, 5);
            this.handling = new Counter(rateInterval, numRatesForAvg);
            this.waiting = new Counter(rateInterval, numRatesForAvg);
        }

        void resetMsgCounts() {
            this.totalNumMessages = 0;
            this.numMessagesSinceLast = 0;
        }

        void appendWorkerStats(MessageWorker w) {
            // Locks the worker so the reads and resets happen as one step relative to the worker's
            // own increments in handle().
            synchronized (w) {
                this.totalNumMessages += w.totalNumMessages;
                this.numMessagesSinceLast += w.numMessagesSinceLast;
                long now = System.currentTimeMillis();
                this.handling.add(w.handlingTime, now);
                this.waiting.add(w.waitingTime, now);
                // Reset...
                w.handlingTime = 0;
                w.waitingTime = 0;
                w.numMessagesSinceLast = 0;
            }
        }

        @Override
        public String toString() {
            DecimalFormat df = new DecimalFormat("0.000");
            StringBuilder builder = new StringBuilder("MessageQueueStats[");
            builder.append("num=").append(this.totalNumMessages);
            builder.append(", numSinceLast=").append(this.numMessagesSinceLast);
            double avgHandling = this.handling.getAverageRate();
            double avgWaiting = this.waiting.getAverageRate();
            builder.append(", handling=").append(this.handling);
            builder.append(", waiting=").append(this.waiting);
            // The ratio from MathUtils.getRatio of the average handling and waiting rates,
            // formatted to three decimals, such as 0.250.
            builder.append(", workload=").append(df.format(MathUtils.getRatio(avgHandling, avgWaiting)));
            builder.append("]");
            return builder.toString();
        }
    }
}
