/*
 * Tracks one pending request per string id, so a poller sends a new request for an id only after
 * the previous one is removed or has waited more than 20 seconds. Callers check isAllowed, add the
 * id when they send, and remove it when the reply arrives.
 */
package com.ixlatra.desktop.poller;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PollerThrottler {

    private static final Logger log = LoggerFactory.getLogger(PollerThrottler.class.getName());

    private static class Poll {
        private long sentTimestamp = Time.getNowInMillis();
        private int drops = 0;
    }

    private final String name;
    private final long maxWait;
    private final Map<String, Poll> pending;

    public PollerThrottler(final String name) {
        this.name = name;
        this.maxWait = 1000 * 20;
        this.pending = Collections.synchronizedMap(new HashMap<String, Poll>());
    }

    public boolean isAllowed(final String id) {
        // Locking the map makes lookup, timeout removal and drop counting one step against
        // concurrent add and remove. For example, an id added 5 s ago is refused and its drops
        // rise to 1; at 21 s it is logged, removed and allowed.
        synchronized (pending) {
            final Poll poll = pending.get(id);

            if (poll == null) {
                return true;
            }

            final long diff = Time.getNowInMillis() - poll.sentTimestamp;
            if (diff > maxWait) {
                log.info("*** THROTTLE TIMEOUT ({}-{}, {} drops in {})  ***", new Object[] {
                        name, id, poll.drops, Formatter.getDurationString(diff)
                });
                pending.remove(id);
                return true;
            }

            poll.drops++;
            return false;
        }
    }

    public void add(final String id) {
        pending.put(id, new Poll());
    }

    public void remove(final String id) {
        pending.remove(id);
    }

    public void clear() {
        pending.clear();
    }
}
