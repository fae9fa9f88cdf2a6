package com.renrilin.utils;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * BlockingQueue was written to add blocking and timeout functionality around queues.  The blocking and timeout functions
 * sit on top of the methods enqueue, dequeue, and dequeue all, but the default behavior for these methods is to block until
 * a successful queue or dequeue has been made and wait forever.  The BlockingQueue can also be configured for an upper
 * bound of items that can be enqueued.  The default queue size of this BlockingQueue is Integer.MAX_VALUE
 */
public class BlockingQueue {
    protected static final Logger log = LoggerFactory.getLogger(BlockingQueue.class.getName());

	/**
	 * Accepted items, oldest first. queueSize counts them, or whatever weight the size hooks
	 * assign.
	 */
	protected final LinkedList items = new LinkedList();
	/**
	 * WaitingItem entries parked because the queue was full, in arrival order. Only the head is
	 * ever moved into items.
	 */
	protected final LinkedList waiting = new LinkedList();
	protected boolean closed;
	protected int queueSize;
	protected int maxSize;
	/**
	 * All fields above are read and written only while holding this monitor, and every wait and
	 * notify uses it.
	 */
	protected final Monitor monitor = new Monitor();

	public BlockingQueue() {
		this(Integer.MAX_VALUE);
	}

	public BlockingQueue(int maxSize) {
		// A bound below 1 is rejected because no item could ever be accepted.
		if (maxSize < 1) throw new RuntimeException("Queue size must be at least 1!");
		this.maxSize = maxSize;
		queueSize = 0;
	}

	public void setMaxSize(final int maxSize) {
		synchronized (monitor) {
			this.maxSize = maxSize;
			// Move parked items in, in order, while the new bound leaves room for them.
			while (!waiting.isEmpty()) {
				WaitingItem head = (WaitingItem) waiting.getFirst();
				addWaiting();
				if (!head.added) break;
			}
			monitor.notifyAll();
		}
	}

	/**
	 * Sub-classes should override this method if they care what items gets dequeued.
	 */
	protected void decrementQueueSize(Object queued) {
		queueSize--;
	}

	/**
	 * Sub-classes should override this method if they care what new items get enqueued.
	 */
	protected void incrementQueueSize(Object newItem) {
		queueSize++;
	}

	protected boolean hasRoom(Object newItem) {
		return queueSize < maxSize;
	}

	public void enqueue(Object newItem) throws ClosedException {
		enqueue(newItem, 0);
	}

	public void enqueue(Object newItem, long waitTime) throws ClosedException {
		synchronized (monitor) {
			checkClosed();
			if (
				/* here's the idea...don't allow the list to get out of order by trying to short-circuit the waiting list.
				i.e. other items might be waiting and this new guy comes along to steal an available slot
                */
					waiting.isEmpty() &&
					addToList(newItem)) {
				// Waiting is empty here, so any blocked thread is a dequeuer, and one new item
				// needs only one of them woken.
				monitor.notify();
			} else {
				WaitingItem wi = new WaitingItem(newItem);
				waiting.add(wi);
				// waitTime 0 blocks until the item is added. A positive value bounds the wait in
				// milliseconds. A negative value returns at once with the item left parked. After
				// a timeout the item also stays in waiting and can still be added later by
				// addWaiting.
				if (waitTime >= 0) {
					final boolean finer = log.isTraceEnabled();
					if (finer) finer("enqueue...waiting: waitTime=" + waitTime + ", newItem=" + newItem.hashCode() + ":" + newItem);
					long startTime = System.currentTimeMillis();
					do {
						try {
							// The loop re-checks added because notifyAll from a dequeue wakes
							// every parked enqueuer, not only the one whose item moved. An
							// interrupt is swallowed and the wait resumes.
							monitor.wait(waitTime);
						} catch (InterruptedException e) {
							// TODO need to log this
							Thread.interrupted();
						}
						// Lets close() end the wait with ClosedException.
						checkClosed();
					} while (!wi.added && !waitedLongEnough(waitTime, startTime));
					if (finer)
						finer("Waiting item has been added or we waited long enough...returning: waited(ms)=" + (System.currentTimeMillis() - startTime) + ", newItem=" + newItem.hashCode() + ":" + newItem);
				}
			}
		}
	}

	public final boolean contains(Object o) {
		synchronized (monitor) {
			return items.contains(o);
		}
	}

	private void checkClosed() throws ClosedException {
		if (closed) {
			throw new ClosedException(this);
		}
	}

	protected boolean addToList(Object newItem) {
		boolean added = false;
		if (hasRoom(newItem)) {
			incrementQueueSize(newItem);
			items.add(newItem);
			added = true;
		}
		return added;
	}

	/**
	 * Block until a successful dequeue is made
	 *
	 * @return dequeued item
	 * @throws ClosedException If the queue is closed
	 * @see BlockingQueue#dequeue(long)
	 */
	public Object dequeue() throws ClosedException {
		return dequeue(0);
	}

	/**
	 * Block until a successful dequeue is made
	 *
	 * @param waitTime The amount of time to wait for a dequeued item
	 * @return dequeued item or null
	 * @throws ClosedException If closed
	 * @see BlockingQueue#dequeue
	 */
	public Object dequeue(long waitTime) throws ClosedException {
		return dequeue(waitTime, false);
	}

	/**
	 * Block until a successful dequeueAll is made
	 *
	 * @return dequeued collection
	 * @throws ClosedException If the queue is closed
	 * @see BlockingQueue#dequeueAll(long)
	 */
	public Collection dequeueAll() throws ClosedException {
		return dequeueAll(0);
	}

	/**
	 * Block until a successful dequeueAll is made
	 *
	 * @param waitTime The amount of time to wait for a dequeued item
	 * @return dequeued collection
	 * @throws ClosedException If closed
	 * @see BlockingQueue#dequeue
	 */
	public Collection dequeueAll(long waitTime) throws ClosedException {
		return (Collection)dequeue(waitTime, true);
	}

	/**
	 * waitTime 0 blocks until an item arrives. -1 returns null at once when empty. A positive
	 * value returns null after that many milliseconds. With all set, the result is an ArrayList
	 * snapshot and the queue is left empty.
	 */
	protected Object dequeue(long waitTime, boolean all) throws ClosedException {
		synchronized (monitor) {
			checkClosed();
			Object queued = null;
			if (hasItemToDequeue(waitTime)) {
				if (all) {
					queued = new ArrayList(items);
					items.clear();
					// Reset directly, so decrementQueueSize is not called for the drained items.
					queueSize = 0;
				} else {
					queued = items.removeFirst();
					decrementQueueSize(queued);
				}
				if (waiting.size() > 0) {
					// Only the head of waiting is tried, even after a full drain. notifyAll lets
					// the enqueuer whose item moved see its added flag.
					addWaiting();
					monitor.notifyAll();
				}
			}
			return queued;
		}
	}

	protected void addWaiting() {
		WaitingItem wo = (WaitingItem) waiting.getFirst();
		// If the head still does not fit, it stays first, so later items cannot pass it.
		if (addToList(wo.newItem)) {
			if (log.isTraceEnabled()) finer("addWaiting...added: newItem=" + wo.newItem.hashCode() + ":" + wo.newItem);
			wo.added = true;
			// remove now that it's been added to queue
			waiting.removeFirst();
		}
	}

	private boolean hasItemToDequeue(long waitTime) {
		long startTime = waitTime > 0 ? System.currentTimeMillis() : 0;
		while (items.size() == 0) {
			if (waiting.size() > 0) {
				// TODO this should never happen!!!!
				String msg = "SEVERE! items list is empty but waiting has items...unexpected situation!! - items.size=" + items.size() + ", waiting.size=" + waiting.size() + ", waiting=" + waiting;
				log.error(msg, new DebugException(msg));
			}
			if (waitTime == -1) return false;
			try {
				monitor.wait(waitTime);
			} catch (InterruptedException e) {
				// TODO log this
				Thread.interrupted();
			}
			checkClosed();
			// With waitTime 0, waitedLongEnough is always false, so this loop waits until an item
			// arrives.
			if (items.size() == 0 && waitedLongEnough(waitTime, startTime)) return false;
		}
		return true;
	}

	private boolean waitedLongEnough(long waitTime, long startTime) {
		// Example: a wait of 500 started at 1000 ms expires once the clock reads 1500. A waitTime
		// of 0 or less never expires.
		return waitTime > 0 && System.currentTimeMillis() - startTime >= waitTime;
	}

	public final Object front() {
		synchronized (monitor) {
			if (items.size() > 0) return items.getFirst();
			return null;
		}
	}

	public void close() {
		synchronized (monitor) {
			// The flag is never reset. Every blocked caller wakes and throws ClosedException.
			closed = true;
			items.clear();
			waiting.clear();
			monitor.notifyAll();
		}
	}

	public final int size() {
		synchronized (monitor) {
			return items.size();
		}
	}

	/**
	 * Thrown from BlockingQueue.enqueue if the queue is closed
	 */
	public static class ClosedException extends RuntimeException {

		private static final long serialVersionUID = 1711111891558207824L;

		public ClosedException(BlockingQueue bq) {
			super("BlockingQueue has been closed. " + bq);
		}
	}

	/**
	 * added is set under the monitor by addWaiting and polled by the enqueuing thread.
	 */
	protected final class WaitingItem {
		
		public Object newItem;
		public boolean added;

		public WaitingItem(Object newItem) {
            this.newItem = newItem;
        }
    }

	private class Monitor {}

    protected final void finer(String msg) {
        log.trace("BQ-" + hashCode() + ": " + msg);
    }
}
