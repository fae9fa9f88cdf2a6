/*
 * Keeps a bounded set of Poolable items made by copying one template item. Idle items wait on a
 * stack and handed-out items are tracked by their keyHash, and grow and checkin add items only
 * while the two counts together stay below maxSize. Every operation locks on the pool instance:
 * checkout blocks with wait, while grow and checkin push items and call notifyAll to wake it. A
 * subclass supplies the template through a constructor or start. The state field gates the work:
 * only GOOD_STATE lets items be made, handed out or taken back, while switching to BAD_STATE or
 * STOP_STATE through setState or stop empties the pool through clean.
 */
package com.renrilin.utils.pool;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Pool base class.
 */
public abstract class AbstractPool implements Serializable {

    private static final long serialVersionUID = 271967859344366767L;

    private static final Logger log = Logger.getLogger(AbstractPool.class.getName());

    public static final int BAD_STATE = -1;
    public static final int STOP_STATE = 0;
    public static final int GOOD_STATE = 1;

    /**
     * Template item; grow asks it for copies through getCopy(defaultConfig), and clean retires it
     * along with the copies.
     */
    protected Poolable item;
    /**
     * Idle items ready for checkout; as a stack, the most recently added or returned item is
     * handed out first.
     */
    protected Stack pool = new Stack();
    /**
     * Items currently handed out, keyed by keyHash, so each item's keyHash must be distinct or a
     * later put replaces the earlier entry.
     */
    protected Map checkedOut = new HashMap();
    /**
     * Bounds on idle plus checked-out items; start, init and both setters adjust one bound so that
     * minSize never ends up above maxSize.
     */
    protected int minSize = 0, maxSize = 1;
    /**
     * Starts as BAD_STATE, so grow and checkout refuse to work until start or setState switches
     * the pool to GOOD_STATE.
     */
    protected int state = BAD_STATE;
    /**
     * Filled from the template's config in init; given to getCopy for new items and applied on
     * checkout when no config is passed.
     */
    protected HashMap defaultConfig = null;

    /**
     * Grow the pool by 'number'
     * 
     * @param number
     * @throws ConnectionFailedException
     */
    public void grow(final int number) throws ConnectionFailedException {

        synchronized (this) {

            // A pool without a template, or not in GOOD_STATE, can make no copies.
            if ((state != GOOD_STATE) || (item == null)) {
                throw new ConnectionFailedException();
            }

            // Caps the request at the free capacity: with maxSize 5, 1 idle and 2 checked out,
            // grow(4) makes at most 2; if the total already meets or exceeds maxSize, count is
            // zero or negative and the loop makes none.
            int total = pool.size() + checkedOut.size();
            int count = maxSize - total;
            int n = number;

            if (n > count) {
                n = count;
            }

            log.info("grow(): number=" + n + ", total=" + total
                    + ", maxSize=" + maxSize + ", checkedOut="
                    + checkedOut.size());

            for (int i = 0; i < n; i++) {
                Object copy = null;
                try {
                    copy = item.getCopy(defaultConfig);
                } catch (Exception e) {
                    // ignore
                    log.warn("AbstractPool: Exception making a copy...ignoring: "
                            + e, e);
                    // A failed copy is skipped rather than retried, so fewer than n items may be
                    // added.
                    continue;
                }

                if (copy != null) {
                    pool.push(copy);
                    // Wakes threads blocked in checkout that are waiting for an idle item.
                    notifyAll();
                }
            }
        }
    }

    /**
     * Check a pooled item back in to the pool.
     * 
     * @param returnedItem
     */
    @SuppressWarnings("unchecked")
    public void checkin(Poolable returnedItem) {

        synchronized (this) {

            // Outside GOOD_STATE the returned item is dropped without being pooled or retired.
            if (state == GOOD_STATE) {
                if (checkedOut.size() > 0) {

                    if (log.isDebugEnabled()) {
                        log.debug("checkin(): checkedOut=" + checkedOut.size());
                    }

                    // Items are matched by keyHash, so an item that checkout did not hand out, or
                    // one already checked in or retired, is rejected.
                    String mkey = returnedItem.keyHash();
                    if (checkedOut.containsKey(mkey)) {
                        checkedOut.remove(mkey);
                        // Re-pools the item only while capacity remains: if setMaxSize lowered
                        // maxSize from 3 to 2 while 3 items were out, after this removal 2 + 0 is
                        // not below 2, so the item is retired instead.
                        if (checkedOut.size() + pool.size() < maxSize) {
                            pool.push(returnedItem);
                            notifyAll();
                        } else {
                            // too many...punt it
                            returnedItem.setState(false);
                        }
                    } else {

                        // ERROR!!!
                        log
                                .warn("checkin: returnedItem not found in pool");
                        returnedItem = null;
                    }
                } else {

                    // ERROR!
                    log.warn("More items added than were checked out!");
                }
            }
        }
    }

    /**
     * Checkout a pooled item configured with the default config.
     * 
     * @return Poolable
     * @throws ConnectionFailedException
     * @throws MaxConnectionsReachedException
     */
    public Poolable checkout() throws ConnectionFailedException,
            MaxConnectionsReachedException {
        // Uses defaultConfig and no timeout, so when the pool is full the caller waits until an
        // item is returned.
        return checkout(defaultConfig, 0);
    }

    public Poolable checkout(HashMap config) throws ConnectionFailedException, 
            MaxConnectionsReachedException {
        return checkout(config, 0);
    }

    public Poolable checkout(long timeout) throws ConnectionFailedException,
            MaxConnectionsReachedException {
        return checkout(defaultConfig, timeout);
    }

    /**
     * Checkout a pooled item
     * 
     * @param timeout
     *            checkout timeout
     * @return Poolable
     * @throws ConnectionFailedException
     * @throws MaxConnectionsReachedException
     */
    @SuppressWarnings("unchecked")
    public Poolable checkout(HashMap config, long timeout)
            throws ConnectionFailedException, MaxConnectionsReachedException {

        Poolable item;

        synchronized (this) {

            if (state != GOOD_STATE) {
                throw new ConnectionFailedException("Connection unavailable.");
            }

            // An empty stack gets one new copy when capacity remains; otherwise the caller must
            // wait for a checkin.
            if (pool.isEmpty()) {
                if (pool.size() + checkedOut.size() < maxSize) {
                    grow(1);
                    // grow swallows copy failures, so a stack that is still empty means the copy
                    // could not be made.
                    if (pool.isEmpty()) {
                        throw new ConnectionFailedException("Connection unavailable.");
                    }
                } else {
                    // maxTime stays 0 when timeout is zero or negative, and that case takes the
                    // untimed wait below.
                    long maxTime = 0;
                    long currTime = System.currentTimeMillis();
                    if (timeout > 0) {
                        maxTime = timeout + currTime;
                        // For huge timeouts such as Long.MAX_VALUE, timeout + currTime overflows
                        // to a negative value; the deadline is then treated as unbounded.
                        if (maxTime < 0) {
                            maxTime = Long.MAX_VALUE;
                        }
                    }

                    // A loop rather than a single wait, because notifyAll wakes every waiter,
                    // another thread may take the item first, and wait can also return spuriously.
                    while (pool.isEmpty()) {
                        try {
                            log
                                    .warn("\n\n\n ******* checkout(): empty...waiting!");

                            if (timeout > 0) {
                                // Waits only for the time left: with timeout 500 started at 1000,
                                // maxTime is 1500, and a wakeup at 1400 with the stack still empty
                                // waits again for 100.
                                wait(maxTime - currTime);
                                if (pool.isEmpty()) {
                                    currTime = System.currentTimeMillis();
                                    if (currTime >= maxTime) {
                                        log
                                                .warn("\n\n\n ******* checkout(): timeout expired, throwing MaxConnectionsReachedException");

                                        throw new MaxConnectionsReachedException(
                                                "Timeout");
                                    }
                                }
                            } else {
                                wait();
                            }
                            // The state may have changed while wait released the lock.
                            if (state != GOOD_STATE) {
                                throw new ConnectionFailedException(
                                        "Connection unavailable.");
                            }
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag and ends the checkout.
                            Thread.currentThread().interrupt();
                            throw new ConnectionFailedException("Interrupted.");
                        }
                    }
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("checkout(): total="
                        + (pool.size() + checkedOut.size()) + ", pool size="
                        + pool.size() + ", maxSize=" + maxSize
                        + ", checkedOut=" + checkedOut.size());
            }

            item = (Poolable) pool.pop();
            // A passed config overrides defaultConfig for this checkout; otherwise defaultConfig
            // is applied.
            if (config != null) {
                item.updateConfig(config);
            } else {
                item.updateConfig(defaultConfig);
            }
            // Tracking the item by keyHash is what lets checkin and retire find it later.
            checkedOut.put(item.keyHash(), item);
        }
        return item;
    }

    /**
     * Retiring a pooled item...usually for badness like time out or errors;
     * it is taken out of the checked-out items and not returned to the pool.
     * 
     * @param item
     */
    @SuppressWarnings("unchecked")
    public void retire(Poolable item) {

        synchronized (this) {

            // Unlike checkin, the item is neither pushed back nor retired with setState(false);
            // removing it only frees its slot so a later checkout can grow a replacement, and an
            // unknown key is ignored without a warning.
            if (state == GOOD_STATE) {
                if (checkedOut.size() > 0) {
                    String mkey = item.keyHash();

                    if (checkedOut.containsKey(mkey)) {
                        checkedOut.remove(mkey);
                    }
                } else {

                    // ERROR!
                    log.warn("No items to retire!");
                }
            }
        }
    }

    /**
     * @param state
     * @throws ConnectionFailedException
     */
    public void setState(int state) throws ConnectionFailedException {

        synchronized (this) {
            // Only a real change acts, so setting the current state again neither cleans nor
            // grows.
            if (this.state != state) {

                this.state = state;
                switch (this.state) {
                case BAD_STATE:
                case STOP_STATE:
                    // Both bad and stopped pools retire all idle and checked-out items.
                    clean();
                    break;
                case GOOD_STATE:
                    try {
                        // Refills toward minSize, capped at maxSize inside grow; a failure is
                        // ignored and the state stays GOOD_STATE.
                        grow(minSize);
                    } catch (Exception e) {
                        // ignore
                    }
                    break;
                default:
                    throw new RuntimeException("Unknown State " + state);
                }
            }
        }
    }

    public int getState() {
        return state;
    }

    public int getMinSize() {
        return minSize;
    }

    public synchronized void setMinSize(int sz) {

        // Raising minSize above maxSize raises maxSize too; a GOOD_STATE pool is then topped up to
        // the new minimum, and if growing throws, the pool is set to BAD_STATE, which cleans it.
        minSize = sz;
        if (maxSize < minSize) {
            maxSize = minSize;
        }

        synchronized (this) {
            if ((state == GOOD_STATE)
                    && (checkedOut.size() + pool.size() < minSize)) {
                try {
                    grow(minSize - (checkedOut.size() + pool.size()));
                } catch (Exception e) {
                    log.warn("Exception growing Pool to " + minSize);
                    try {
                        setState(BAD_STATE);
                    } catch (Exception be) {
                        log.error("Exception setting pool state to bad!!!", be);
                    }
                }
            }
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    public synchronized void setMaxSize(int sz) {

        // Lowering maxSize below minSize lowers minSize too; only idle items are popped and
        // retired here, and surplus checked-out items are cut later because checkin retires them
        // instead of re-pooling them.
        maxSize = sz;
        if (maxSize < minSize) {
            minSize = maxSize;
        }

        synchronized (this) {
            if (state == GOOD_STATE) {
                while ((checkedOut.size() + pool.size() > maxSize)
                        && !pool.isEmpty()) {
                    Poolable item = (Poolable) pool.pop();
                    item.setState(false);
                }
            }
        }
    }

    /**
     * Attempt to start up a pool with the given Poolable item
     * 
     * @param poolItem
     * @param min
     * @param max
     */
    public void start(Poolable poolItem, int min, int max) {

        synchronized (this) {

            // Replaces the template; minSize is clamped to at least 1 and maxSize raised to match
            // it.
            item = poolItem;
            minSize = min;

            if (minSize < 1) {
                minSize = 1;
            }

            maxSize = max;
            if (maxSize < minSize) {
                maxSize = minSize;
            }

            try {
                // GOOD_STATE is kept only when grow returns without throwing.
                state = GOOD_STATE;
                grow(minSize);
            } catch (Exception e) {
                log.warn("Caught Exception growing Pool", e);
                state = BAD_STATE;
            }
        }
    }

    /**
     * Stop the pool
     */
    public void stop() {

        synchronized (this) {
            // Setting the state first means checkin and retire ignore items returned after the
            // stop.
            state = STOP_STATE;
            clean();
        }
    }

    /**
     * Clean up when shutting down
     */
    @SuppressWarnings("unchecked")
    public void clean() {

        synchronized (this) {

            if (pool != null) {
                while (!pool.isEmpty()) {
                    ((Poolable) pool.pop()).setState(false);
                }
            }

            if (checkedOut != null) {

                // Keys are copied into an array first so that entries can be removed from
                // checkedOut without disturbing iteration over its key set.
                Object[] ary = checkedOut.keySet().toArray();
                for (Object element : ary) {
                    String mkey = (String) element;
                    Poolable conn = (Poolable) checkedOut.get(mkey);
                    conn.setState(false);
                    checkedOut.remove(mkey);
                }

                if (item != null) {
                    item.setState(false);
                }
            }
        }
    }

    /**
     * Pool base class. Must be extended from children to setup pool and define
     * class of items
     */
    protected AbstractPool() {}

    /**
     * Default bounds: minSize 1, and maxSize Integer.MAX_VALUE when it is not given.
     */
    protected AbstractPool(Poolable item) {
        this(item, 1);
    }

    protected AbstractPool(Poolable item, int minSize) {
        this(item, minSize, Integer.MAX_VALUE);
    }

    /**
     * Create a pool with the given item
     * 
     * @param item
     * @param minSize
     * @param maxSize
     */
    protected AbstractPool(Poolable item, int minSize, int maxSize) {
        init(item, minSize, maxSize);
    }

    /**
     * Clamps minSize to between 1 and maxSize, stores the template, takes a copy of its config as
     * defaultConfig, and puts the template itself on the idle stack as the first item.
     */
    protected void init(Poolable item, int minSize, int maxSize) {

        if (minSize < 1) {
            log.warn("Minimum size must be at least 1");
            minSize = 1;
        }

        if (minSize > maxSize) {
            log
                    .warn("Minimum size LARGER than maximum size, setting min to max");
            minSize = maxSize;
        }

        this.item = item;
        // The HashMap copy constructor copies the entries, so later changes to the template's own
        // config map do not alter defaultConfig.
        defaultConfig = new HashMap(this.item.getConfig());
        this.minSize = minSize;
        this.maxSize = maxSize;
        pool.push(item);

        try {
            grow(minSize);
        } catch (Exception e) {
            // punt
            log.warn("Caught Exception growing pool to minSize: ", e);
        }
    }

}
