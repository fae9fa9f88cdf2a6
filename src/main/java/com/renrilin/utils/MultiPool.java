package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * This is a better Pool implementation than the standard pool. It allows for sub-pools of objects. When asking for an object you can specify which pool you want
 * one of that sub-pool of objects from and of like type.
 * 
 */
public class MultiPool {
	private static final Logger log = LoggerFactory.getLogger(MultiPool.class.getName());
	/**
	 * Maps each mpHashValue string to its sub-pool.
	 */
	private final Map pool = new HashMap();
	private final int maxSize;
	/**
	 * Items handed out by checkout and not yet checked in or retired. Together with size(), it is
	 * held against maxSize.
	 */
	private int checkedOut;
	private String defaultHash = null;

	/**
	 * Instantiate a pool with a defaultHash of 1 instance with max size of MAX_INT.
	 * 
	 * @param item
	 *            the first object in the pool
	 */
	public MultiPool(MultiPoolable item) {
		this(item, 1);
	}

	/**
	 * Instantiate a pool a max size of MAX_INT.
	 * 
	 * @param item
	 *            the first object in the pool
	 * @param initSize
	 *            the initial size of the pool
	 */
	public MultiPool(MultiPoolable item, int initSize) {
		this(item, initSize, Integer.MAX_VALUE);
	}

	/**
	 * @param item
	 *            the first object in the pool
	 * @param initSize
	 *            the initial size
	 * @param maxSize
	 *            the maximum size
	 */
	public MultiPool(MultiPoolable item, int initSize, int maxSize) {
		// Sanity Checks
		if (initSize < 1) {
			// The default sub-pool needs at least one copy.
			throw new RuntimeException("Initial size must be AT LEAST 1!");
		}
		if (initSize > maxSize) {
			throw new RuntimeException("Initial size LARGER than maximum size!");
		}

		// Set up defaultHash
		this.maxSize = maxSize;

		// The given item is only the prototype for copies and is never pushed itself. Its
		// mpHashValue becomes the default key.
		MultiPoolValue mpv = new MultiPoolValue(item, new Stack());
		defaultHash = mpv.item.mpHashValue();
		pool.put(defaultHash, mpv);

		grow(initSize);
	}

	/**
	 * Create a sub-pool.
	 * 
	 * @param item
	 *            the first item in the sub-pool
	 */
	public void addSubPool(MultiPoolable item) {
		// A duplicate key keeps the existing sub-pool. A new one starts empty and is filled on
		// demand by checkout.
		if (pool.containsKey(item.mpHashValue())) {
			return;
		}

		MultiPoolValue mpv = new MultiPoolValue(item, new Stack());
		pool.put(mpv.item.mpHashValue(), mpv);
	}

	/**
	 * Returns the quantity of items stored in the pool.
	 * 
	 * @return the pool size
	 */
	private int size() {
		// Counts idle items across all sub-pools, not checked-out ones.
		int retval = 0;
		Iterator it = pool.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			MultiPoolValue mpv = (MultiPoolValue) pool.get(key);
			retval += mpv.pool.size();
		}

		return retval;
	}

	/**
	 * Grows the default sub-pool by number copies.
	 * 
	 * @param number
	 *            quantity the pool is to grow by
	 */
	public void grow(int number) {
		grow(number, defaultHash);
	}

	/**
	 * Grows the sub-pool by number copies.
	 * 
	 * @param number
	 *            quantity the pool is to grow by
	 * @param hash
	 *            the sub-pool
	 */
	public void grow(int number, String hash) {
		synchronized (this) {
			// An unknown key does nothing. A null key spreads the copies over the sub-pools.
			if (hash != null && !pool.containsKey(hash)) {
				return;
			}
			int total = size() + checkedOut;

			// Clamps growth to the space left. For example, maxSize=2, total=1 and number=5 gives
			// number=1. Zero or a negative number adds nothing.
			if ((total + number) > maxSize) {
				number = maxSize - total;
			}

			if (log.isInfoEnabled()) {
				log.info("grow(): number=" + number + ", total=" + total + ", maxSize=" + maxSize + ", checkedOut=" + checkedOut);
			}

			int i = 0;
			if (hash == null) {
				Iterator it = pool.keySet().iterator();
				for (; i < number; i++) {
					if (!it.hasNext()) {
						it = pool.keySet().iterator();
					}
					MultiPoolValue mpv = (MultiPoolValue) pool.get(it.next());
					Object copy = null;
					try {
						log.info("mpv:" + mpv);
						copy = mpv.item.getCopy();
					} catch (Exception e) {
						log.warn("Pool: Exception making a copy...ignoring" + e, e);
						// A failed copy still uses up one of the number slots, so fewer items may
						// be added.
						continue;
					}
					if (copy != null) {
						mpv.pool.push(copy);
						// Wakes one thread waiting in checkout. This runs while holding the
						// monitor, as notify requires.
						notify();
					}
				}
			} else {
				MultiPoolValue mpv = (MultiPoolValue) pool.get(hash);
				for (; i < number; i++) {
					Object copy = null;

					try {
						copy = mpv.item.getCopy();
					} catch (Exception e) {
						log.warn("Pool: Exception making a copy...ignoring" + e, e);
						continue;
					}
					if (copy != null) {
						mpv.pool.push(copy);
						notify();
					}
				}
			}
		}
	}

	/**
	 * Returns an object back to its original sub-pool.
	 * 
	 * @param returnedItem
	 *            the object to return
	 */
	public synchronized void checkin(MultiPoolable returnedItem) {
		checkedOut--;

		if (checkedOut < 0) {
			throw new RuntimeException("More items added than were checked out!");
		} else if (log.isDebugEnabled()) {
			log.debug("checkin(): checkedOut=" + checkedOut);
		}

		// The item goes to the sub-pool of its current mpHashValue. An unknown value throws.
		MultiPoolValue mpv = (MultiPoolValue) pool.get(returnedItem.mpHashValue());
		if (mpv == null) {
			throw new RuntimeException("I don't know about the item you tried to check in!");
		} else {
			mpv.pool.push(returnedItem);
		}

		// notify needs the monitor. It wakes one checkout that is waiting on an empty sub-pool.
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Gets a copy copy from the defaultHash sub-pool.
	 * 
	 * @return the copy copy from the defaultHash sub-pool
	 */
	public Object checkout() {
		return checkout(null);
	}

	/**
	 * Gets a copy copy from the specified sub-pool.
	 * 
	 * @param hash
	 *            the sub-pool
	 * @return the copy copy from the specified sub-pool
	 */
	public Object checkout(String hash) {
		synchronized (this) {
			if (hash == null) {
				hash = defaultHash;
			}

			// An unknown sub-pool gives null instead of waiting.
			if (!pool.containsKey(hash)) {
				return null;
			}

			MultiPoolValue mpv = (MultiPoolValue) pool.get(hash);
			// Below maxSize, one copy is added. At maxSize, an idle item is first released from
			// the fullest sub-pool to make room. If none is idle, the caller waits.
			if (mpv.pool.isEmpty()) {
				// Sub-pool is empty
				if (size() + checkedOut >= maxSize) {
					// Try to free up unused copies
					if (!tryRelease()) {
						while (mpv.pool.isEmpty()) {
							try {
								log.warn("\n\n\n ******* checkout(): empty...waiting!");
								// wait releases the monitor until a checkin or grow calls notify.
								wait();
								if (mpv.pool.isEmpty()) {
									if (tryRelease()) {
										// Put in a spare
										grow(1, hash);
										break;
									}
								}
							} catch (InterruptedException ie) {
								// Clears the interrupt flag and keeps waiting.
								Thread.interrupted();
							}
						}
					} else {
						// Put in a spare
						grow(1, hash);
					}
				} else {
					// Put in a spare
					grow(1, hash);
				}

			}
			if (log.isDebugEnabled()) {
				log.debug("checkout(): total=" + (size() + checkedOut) + ", pool size=" + size() + ", maxSize=" + maxSize + ", checkedOut=" + checkedOut);
			}
			checkedOut++;
			// Last in, first out: the most recently pushed item comes out first.
			return mpv.pool.pop();
		}
	}

	/**
	 * Cleans up unused copies in the pools.
	 * 
	 * @return true if successful
	 */
	private boolean tryRelease() {
		// Releases one idle item from the sub-pool holding the most. Returns false when every
		// sub-pool is empty.
		boolean retval = false;
		TreeMap pmap = new TreeMap();
		Iterator it = pool.keySet().iterator();

		while (it.hasNext()) {
			MultiPoolValue mpv = (MultiPoolValue) pool.get(it.next());
			// Sizes are negated so the TreeMap's first key is the largest sub-pool. For example,
			// sizes 3 and 1 give keys -3 and -1, so -3 comes first.
			Integer cnt = new Integer(-(mpv.pool.size()));
			pmap.put(cnt, mpv);
		}

		if (((Integer) pmap.firstKey()).intValue() < 0) {
			MultiPoolValue retpool = (MultiPoolValue) pmap.get(pmap.firstKey());
			// Takes the stack top, which pop would return next, and releases its resources before
			// dropping it.
			MultiPoolable mpo = (MultiPoolable) retpool.pool.get(retpool.pool.size() - 1);
			mpo.release();
			retpool.pool.removeElementAt(retpool.pool.size() - 1);
			retval = true;
		}
		return retval;
	}

	/**
	 * Retires a checked-out copy so that it no longer counts against the pool.
	 */
	public void retire() {
		// Drops a checked-out item without returning it. This frees a slot so grow can make a
		// replacement.
		synchronized (this) {
			checkedOut--;
			if (checkedOut < 0) {
				throw new RuntimeException("No items to retire!");
			}
		}
	}

	/**
	 * Represents a sub-pool.
	 */
	private class MultiPoolValue {
		/**
		 * item is the prototype, and pool is the stack of idle copies.
		 */
		public MultiPoolable item;
		public Stack pool;

		public MultiPoolValue(MultiPoolable item, Stack stack) {
			this.item = item;
			pool = stack;
		}

	}

	/**
	 * mpHashValue is the sub-pool key. Copies must return the same value as their prototype, or
	 * checkin can't route them.
	 */
	public static interface MultiPoolable {
		/**
		 * Gets a copy of this object. This will not be added to the pool automatically.
		 * 
		 * @return a copy of the previous item
		 * @throws Exception
		 */
		public Object getCopy() throws Exception;

		/**
		 * Presumably you will write this method such that it adequately represents this class well. Meaning different class instances will return
		 * different values for this method.
		 * 
		 * @return the string representation of this class.
		 */
		public String mpHashValue();

		/**
		 * This is for releasing held resources explicitly.
		 */
		public void release();
	}

	private static class TestThread implements Runnable {
		private final String name;
		private final MultiPool pool;
		private final String hash;

		public TestThread(String name, MultiPool pool) {
			this(name, pool, null);
		}

		public TestThread(String name, MultiPool pool, String hash) {
			this.name = name;
			this.pool = pool;
			this.hash = hash;
		}

		@SuppressWarnings("resource")
		public void run() {
			try {
				TestItem item = (TestItem) pool.checkout(hash);
				System.out.println("Thread[" + name + "]: got an item from the pool - " + "item=" + item);
				System.out.println("Thread[" + name + "]: Hit enter to check item in...");
				// Blocks on standard input, so the item stays checked out until Enter is pressed.
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				in.readLine();
				System.out.println("Thread[" + name + "]: Checking item into pool");
				pool.checkin(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static class TestItem implements MultiPoolable {
		public String data;

		public Object getCopy() {
			TestItem copy = new TestItem();
			copy.data = this.data;
			return copy;
		}

		public String toString() {
			return "" + this.hashCode();
		}

		public String mpHashValue() {
			return data;
		}

		public void release() {
			this.data = null;
		}
	}

	/**
	 * Main
	 * 
	 * @param args
	 *            Command line parameters
	 */
	public static void main(String[] args) {
		TestItem item = new TestItem();
		TestItem item2 = new TestItem();
		item.data = "data";
		item2.data = "other data";
		// Max size 2 with six threads, so later checkouts wait for checkins.
		MultiPool pool = new MultiPool(item, 1, 2);
		pool.addSubPool(item2);

		new Thread(new TestThread("test1", pool)).start();
		new Thread(new TestThread("test1a", pool, item2.mpHashValue())).start();
		new Thread(new TestThread("test2", pool)).start();
		new Thread(new TestThread("test2a", pool, item2.mpHashValue())).start();
		new Thread(new TestThread("test3", pool)).start();
		new Thread(new TestThread("test3a", pool, item2.mpHashValue())).start();
	}

}
