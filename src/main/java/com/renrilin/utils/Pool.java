/*
 * Pools items made by copying a prototype Poolable, keeping idle items on a stack alongside a
 * count of checked-out items. checkout pops an idle item, grows by one copy while below the
 * maximum, and otherwise waits. checkin pushes an item back and wakes a waiter, and retire only
 * lowers the checked-out count. All of this runs under the pool's own monitor. Callers must
 * checkin or retire each checked-out item, or the counts keep that slot occupied.
 */
package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Stack;

/**
 * Simple pool that supports allocation based on a "copy" method on stack entries
 */
public class Pool {
    private static final Logger log = LoggerFactory.getLogger(Pool.class.getName());

    /**
     * A stack, so the most recently returned item is handed out first.
     */
    private final Stack<Poolable> pool = new Stack<Poolable>();
    /**
     * The prototype is pushed into the pool too, so it is lent out like any copy.
     */
    private final Poolable item;
    private final int maxSize;
    /**
     * Together with pool.size(), this gives the total item count that grow keeps at or below
     * maxSize.
     */
    private int checkedOut;

    public interface Poolable {
        /**
         * Copy maker - probably "new Object(this)"
         */
        public Object getCopy() throws Exception;
    }

    public Pool(Poolable item) {
        // With initSize 1 and no limit, the pool starts with the prototype plus one copy, two
        // items in all.
        this(item, 1);
    }

    public Pool(Poolable item, int initSize) {
        this(item, initSize, Integer.MAX_VALUE);
    }

    /**
     * Requires 1 ≤ initSize ≤ maxSize. The prototype counts toward the limit, so Pool(item, 1, 1)
     * pushes the prototype, then grow(1) is capped to 0 and the pool holds a single item.
     */
    public Pool(Poolable item, int initSize, int maxSize) {
        if (initSize < 1) {
            throw new RuntimeException("Initial size must be AT LEAST 1!");
        }

        if (initSize > maxSize) {
            throw new RuntimeException("Initial size LARGER than maximum size!");
        }

        this.item = item;
        this.maxSize = maxSize;
        pool.push(item); // "add" the raw item to the pool
        grow(initSize); // grow by "initSize"
    }

    public void grow(int number) {
        synchronized (this) {
            // Caps growth at the limit. For example, with maxSize 3, 2 idle items and 1 out,
            // grow(5) makes none.
            int total = pool.size() + checkedOut;
            if (total + number > maxSize) {
                number = (maxSize - total);
            }

            if (log.isTraceEnabled()) {
                log.trace("grow(): number=" + number + ", total=" + total + ", maxSize=" + maxSize + ", checkedOut=" + checkedOut);
            }
            for (int i = 0; i < number; i++) {
                Poolable copy = null;
                try {
                    // A failed copy is logged and skipped, and a null copy is dropped, so the pool
                    // may grow by fewer than requested.
                    copy = (Poolable) item.getCopy();
                } catch (Exception e) {
                    log.warn("Pool: Exception making a copy...ignoring" + e, e);
                    continue;
                }
                if (copy != null) {
                    pool.push(copy);
                    // Wakes one waiter for each item added.
                    notify();
                }
            }
        }
    }

    public void checkin(Poolable returnedItem) {
        synchronized (this) {
            // With nothing checked out, the returned item is not pushed and is lost to the pool.
            // notify still runs.
            if (checkedOut == 0) {
                log.error("Checkin with pool size 0!! - returnedItem=" + returnedItem);
            } else {
                checkedOut--;
                pool.push(returnedItem);
            }

            if (log.isTraceEnabled()) {
                log.trace("checkin(): checkedOut=" + checkedOut);
            }
            notify();
        }
    }

    // Waits until an item is available
    public Object checkout() {
        // A wait period of 0 waits with no timeout until a checkin or grow makes an item
        // available.
        return checkout(0);
    }

    public Object checkout(long waitPeriod) {
        Object o;
        synchronized (this) {
            if (pool.isEmpty()) {
                if ((pool.size() + checkedOut) < maxSize) {
                    // Runs under the same monitor it re-enters, so growth and the empty check
                    // cannot interleave with other threads.
                    grow(1);
                }
                if (pool.isEmpty()) {
                    while (pool.isEmpty()) {
                        try {
                            log.warn("\n\n\n ******* checkout(): empty...waiting!");
                            wait(waitPeriod);
                            // With a timeout, a single wait decides the outcome. If the pool is
                            // still empty when it ends, whether by timeout, spurious wakeup or
                            // another thread taking the item first, TimeoutException is thrown.
                            // For example, checkout(5000) on a one-item pool whose item is out
                            // throws after about 5 seconds.
                            if (waitPeriod > 0 && pool.isEmpty()) {
                                throw new TimeoutException();
                            }
                        } catch (java.lang.InterruptedException ie) {
                            // Clears the interrupt flag, and the loop keeps waiting.
                            Thread.interrupted(); // Eat it, continue...
                        }
                    }
                }
            }
            if (log.isTraceEnabled()) {
                log.trace("checkout(): total=" + (pool.size() + checkedOut) + ", pool size=" + pool.size() + ", maxSize=" + maxSize + ", checkedOut=" + checkedOut);
            }
            // The loop above guarantees the stack is non-empty here, so pop cannot fail.
            checkedOut++;
            o = pool.pop();
        }
        return o;
    }

    /**
     * For an item that is not coming back. It frees its slot so a later grow can make a new copy.
     */
    public void retire() {
        synchronized (this) {
            if (checkedOut == 0) {
                log.error("Retire with pool size 0!!");
            } else {
                checkedOut--;
            }
        }
    }

    public Enumeration<Poolable> getAllPooled() {
        // Covers only idle items, not those checked out, and reads the stack without taking the
        // pool's lock.
        return pool.elements();
    }

    /**
     * A non-static inner class, so each instance belongs to a Pool instance. checkout throws it
     * when a timed wait ends with nothing available.
     */
    public class TimeoutException extends RuntimeException {
        private static final long serialVersionUID = 6538203984417738198L;

        public TimeoutException() {
            super("Pool timed out waiting for available items");
        }
    }

    private static class TestThread implements Runnable {
        private final String name;
        private final Pool pool;

        public TestThread(String name, Pool pool) {
            this.name = name;
            this.pool = pool;
        }

        @Override
        public void run() {
            try {
                // Waits up to 5 seconds, then the TimeoutException below is reported.
                TestItem item = (TestItem) pool.checkout(5000);
                System.out.println("Thread[" + name + "]: got an item from the pool - item=" + item);

                System.out.println("Thread[" + name + "]: Hit enter to check item in...");
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                in.readLine();

                System.out.println("Thread[" + name + "]: Checking item into pool");
                pool.checkin(item);

            } catch (TimeoutException te) {
                System.out.println("Thread[" + name + "]: Timeout waiting for an item!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class TestItem implements Poolable {
        public String data;

        @Override
        public Object getCopy() {
            TestItem copy = new TestItem();
            copy.data = this.data;
            return copy;
        }

        @Override
        public String toString() {
            return "" + this.hashCode();
        }
    }

    /**
     * With maxSize 1 the pool holds one item, so one of the three threads gets it. The others get
     * it only if Enter is pressed before their 5-second wait ends, and otherwise time out.
     */
    public static void main(String[] args) {
        TestItem item = new TestItem();
        item.data = "data";
        Pool pool = new Pool(item, 1, 1);

        new Thread(new TestThread("test1", pool)).start();
        new Thread(new TestThread("test2", pool)).start();
        new Thread(new TestThread("test3", pool)).start();
    }
}
