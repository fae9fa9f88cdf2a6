package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Global (in process) expiring cache.  Cached items should not be changed outside of
 * the cache.put() interface.
 * 
 * Entries are grouped by a cache key (category) and expire either after a default time or at a given date.
 * Expired entries are removed periodically; entries implementing IExpiringCacheItem are notified on expiry.
 */
public class ExpiringCache {
    
    /** Internal log. */
    private static final Logger log = LoggerFactory.getLogger(ExpiringCache.class.getName());
    
    /** Singleton instance (only one in an ExpirationCache). */
    private static final ExpiringCache self = new ExpiringCache();
    private static Timer internalTimer = null;
    /**
     * timerIsDaemon and TASK_DELAY are compile-time constants, so they already hold their values
     * when the constructor runs from the initializer of self. The daemon timer does not keep the
     * JVM alive.
     */
    private static final boolean timerIsDaemon = true;
    
    /** How often to check for expirations. */
    private static final long TASK_DELAY = 60000L;
    
    /** The cache of cached entries. */
    private static final Map expiringCache = new HashMap();
    
    /**
     * Default constructor.  Called once.
     */
    protected ExpiringCache() {
        // This runs during static initialization while expiringCache is still null, so the
        // constructor must not touch the map.
        internalTimer = new Timer(timerIsDaemon);
        // The first sweep is scheduled at once and then every 60 s. An expired entry may therefore
        // stay in the map, and go without its callback, for up to about a minute. get already
        // hides it during that time.
        internalTimer.schedule(new ClearCacheTask(), 0, TASK_DELAY);
    }
    
    /**
     * Returns the singleton instance of the expiring cache in this JVM.
     */
    public static ExpiringCache getInstance() { return self; }

    /**
     * Add an item to the cache.  The item will expire in the default time (90 secs.).
     */
    public void put(Object cacheKey, Object key, Object entry) throws InvalidEntryException {
        ExpiringCacheEntry cacheEntry = new ExpiringCacheEntry(entry);
        
        put(cacheKey, key, cacheEntry);
    }
    
    /**
     * Add an item to the cache.  The item will expire at the given date (in millis).
     */
    public void put(Object cacheKey, Object key, Object entry, long expirationDate) throws InvalidEntryException {
        // An expirationDate of 0 or below fails isValid and throws. A positive date already in the
        // past is accepted, but the entry reads as expired at once.
        ExpiringCacheEntry cacheEntry = new ExpiringCacheEntry(entry, expirationDate);
        
        put(cacheKey, key, cacheEntry);
    }
    
    /**
     * Put a cache entry into the cache
     */
    @SuppressWarnings("unchecked")
    private void put(Object cacheKey, Object key, ExpiringCacheEntry entry) throws InvalidEntryException {
        // A null entry is rejected here, so null never has to stand for a cached value. get
        // returns null only for missing or expired items.
        if (!entry.isValid()) { throw new InvalidEntryException("ExpiringCacheEntry is invalid. entry=" + entry); }
        
        synchronized (expiringCache) {
            Map cache = (Map)expiringCache.get(cacheKey);
            if (cache == null) {
                cache = new HashMap();
                // Category maps are created on first put and never removed, not even by clear.
                expiringCache.put(cacheKey, cache);
            }
            
            // Putting an existing key replaces the entry along with its expiry, with no
            // expiredEvent for the old entry.
            cache.put(key, entry);
        }
    }
    
    /**
     * Get an item from the cache.  This does not change the expiration of the item.
     *
     * The stored object is cast unchecked to the expected type; make sure you are not storing objects of
     * different types in the same category.
     * 
     * @return the cached object, or null if it is missing or expired.
     */
    public <T> T get(Object cacheKey, Object key) {
        ExpiringCacheEntry entry = null;
        synchronized (expiringCache) {
            Map cache = (Map)expiringCache.get(cacheKey);
            if (cache != null) {
                entry = (ExpiringCacheEntry)cache.get(key);
    
                // check if expired
                if (entry == null || entry.isExpired()) { return null; }
            }
        }
        Object tempEntry = entry != null ? entry.getEntry() : null;

        return (T)tempEntry;
    }

    /**
     * Remove an object from the cache
     */
    @SuppressWarnings("unchecked")
    public void remove(Object cacheKey, Object key) {
        synchronized (expiringCache) {
            Map cache = (Map)expiringCache.get(cacheKey);
            if (cache != null) {
                cache.remove(key);
            }
        }
    }

    /**
     * Remove all objects of a category from the cache
     */
    @SuppressWarnings("unchecked")
    public void clear(Object cacheKey) {
        synchronized (expiringCache) {
            Map cache = (Map)expiringCache.get(cacheKey);
            if (cache != null) {
                // Entries removed here or by remove never get their expiredEvent call.
                cache.clear();
            }
        }
    }
    
    public class ClearCacheTask extends TimerTask {
        
        private void executelTimeoutCallback(ExpiringCacheEntry entry) {
            if (entry == null || entry.getEntry() == null) { return; }
            
            try {
                if (entry.getEntry() instanceof IExpiringCacheItem) {
                    IExpiringCacheItem e = (IExpiringCacheItem)entry.getEntry();
                    e.expiredEvent();
                }
            }
            catch (Throwable t) {
                log.error("Unexpected exception while running cached item expired event.", t);
            }
        }
        
        @Override
        public void run() {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Checking cache for expired entries...");
                }
                
                long now = System.currentTimeMillis();
                synchronized (expiringCache) {
                    // This walks keySet and values side by side, which works because both views of
                    // an unchanged HashMap iterate in the same order. The key is used only for
                    // trace output.
                    Iterator keys = expiringCache.keySet().iterator();
                    for (Iterator i = expiringCache.values().iterator(); i.hasNext();) {
                        Map cache = (Map)i.next();
                        Object key = keys.next();
                        if (log.isTraceEnabled()) {
                            log.trace("Cache Category: " + key + "; size: " + cache.values().size());
                        }
                        
                        for (Iterator j = cache.values().iterator(); j.hasNext();) {
                            ExpiringCacheEntry entry = (ExpiringCacheEntry)j.next();
                            if (entry.isExpired(now)) {
                                // Callbacks run while the cache lock is held, so cache calls from
                                // other threads wait until the callbacks return.
                                executelTimeoutCallback(entry);
                                j.remove();
                            }
                        }
                        
                        if (log.isTraceEnabled()) {
                            log.trace("Cache Category: " + key + "; size: " + cache.values().size());
                        }
                    }
                }
            }
            catch (Throwable t) {
                log.error("Unexpected exception while checking cache for expired items.", t);
            }
        }
    }
    
    /**
     * INTERNAL ONLY
     * 
     * Wrapper object for cache entries.
     */
    private class ExpiringCacheEntry {
        private long expirationTime = 0;
        private Object entry;
        public static final long DEFAULT_EXPIRATION_ADJUSTMENT = 90000; //90 secs
        
        private ExpiringCacheEntry() {
            resetExpirationTime();
        }
        
        public ExpiringCacheEntry(Object entry) {
            this();
            
            this.entry = entry;
        }
        
        public ExpiringCacheEntry(Object entry, Long time) {
            // The public put always passes a value, so the default branch is taken only when a
            // caller passes null.
            if (time != null) { this.expirationTime = time; }
            else { resetExpirationTime(); }
            
            this.entry = entry;
        }
        
        public boolean isValid() {
            return expirationTime > 0 && entry != null;
        }
        
        public boolean isExpired() {
            return isExpired(System.currentTimeMillis());
        }
        
        public boolean isExpired(long time) {
            // Expiry is strict: an entry is still live at exactly its expirationTime.
            return expirationTime < time;
        }
        
        public void resetExpirationTime() {
            expirationTime = System.currentTimeMillis() + DEFAULT_EXPIRATION_ADJUSTMENT;
        }
        
        public Object getEntry() {
            return entry;
        }
    }
}
