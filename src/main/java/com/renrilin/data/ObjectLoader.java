package com.renrilin.data;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class wraps an object that is expensive to load and provides a way to reload the object when it becomes stale.
 * </p> The purpose of this class is to reload the wrapped object only when necessary. This is efficient for data that is
 * accessed relatively infrequently and is only allowed to become stale on the order of minutes.
 * 
 */
public abstract class ObjectLoader<T> {
    private static final Logger log = LoggerFactory.getLogger(ObjectLoader.class.getName());

    /**
     * Contains all allocated ObjectLoaders. Used for periodically reviewing them and disposing those that are no longer
     * in use.
     */
    public static final List<WeakReference<ObjectLoader>> INSTANCES = new LinkedList<WeakReference<ObjectLoader>>();

    /**
     * Contains a mapping of keys to the ObjectLoader instances registered through putInstance().
     */
    public static final Map<String, WeakReference<ObjectLoader>> KEYED_INSTANCES =
                                                                                   new HashMap<String, WeakReference<ObjectLoader>>();

    /**
     * This timer should be used for non-blocking perforiodic tasks that need to execute in background threads. Be sure
     * to use a TimerTask subclass and implement the run() method to execute your functionality.
     */
    public static final Timer TIMER = new Timer(true);

    /**
     * Interval between reviews.
     */
    public static final long REVIEW_INTERVAL = 2 * 60 * 1000L; // 2 mins

    /**
     * Time in milliseconds to consider the cached data stale (ie 30 seconds)
     */
    private long timeToLive;

    /**
     * The time stamp of the last time the object was loaded
     */
    private long lastLoadTime = 0l;

    /**
     * The loaded object. It is set by the synchronized get() method and released by clear().
     */
    private T loadedObject = null;

    static {
        // start reviewing our instances of this class.
        TIMER.schedule(new ReviewTask(), REVIEW_INTERVAL, REVIEW_INTERVAL);
    }

    /**
     * Creates a new object loader that has a default TTL of 30 seconds
     */
    public ObjectLoader() {
        // The default registers this loader in INSTANCES, so ReviewTask clears its stale data.
        this(true);
    }

    /**
     * Creates a new object loader that has a default TTL of 30 seconds
     * 
     * @param review flag indicating whether or not our objects should be reviewed to see if they are stale or not.
     *            Small objLoaders should be allowed to review themselves periodically. If this is set to false than it
     *            is the responsibility of whatever is using this data to ensure that it is cleaned up when itis no
     *            longer in use.
     */
    public ObjectLoader(boolean review) {
        // 30 * 1000L is 30000 ms, a 30 second TTL.
        this(30 * 1000L, review);
    }

    /**
     * Creates a new object loader that will reload the wrapped object when it becomes stale
     * 
     * @param timeToLiveInMilliseconds just what the name implies
     */
    public ObjectLoader(long timeToLiveInMilliseconds) {
        this(timeToLiveInMilliseconds, true);
    }

    /**
     * Creates a new object loader that will reload the wrapped object when it becomes stale
     * 
     * @param timeToLiveInMilliseconds just what the name implies
     * @param review flag indicating whether or not our objects should be reviewed to see if they are stale or not.
     *            Small objLoaders should be allowed to review themselves periodically. If this is set to false than it
     *            is the responsibility of whatever is using this data to ensure that it is cleaned up when itis no
     *            longer in use.
     */
    public ObjectLoader(long timeToLiveInMilliseconds, boolean review) {
        this.timeToLive = timeToLiveInMilliseconds;
        // A loader is registered only when review is true. Unregistered loaders are never cleared
        // by ReviewTask, so their data is held until clear() is called.
        if (review)
            addInstance(this);
    }

    /**
     * allocate loader with a name
     * 
     * @param key
     */
    public ObjectLoader(String key) {
        // Passing false avoids a second addInstance. putInstance still adds the loader to
        // INSTANCES, so keyed loaders are reviewed as well.
        this(false);
        putInstance(key, this);
    }

    /**
     * allocate loader with a name
     * 
     * @param key
     */
    public ObjectLoader(String key, long timeToLiveInMilliseconds) {
        this(timeToLiveInMilliseconds, false);
        putInstance(key, this);
    }

    /**
     * Gets the data available.
     */
    public synchronized T get() {
        // A null result from load() is retried on every call, because null alone triggers a
        // reload.
        if (loadedObject == null || isStale()) {
            if (log.isTraceEnabled())
                log.trace("Reloading data for: " + this);

            loadedObject = load();
            // The timestamp is taken after load() returns, so the TTL counts from the end of the
            // load.
            lastLoadTime = System.currentTimeMillis();
            // Listeners run inside get() while this loader's monitor is held. The new object is
            // already stored before they are called.
            notifyReload();

        }

        return loadedObject;
    }

    /**
     * Load the object
     */
    protected abstract T load();

    /**
     * Returns true if the object hasn't ever loaded or it has passed its time to live (TTL according to the originally
     * set timeToLive
     * 
     * @return
     */
    public boolean isStale() {
        // With lastLoadTime at 0, as set initially or by clear(), this is effectively always true.
        // Example: TTL 30000 with a load at 1000000 becomes stale once the clock passes 1030000. A
        // TTL of 0 makes the loader stale from the next millisecond.
        return (System.currentTimeMillis() - lastLoadTime) > timeToLive;
    }

    /**
     * Clear this cached data so it will be reloaded
     */
    public synchronized void clear() {
        /**
         * Clearing the time and the cached data will make get() reload the data.
         */
        lastLoadTime = 0l;
        // get() tests loadedObject for null first, so nulling it forces a reload regardless of the
        // timestamp.
        loadedObject = null;
    }

    /**
     * The listeners on this dataloader.
     */
    private List<ReloadListener> reloadListeners = new ArrayList<ReloadListener>();

    /**
     * Notifies registered listeners that the data has reloaded
     */
    private void notifyReload() {
        // Listeners are called in registration order. One that throws stops the rest, and the
        // exception leaves get().
        for (ReloadListener rl : reloadListeners)
            rl.reloaded();
    }

    /**
     * Adds a reload listener to this dataLoader
     * 
     * @param rl
     */
    public synchronized void addReloadListener(ReloadListener rl) {
        // Duplicates are not filtered, so a listener added twice is notified twice.
        reloadListeners.add(rl);
    }

    /**
     * Changes this data loader's TTL.
     * 
     * @param milliseconds
     */
    public void setTimeToLive(long milliseconds) {
        // The new TTL is applied at the next isStale() check, measured from the last load time.
        this.timeToLive = milliseconds;
    }

    /**
     * Gets this data loaders TTL time.
     */
    public long getTimeToLive() {
        return timeToLive;
    }

    @Override
    public String toString() {
        return super.toString() + "[timeToLiveMs=" + timeToLive + "]";
    }

    /**
     * This interface is implemented by "owners" of objectLoaders. Any object or class that has just a single objLoader
     * can implement this interface and register themselves as the listener. If they have multiple objLoaders they would
     * likely be best off listening with an anonymous class implenmentation
     */
    public interface ReloadListener {
        public void reloaded();
    }

    /**
     * A simple task for reviewing all the objLoaders and disposing those that have become stale and are no longer in
     * use
     */
    public static class ReviewTask extends TimerTask {
        @Override
        public void run() {

            try {

                // Locks are always taken collection first, then the individual loader. A keyed
                // loader sits in both collections, so it may be checked twice. The second check
                // finds loadedObject null and does nothing.
                synchronized (INSTANCES) {
                    /**
                     * Clear and release all others that haven't been used in a while. We clear to release the reference
                     * to the datalist so that it can be garbage collected in the long run
                     */
                    int numRemoved = 0;
                    int numCleared = 0;
                    // This count is taken before dead references are removed.
                    int numInstances = INSTANCES.size();
                    Iterator<WeakReference<ObjectLoader>> iter = INSTANCES.iterator();
                    while (iter.hasNext()) {
                        WeakReference<ObjectLoader> wr = iter.next();
                        ObjectLoader objLoader = wr.get();
                        if (objLoader == null) {
                            /**
                             * Null results mean that the ObjectLoader has been released. We can safely remove these
                             * from the list
                             */
                            iter.remove();
                            numRemoved++;
                            continue;
                        } else {
                            /**
                             * The object is still in play so we need to see if it is stale and clear it if it is.
                             */
                            synchronized (objLoader) {
                                // Only loaders that hold data and are stale are cleared. The
                                // loader itself stays registered, but its object becomes
                                // collectable.
                                if (objLoader.loadedObject != null && objLoader.isStale()) {
                                    objLoader.clear();
                                    numCleared++;
                                }
                            }
                        }
                    }
                    if (log.isTraceEnabled())
                        log.trace("Reviewed " + numInstances + " ObjectLoaders.  Removed " + numRemoved + " and cleared "
                                + numCleared);
                }

                synchronized (KEYED_INSTANCES) {
                    Iterator<Map.Entry<String, WeakReference<ObjectLoader>>> iter = KEYED_INSTANCES.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, WeakReference<ObjectLoader>> entry = iter.next();
                        WeakReference<ObjectLoader> weakRef = entry.getValue();
                        ObjectLoader objLoader = weakRef.get();
                        if (objLoader == null) {
                            // remove this keyed instance from the instances index because it has been released
                            iter.remove();
                            continue;
                        } else {
                            /**
                             * The object is still in play so we need to see if it is stale and clear it if it is.
                             */
                            synchronized (objLoader) {
                                if (objLoader.loadedObject != null && objLoader.isStale()) {
                                    objLoader.clear();
                                }
                            }
                        }
                    }
                }

            } catch (Throwable t) {
                /**
                 * We catch ALL exceptions and log them so that they don't get thrown and kill our thread. Without this
                 * code we would not be able to reclaim ObjectLoaders
                 */
                log.error("Unexpected exception while checking list of ObjectLoader instances for stale items.", t);
                // An exception escaping run() would cancel the shared TIMER, stopping every task
                // scheduled on it, not just reviews.
                t.printStackTrace();
            }

        }
    }

    /**
     * A weak reference keeps the registry from holding the loader alive.
     */
    private static void addInstance(ObjectLoader ol) {
        synchronized (INSTANCES) {
            INSTANCES.add(new WeakReference<ObjectLoader>(ol));
        }
    }

    /**
     * Maps a key to an ObjectLoader instance. This way, a common access point can store (put) and retrieve (get) a
     * single ObjectLoader instance.
     * 
     * @param key must not be null
     * @param ol must not be null
     */
    public static void putInstance(String key, ObjectLoader ol) {
        // ensure we're referenced in the common list for the reviewTask
        addInstance(ol);
        // add to keyed instances map
        synchronized (KEYED_INSTANCES) {
            // A second put under the same key replaces the mapping. The earlier loader stays in
            // INSTANCES until it is collected.
            KEYED_INSTANCES.put(key, new WeakReference<ObjectLoader>(ol));
        }
    }

    /**
     * Retrieves an instance of a keyed ObjectLoader if it exists
     * 
     * @param key
     * @return a non-null ObjectLoader with the provided key, or null if none is found
     */
    public static ObjectLoader getInstance(String key) {
        WeakReference<ObjectLoader> weakRef = null;
        ObjectLoader instance = null;
        synchronized (KEYED_INSTANCES) {
            weakRef = KEYED_INSTANCES.get(key);
        }
        // The result is null when the key was never put or the loader has been garbage collected.
        if (weakRef != null)
            instance = weakRef.get();
        return instance;
    }

}
