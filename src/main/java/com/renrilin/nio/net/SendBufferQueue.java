package com.renrilin.nio.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Byte-bounded queue of buffers waiting to be sent on a single connection. Priority items are sent first.
 * 
 */
public final class SendBufferQueue {

	private static final Logger log = LoggerFactory.getLogger(SendBufferQueue.class.getName());

	public static final class DiscardedException extends IOException {
		private static final long serialVersionUID = 1749899363436468020L;
	}

	public static final class ClosedException extends IOException {
		private static final long serialVersionUID = 1711111891558207824L;

		public ClosedException(SendBufferQueue bq) {
			super("BlockingQueue has been closed. " + bq);
		}

		@Override
		public String toString() {
			return "SendBufferQueue.Closed: " + getMessage();
		}
	}

	/**
	 * Private lock and wait/notify object, so code outside this class cannot synchronize or notify
	 * on it.
	 */
	private final class Monitor {}

	private final IConnection connection;
	private final LinkedList<DataBufferList> items = new LinkedList<DataBufferList>();
	private final LinkedList<DataBufferList> priorityItems = new LinkedList<DataBufferList>();

	/**
	 * The item last returned by getNext. It stays at the head of its list until the next call, and
	 * items are only ever appended, so it is always the first element there.
	 */
	private DataBufferList current;
	private boolean closed;
	/**
	 * Sum of getOriginalTotalBytes over all queued items, including current.
	 */
	private int queueSize;
	private int maxSize;
	private int priorityOverflow;
	private int numItems;
	private int waitingCount;
	private int waitingPriorityCount;

	private final Monitor monitor = new Monitor();

	/**
	 * The maximum number of bytes this queue can hold; a single item is always accepted into an empty queue.
	 */
	public SendBufferQueue(IConnection connection, int maxSize) {
		if (maxSize < 1) {
			throw new RuntimeException("Queue size must be at least 1!");
		}
		this.connection = connection;
		this.maxSize = maxSize;
	}

	/**
	 * Optional. Changes the maximum number of bytes the queue can hold.
	 */
	public final void setMaxSize(int maxSize) {
		assert maxSize > 0;
		synchronized (monitor) {
			this.maxSize = maxSize;
		}
	}

	/**
	 * Optional. Sets the extra number of bytes allowed above the maximum size for priority items.
	 */
	public void setPriorityOverflow(int priorityOverflow) {
		assert priorityOverflow > 0;
		synchronized (monitor) {
			this.priorityOverflow = priorityOverflow;
		}
	}

	/**
	 * Enqueue behavior depends on the item attributes. Priority items have access to extra allowance above the normal
	 * queue size to allow them to be accepted.
	 */
	public final void enqueue(DataBufferList newItem) throws ClosedException, DiscardedException {
		synchronized (monitor) {
			checkClosed();
			if (addToList(newItem)) {
				return;
			}
			// Non-discardable items wait for room. Discardable ones fail at once instead.
			boolean finer = log.isTraceEnabled();
			if (newItem.isDiscardable()) {
				if (finer) {
					finer("enqueue...discarding: newItem=" + newItem.hashCode() + ":" + newItem);
				}
				// discard this item
				throw new DiscardedException();
			}
			// capacity was just checked, so the first pass goes straight to waiting
			boolean justCheckedCapacity = true;
			// enqueue waits are allowed to continue until the operation
			// succeeds or the queue is closed
			waitingCount++;
			boolean priority = newItem.isPriority();
			if (priority) {
				waitingPriorityCount++;
			}
			if (finer) {
				finer("enqueue...waiting: newItem=" + newItem.hashCode() + ":" + newItem);
			}
			// Used only for the trace message.
			long startTime = System.currentTimeMillis();
			while (true) {
				checkClosed();
				// The first pass skips addToList, because it failed just before the loop.
				if ((priority || waitingPriorityCount == 0) && !justCheckedCapacity && addToList(newItem)) {
					break;
				}
				if (justCheckedCapacity) {
					justCheckedCapacity = false;
				}
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					// re-enters wait
					Thread.interrupted();
				}
			}
			if (finer) {
				finer("Waiting item has been added...returning: waited(ms)=" + (System.currentTimeMillis() - startTime)
						+ ", cnt=" + waitingCount + ", pcnt=" + waitingPriorityCount + ", newItem="
						+ newItem.hashCode() + ":" + newItem);
			}
			if (priority) {
				waitingPriorityCount--;
			}
			waitingCount--;
			// Passes the wakeup on to the remaining waiters, since room may still be left.
			if (waitingCount > 0) {
				monitor.notifyAll(); // wake up next thread in line
			}
		}
	}

	private final void checkClosed() throws ClosedException {
		if (closed) {
			throw new ClosedException(this);
		}
	}

	/**
	 * This method does not check if the queue has been closed.
	 */
	private final boolean addToList(DataBufferList newItem) {
		boolean added = false;
		if (isCapacityAvailable(newItem)) {
			int numBytes = newItem.getOriginalTotalBytes();
			if (newItem.isPriority()) {
				priorityItems.add(newItem);
			} else {
				items.add(newItem);
			}
			queueSize += numBytes;
			numItems++;
			added = true;
			// Every accepted item asks for write interest, so the write selector will call
			// getNext.
			connection.getContext().addWriteInterest();
		}
		return (added);
	}

	private final boolean isCapacityAvailable(DataBufferList item) {
		// An empty queue takes any item, even one larger than maxSize plus the overflow.
		if (numItems == 0) {
			// empty queue
			return true;
		}
		int numBytes = item.getOriginalTotalBytes();
		// With maxSize 1000, priorityOverflow 200 and queueSize 900, an item of 250 bytes makes
		// 1150: a normal item is rejected, a priority item accepted.
		boolean hasRoom = (queueSize + numBytes) <= (maxSize + (item.isPriority() ? priorityOverflow : 0));
		return (hasRoom);
	}

	/**
	 * Removes the item returned by the previous call and returns the next one, priority items first. Returns null and
	 * removes write interest when the queue is empty. Does not block.
	 * 
	 * @see #enqueue(DataBufferList)
	 */
	public final DataBufferList getNext() throws ClosedException {
		synchronized (monitor) {
			checkClosed();

			boolean finest = log.isTraceEnabled();

			// Removes by the head of current's own list. This holds because current was that head
			// when it was returned.
			if (current != null) {
				if (finest) {
					log.trace("getNext(): Removing current. " + this);
				}
				if (current.isPriority()) {
					priorityItems.removeFirst();
				} else {
					items.removeFirst();
				}
				queueSize -= current.getOriginalTotalBytes();
				numItems--;
			}
			// Room or a slot may have been freed, so waiting enqueuers recheck.
			if (waitingCount > 0) {
				monitor.notifyAll(); // wake up next thread in line
			}
			if (numItems == 0) {
				assert (queueSize == 0);
				// Removing write interest stops the selector calling again until the next enqueue
				// adds it back.
				connection.getContext().removeWriteInterest();
				current = null;
			} else if (priorityItems.size() > 0) {
				current = priorityItems.getFirst();
			} else {
				current = items.getFirst();
			}

			if (finest) {
				log.trace("getNext(): Returning current. " + this);
			}

			return (current);
		}
	}

	/**
	 * Wakes up all waiting threads, which then throw a ClosedException. Once this method is called the queue is
	 * useless.
	 */
	public final void close() {
		synchronized (monitor) {
			closed = true;
			// Waiter counters are reset here because waiters leave through ClosedException without
			// decrementing them.
			waitingCount = 0;
			waitingPriorityCount = 0;
			items.clear();
			priorityItems.clear();
			numItems = 0;
			current = null;
			monitor.notifyAll(); // wake up all waiters
		}
	}

	private final void finer(String msg) {
		log.trace(msg + ": " + this);
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("SendBufferQueue[");
		buffer.append("current=").append(current);
		buffer.append(", closed=").append(closed);
		buffer.append(", queueSize=").append(queueSize);
		buffer.append(", maxSize=").append(maxSize);
		buffer.append(", numItems=").append(numItems);
		buffer.append(", waitingCount=").append(waitingCount);
		buffer.append(", waitingPriorityCount=").append(waitingPriorityCount);
		buffer.append(", items.size()=").append(items.size());
		buffer.append(", priorityItems.size()=").append(priorityItems.size());
		buffer.append("]");
		return buffer.toString();
	}

}
