package com.renrilin.queue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple low traffic  queue. It has a Queue like interface but doesn't implement the entire Queue interface.
 *
 */
public class Queue<T> {

    /**
     * Guarded by this object's monitor; removeFirst waits on it.
     */
    private final LinkedList<T> list = new LinkedList<T>();
    private boolean closed;

    /**
     * Queue an object to the end of the queue.
     *
     * @param obj - Object being added to the queue
     */
    public synchronized void add(T obj) {
        list.add(obj);
        notify();
    }

    /**
     * Queue an object at the head or tail of the queue.
     * @param obj - Object being added
     * @param first - Queue the object at the head of the queue if true otherwise tail
     */
    public synchronized void add(T obj, boolean first) {
        if (first) {
            list.addFirst(obj);
        } else {
            list.add(obj);
        }
        notify();
    }

    /**
     * Return whether the queue has been closed
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Remove an object from the queue
     * @param obj - Object to remove
     * @return True if the object was in the queue and now has been removed
     */
    public synchronized boolean remove(T obj) {
        boolean removed = list.remove(obj);
        // Notifies even if nothing was removed, so a waiting removeFirst returns null.
        notify();
        return removed;
    }

    /**
     * Return whether the object exists in the queue
     * @param obj - Object to check
     * @return True if the object is in the queue
     */
    public synchronized boolean contains(T obj) {
        return list.contains(obj);
    }

    /**
     * Return a copy of the list for the caller to manipulate
     */
    public synchronized List<T> getCopy() {
        return new ArrayList<T>(list);
    }

    /**
     * Return a copy of the list for the caller to manipulate
     * @param num - the max number of elements to copy
     */
    public synchronized List<T> getCopy(int num) {
        // Example: num 5 with 3 items copies 3. A negative num makes subList throw.
        int toIndex = Math.min(num, list.size());
        return new ArrayList<T>(list.subList(0, toIndex));
    }

    /**
     * Close the queue
     */
    public void close() {
        // Clearing and notifyAll wake every waiter, which then returns null.
        closed = true;
        synchronized (this) {
            list.clear();
            notifyAll();
        }
    }

    /**
     * Return the object at the head of the queue.  If the queue is empty, wait until notified.
     *
     * @return The object at the head of the queue or null if the queue was empty
     */
    public synchronized T removeFirst() {
        // Returns null after any wakeup, even if an item arrived meanwhile; callers must loop.
        T obj = list.size() > 0 ? list.removeFirst() : null;
        // only wait if it's empty
        if (obj == null && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Clears the interrupt flag, so an interrupt only ends the wait and yields null.
                Thread.interrupted();
            }
        }

        return obj;
    }

    /**
     * Return the number of items in the queue.
     */
    public int size() {
        return list.size();
    }
}
