/*
 * Tracks which super peer each client guid connects to, which clients have a discovery pending,
 * and short ids that stand in for super peer guids. add records a client's super peer id and ends
 * its pending discovery, and discover opens a discovery only for clients missing from the connect
 * cache. Once start is called, a CleanupWorker pass marks timed-out discoveries as NotDiscovered
 * and empties all three caches after the clear interval. Each pass also waits CLEANUP_INTERVAL.
 * Each inner cache locks its own methods separately.
 */
package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.SystemProperties;

import gnu.trove.map.hash.TLongLongHashMap;
import gnu.trove.map.hash.TLongShortHashMap;

/**
 * This class deals with maintaining various caches needed for discovery.
 * 
 */
final class PeerConnectStateCache
{
    // //////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////// Types
    // //////////////////////////////////////////////////////////////////////////
    public interface Discovery {
        /**
         * Equals Short.MIN_VALUE; it is stored for clients whose discovery timed out, and
         * getSuperPeerGuidForClient returns it widened to long.
         */
        short NotDiscovered = -32768;
    }

    // //////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////// Members
    // //////////////////////////////////////////////////////////////////////////
    private static final Logger log = LoggerFactory.getLogger(PeerConnectStateCache.class.getName());

    /**
     * Initial capacity and load factor apply only to the connect cache map.
     */
    private static final int CACHE_INIT_CAPACITY = 10000;
    private static final float CACHE_LOAD_FACTOR = 0.9f;
    /**
     * Sets the wait after each cleanup pass and is the smallest discover timeout that is accepted.
     */
    private static final long CLEANUP_INTERVAL = 2000L; // wakeup every 2 seconds

    private final CleanupWorker worker;

    /**
     * A map of guid-to-short. The guid is the guid of the client (client guid).
     * The short is the id of the super peer that connects to the specified
     * client guid.
     */
    private final ConnectCache connectCache = new ConnectCache();
    /**
     * A map of guid-to-long. The guid is the guid of the client (client guid).
     * The long is the time the discovery for that client guid was requested.
     */
    private final DiscoveryCache discoveryCache = new DiscoveryCache();
    /**
     * A map of long-to-long. Maps the guid of the super peer to a 2-byte
     * integer id, and the negated id back to the guid.
     */
    private final SuperPeerIdCache superPeerCache = new SuperPeerIdCache();

    /**
     * Time of the last clear; it is set at construction, so the first full clear comes one clear
     * interval after creation.
     */
    private long cacheClearedTz;

    // //////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////// Constructor
    // /////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////

    PeerConnectStateCache()
    {
        this.cacheClearedTz = System.currentTimeMillis();
        // The worker is only created here; it runs once start is called.
        this.worker = new CleanupWorker();
        log.info("PCC:: PeerConnectStateCache CONSTRUCTED. enabled=" + this.isEnabled());
    }

    // //////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////// Public
    // /////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////

    boolean isEnabled()
    {
        // The property is read on each call, so a change takes effect the next time this is
        // called.
        boolean enabled = SystemProperties.getOptionalBoolean(Property.ENABLED, Property.ENABLED_DEFAULT);
        return enabled;
    }

    void start()
    {
        this.worker.start(true);
    }

    void stop()
    {
        // Only Error is caught and printed here; a RuntimeException from stop propagates and skips
        // the clear.
        try {
            this.worker.stop();
            clear();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    void clear()
    {
        this.connectCache.clear();
        this.discoveryCache.clear();
        this.superPeerCache.clear();
        // Resetting this restarts the clear-interval countdown, whether the worker or a caller did
        // the clearing.
        this.cacheClearedTz = System.currentTimeMillis();
        log.info(msg("PEER CACHE CLEARED"));
    }

    void add(long clientGuid, long superPeerGuid)
    {
        if (log.isTraceEnabled()) {
            log.trace(msg("Remote peer added. clientGuid=" + clientGuid + ", superPeerGuid=" + superPeerGuid));
        }
        // Returns the existing id for a known super peer, otherwise a new one.
        short id = this.superPeerCache.addPeer(superPeerGuid);
        this.connectCache.add(clientGuid, id);
        // Dropping the pending discovery keeps the cleanup pass from later marking this client as
        // NotDiscovered.
        this.discoveryCache.remove(clientGuid);
    }

    long getSuperPeerGuidForClient(long clientGuid)
    {
        // An unknown client reads as Trove's default 0 and yields -1; a timed-out client yields
        // -32768; an id above 0 is turned back into its super peer guid.
        long superPeerGuid = -1;
        short id = this.connectCache.getId(clientGuid);
        if (id > 0) {
            superPeerGuid = this.superPeerCache.getGuid(id);
        } else if (id == Discovery.NotDiscovered) {
            return Discovery.NotDiscovered;
        }
        return superPeerGuid;
    }

    boolean discover(long clientGuid)
    {
        boolean ok = false;
        // A client already in the connect cache, including one marked NotDiscovered, gets no new
        // discovery until the caches are cleared; this also returns false when a discovery is
        // already pending.
        if (!this.connectCache.contains(clientGuid)) {
            ok = this.discoveryCache.add(clientGuid);
        }
        if (log.isTraceEnabled()) {
            log.trace(msg("Discover requested. ok=" + ok + ", clientGuid=" + clientGuid));
        }
        return ok;
    }

    void log()
    {
        log.info("PCC.connectCache.size=" + this.connectCache.size());
        log.info("PCC.discoveryCache.size=" + this.discoveryCache.size());
        log.info("PCC.superPeerCache.size=" + this.superPeerCache.size());
    }

    // //////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////// Private
    // //////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////

    private String msg(String message)
    {
        // Appending toString lets every log line carry the current cache sizes.
        return "PCC:: " + message + "; " + this;
    }

    @Override
    public String toString()
    {
        // show length of all the member lists and stuff
        StringBuilder buffer = new StringBuilder();
        buffer.append("PeerConnectStateCache[");
        buffer.append("connectCache.size = ").append(this.connectCache.size());
        buffer.append(", discoveryCache.size = ").append(this.discoveryCache.size());
        buffer.append(", superPeerCache.size = ").append(this.superPeerCache.size());
        buffer.append(", cacheClearedTz = ").append(this.cacheClearedTz);
        buffer.append("]");
        return buffer.toString();
    }

    private void cleanupExpiredDiscoveries() throws Exception
    {
        long discoverTimeout = SystemProperties.getOptionalLong(Property.DISCOVER_TIMEOUT,
            Property.DISCOVER_TIMEOUT_DEFAULT);
        // A configured timeout below 2000 ms is replaced by the 10000 ms default rather than
        // raised to 2000; for example, 500 becomes 10000.
        if (discoverTimeout < CLEANUP_INTERVAL) {
            discoverTimeout = Property.DISCOVER_TIMEOUT_DEFAULT;
        }
        long now = System.currentTimeMillis();
        // Keys are copied under the discovery cache lock. If add removes a guid after this copy,
        // getTimestamp returns 0 and the guid counts as expired. notDiscovered then finds it in
        // the connect cache and leaves it unchanged.
        long[] guids = this.discoveryCache.getGuids();
        for (int i = 0; i < guids.length; i++) {
            long guid = guids[i];
            long timestamp = this.discoveryCache.getTimestamp(guid);
            // With a 10000 ms timeout and a request at time 1000, the entry expires at now 11001,
            // where the difference of 10001 exceeds 10000.
            boolean expired = (now - timestamp) > discoverTimeout;
            if (expired) {
                // The client is marked before its pending entry is removed.
                this.connectCache.notDiscovered(guid);
                this.discoveryCache.remove(guid);
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////// Inner Classes
    // ////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////

    private final class CleanupWorker
        extends AWorker
    {
        public CleanupWorker()
        {
            super("PCC.CleanupWrk");
        }

        @Override
        protected void doWork() throws Throwable
        {
            // clean up discovered
            PeerConnectStateCache.this.cleanupExpiredDiscoveries();

            // clean up all caches periodically to prevent caches from
            // growing without end
            long clearInterval = SystemProperties.getOptionalLong(Property.CLEAR_INTERVAL,
                Property.CLEAR_INTERVAL_DEFAULT);
            // Anything under one minute falls back to the default of seven days.
            if (clearInterval < 60000L) {
                clearInterval = Property.CLEAR_INTERVAL_DEFAULT;
            }
            // This reads cacheClearedTz from the worker thread.
            boolean expired = (System.currentTimeMillis() - cacheClearedTz) > clearInterval;
            if (expired) {
                PeerConnectStateCache.log.info(PeerConnectStateCache.this.msg("CLEARING CACHE. clearInterval="
                    + clearInterval + ", cacheClearedTz=" + cacheClearedTz));
                PeerConnectStateCache.this.clear();
            }
        }

        @Override
        protected void delay() throws InterruptedException
        {
            super.delay();
            synchronized (this) {
                long delay = CLEANUP_INTERVAL;
                // Waits on the worker itself for up to CLEANUP_INTERVAL; a notify on the worker,
                // or a spurious wakeup, ends the wait early.
                this.wait(delay);
            }
        }

        @Override
        protected boolean handleException(Throwable e)
        {
            // Every Throwable from a pass is wrapped with the cache sizes in its message and
            // logged as a warning.
            DebugException d = new DebugException(PeerConnectStateCache.this.msg("Exception in DiscoverCleanupWorker "
                + e), e);
            PeerConnectStateCache.log.warn(d.getMessage(), d);
            return true;
        }

    }

    private final class ConnectCache
    {
        /**
         * Maps a client guid to a super peer id or to NotDiscovered; a missing key reads as 0.
         */
        private final TLongShortHashMap cache = new TLongShortHashMap(CACHE_INIT_CAPACITY, CACHE_LOAD_FACTOR);

        synchronized void add(long guid, short id)
        {
            this.cache.put(guid, id);
        }

        synchronized short getId(long guid)
        {
            return this.cache.get(guid);
        }

        synchronized boolean contains(long guid)
        {
            return this.cache.contains(guid);
        }

        /**
         * Writes the marker only for absent guids, so a real super peer id is never overwritten.
         */
        synchronized void notDiscovered(long guid)
        {
            // make sure the client guid isn't already in the connect
            // cache (being in the connect cache means they were
            // actually discovered but the discoveryCache wasn't
            // cleaned accordingly.)
            boolean exists = this.cache.contains(guid);
            if (!exists) {
                if (log.isDebugEnabled()) {
                    log.debug(msg("cleanup(): NOT DISCOVERED. guid=" + guid));
                }
                this.cache.put(guid, Discovery.NotDiscovered);
            } else {
                log.info(msg("cleanup(): guid now present. ignoring. guid=" + guid + ", value="
                    + this.cache.get(guid)));
            }
        }

        synchronized void clear()
        {
            this.cache.clear();
        }

        int size()
        {
            return this.cache.size();
        }
    }

    private final class DiscoveryCache
    {
        private final TLongLongHashMap cache = new TLongLongHashMap();

        /**
         * The first request's timestamp is kept, so repeated discover calls do not extend the
         * timeout.
         */
        synchronized boolean add(long guid)
        {
            // add if not exist
            boolean contains = this.cache.contains(guid);
            if (!contains) {
                long tz = System.currentTimeMillis();
                if (log.isDebugEnabled()) {
                    log.debug(msg("Added guid to discover cache. guid=" + guid + ", tz=" + tz));
                }
                this.cache.put(guid, tz);
                return true;
            }
            return false;
        }

        synchronized long[] getGuids()
        {
            // Returns a new array holding the current keys.
            return this.cache.keys(new long[this.cache.size()]);
        }

        synchronized long getTimestamp(long guid)
        {
            return this.cache.get(guid);
        }

        synchronized void remove(long guid)
        {
            this.cache.remove(guid);
        }

        synchronized void clear()
        {
            this.cache.clear();
        }

        int size()
        {
            return this.cache.size();
        }
    }

    private final class SuperPeerIdCache
    {
        /**
         * Holds both directions in one map: the first super peer with guid G gets id 1 and is
         * stored as the pairs (G, 1) and (-1, G), so size counts two entries per peer.
         */
        private final TLongLongHashMap cache = new TLongLongHashMap();
        /**
         * Counts up from 0, so the first id handed out is 1.
         */
        private short idCounter;

        synchronized short addPeer(long guid)
        {
            // add if not exist
            long id = this.cache.get(guid);
            // A stored id of 0 means the guid is absent, since ids start at 1.
            if (id == 0) {
                // wrap around at Short.MAX_VALUE so the counter never reaches
                // Short.MIN_VALUE, which is used as a special indicator
                if (this.idCounter == Short.MAX_VALUE) {
                    // After id 32767 the counter resets, so the next id handed out is 1 again.
                    this.idCounter = 0;
                }
                id = ++this.idCounter;
                log.info(msg("Adding super peer. guid=" + guid + ", id=" + id));
                this.cache.put(-id, guid);
                this.cache.put(guid, id);
            }
            // The id always lies between 1 and 32767, so it fits in a short.
            return (short) id;
        }

        synchronized long getGuid(short id)
        {
            // Looks the guid up under the negated id; an unknown id returns 0.
            long guid = this.cache.get(-id);
            return guid;
        }

        synchronized void clear()
        {
            this.cache.clear();
        }

        int size()
        {
            return this.cache.size();
        }

    }

    /**
     * Names of the system properties read through SystemProperties; the times are in milliseconds.
     */
    private interface Property
    {
        String ENABLED = "c42.peerconnectcache.enabled";
        boolean ENABLED_DEFAULT = true;
        String DISCOVER_TIMEOUT = "c42.peerconnectcache.discovertimeout";
        long DISCOVER_TIMEOUT_DEFAULT = 10000L;
        String CLEAR_INTERVAL = "c42.peerconnectcache.clearinterval";
        /**
         * Seven days in milliseconds.
         */
        long CLEAR_INTERVAL_DEFAULT = 604800000L;
    }

}
