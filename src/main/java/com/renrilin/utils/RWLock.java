/*
 * Provides a re-entrant read/write lock tracked per thread. Each lock or unlock call builds a Lock
 * whose equality and hash come from the calling thread, and uses it as a key into readLocked or
 * writeLocked, where the stored instance holds that thread's nesting count. Grant decisions run
 * under lockMonitor. A request that cannot be granted is queued and its thread waits on its own
 * Lock until wakeup marks it granted. Every unlock calls wakeup, which grants queued readers in
 * order until it reaches a writer, and grants that writer only when no read locks remain.
 */
package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

//this is a re-entrant read/write lock
public class RWLock {

    /**
     * One Lock is created per call. Once stored in a map, its count is that thread's nesting
     * depth, and granted is set by wakeup while holding the Lock's own monitor.
     */
    public class Lock {

        private Thread holder = null;
        private int count = 0;
        private boolean granted = false;

        private static final int READ_LOCK = 0;
        private static final int WRITE_LOCK = 1;

        private int locktype = READ_LOCK;

        public Lock() {
            holder = Thread.currentThread();
            count += 1;
        }

        public Lock(int type) {
            this();
            this.locktype = type;
        }

        public int getCount() {
            return count;
        }

        public void incrCount() {
            count++;
        }

        public int decrCount() {
            count--;
            return count;
        }

        @Override
        public int hashCode() {
            return holder.hashCode();
        }

        /**
         * Only the holder thread is compared, not locktype, so a read request from a thread that
         * holds the write lock matches its write entry. A null or non-Lock argument fails the
         * cast, lands in the catch and returns false.
         */
        @Override
        public boolean equals(Object o) {
            try {
                if (!((Lock) o).holder.equals(this.holder)) { return false; }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        public boolean isWriteLock() {
            return (locktype > READ_LOCK);
        }

        public boolean isReadLock() {
            return (locktype <= READ_LOCK);
        }
    }

    /**
     * Each map stores a thread's Lock as both key and value, so get returns the stored instance
     * and its count.
     */
    private final Map readLocked = new HashMap();
    private final Map writeLocked = new HashMap();
    private final BlockingQueue waitingQueue = new BlockingQueue();
    /**
     * This monitor guards both maps and the waiting queue, and wakeup takes it too.
     */
    private final Object[] lockMonitor = new Object[0];

    private static Logger log = LoggerFactory.getLogger(RWLock.class.getName());

    private void doReadLock(Lock monitor) {
        log.trace("Read lock on " + monitor);
        // For a repeat lock by the same thread, the stored instance is incremented and the fresh
        // monitor is dropped. For example, a second readLock raises the count from 1 to 2.
        if (readLocked.containsKey(monitor)) {
            monitor = (Lock) readLocked.get(monitor);
            monitor.incrCount();
        }
        readLocked.put(monitor, monitor);
    }

    private void doWriteLock(Lock monitor) {
        log.trace("Write lock on " + monitor);
        if (writeLocked.containsKey(monitor)) {
            monitor = (Lock) writeLocked.get(monitor);
            monitor.incrCount();
        }
        writeLocked.put(monitor, monitor);
    }

    public void readLock() {
        Lock monitor = new Lock(Lock.READ_LOCK);
        synchronized (lockMonitor) {
            synchronized (monitor) {
                // Readers are granted whenever no writer holds or the caller holds the write lock,
                // even if writers are queued.
                if (writeLocked.size() == 0 || writeLocked.containsKey(monitor)) {
                    doReadLock(monitor);
                    return;
                } else {
                    waitingQueue.enqueue(monitor);
                }
            }
        }
        synchronized (monitor) {
            // Looping on granted covers a grant made after lockMonitor is released but before wait
            // is reached. Interrupts are swallowed and waiting resumes.
            while (!monitor.granted) {
                try {
                    monitor.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    public void writeLock() {
        Lock monitor = new Lock(Lock.WRITE_LOCK);
        synchronized (lockMonitor) {
            synchronized (monitor) {
                // A write lock is granted only when no thread holds any lock, or when this thread
                // already holds the write lock.
                if ((writeLocked.size() == 0 && readLocked.size() == 0) || writeLocked.containsKey(monitor)) {
                    doWriteLock(monitor);
                    return;
                } else {
                    waitingQueue.enqueue(monitor);
                }
            }
        }
        synchronized (monitor) {
            while (!monitor.granted) {
                try {
                    monitor.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    public void readUnlock() {
        synchronized (lockMonitor) {
            // This fresh Lock serves only as a key for the calling thread. If the thread holds no
            // read lock, nothing changes, but wakeup still runs.
            Lock monitor = new Lock(Lock.READ_LOCK);
            if (readLocked.containsKey(monitor)) {
                monitor = (Lock) readLocked.get(monitor);
                // For example, a count of 2 drops to 1 and the entry stays; when the count reaches
                // 0 the entry is removed.
                if (monitor.decrCount() == 0) {
                    readLocked.remove(monitor);
                    log.trace("Read unlock on " + monitor);
                } else {
                    readLocked.put(monitor, monitor);
                    log.trace("Read unlock(" + monitor.getCount() + " left) on " + monitor);
                }
            }
        }
        wakeup();
    }

    public void writeUnlock() {
        synchronized (lockMonitor) {
            Lock monitor = new Lock(Lock.WRITE_LOCK);
            if (writeLocked.containsKey(monitor)) {
                monitor = (Lock) writeLocked.get(monitor);
                if (monitor.decrCount() == 0) {
                    writeLocked.remove(monitor);
                    log.trace("Write unlock on " + monitor);
                } else {
                    writeLocked.put(monitor, monitor);
                    log.trace("Write unlock(" + monitor.getCount() + " left) on " + monitor);
                }
            }
        }
        wakeup();
    }

    protected void wakeup() {
        synchronized (lockMonitor) {
            // Nothing is granted while any thread holds the write lock.
            if (writeLocked.size() > 0) return;

            while (waitingQueue.size() > 0) {
                Lock l = (Lock) waitingQueue.front();
                // A writer at the front blocks every request behind it. If readers remain, it
                // stays queued and the method returns.
                if (l.isWriteLock()) {
                    if (readLocked.size() == 0) {
                        l = (Lock) waitingQueue.dequeue();
                        synchronized (l) {
                            doWriteLock(l);
                            l.granted = true;
                            l.notifyAll();
                        }
                    }
                    return;
                }
                // Readers are dequeued and granted one by one until the queue empties or a writer
                // reaches the front.
                l = (Lock) waitingQueue.dequeue();
                synchronized (l) {
                    doReadLock(l);
                    l.granted = true;
                    l.notifyAll();
                }
            }
        }
    }
}
