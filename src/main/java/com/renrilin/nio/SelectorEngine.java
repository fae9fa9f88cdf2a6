/*
 * Runs one thread that loops on a Selector, hands each nonempty set of selected keys to a
 * SelectorListener, then clears the set. Registrations and interest changes from other threads
 * wake the selector and run under a shared lock that the loop takes briefly after each select, so
 * the loop cannot block again partway through a change. stop() only clears the flag and wakes the
 * selector.
 */
package com.renrilin.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.SystemOut;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

public class SelectorEngine implements Runnable, ISelectorEngine {
	private static final Logger log = LoggerFactory.getLogger(SelectorEngine.class.getName());

	private static long NO_ACTIVITY_DELAY = 250; // .25s
	private static int MAX_EMPTY_KEYS = 75; //sleep after 75 empty

	/**
	 * Used only as a monitor shared by the run loop and the key-changing methods.
	 */
	private final Object[] INTERESTOP_MONITOR = new Object[0];

	private final Selector selector;
	private volatile boolean shouldRun = false;

	private SelectorListener consumer;

	private Thread myThread;
	private final String threadName;

	/**
	 * @param listener    listener
	 * @param threadName - The thread name.
	 */
	public SelectorEngine(SelectorListener listener, String threadName) {
		try {
			consumer = listener;
			this.threadName = threadName;

			selector = Selector.open();
		} catch (IOException e) {
			throw new RuntimeException("Unexpected IO Exception constructing selector engine - e=" + e, e);
		}
	}

	@Override
	public void start() {
		if (!shouldRun) {
			shouldRun = true;
			myThread = new Thread(this, "Sel-" + threadName);
			myThread.start();
		} else {
			log.warn("SelectorEngine already running");
		}
	}

	@Override
	public void stop() {
		String msg = "Selector shutting down...";
		log.info(msg);
		SystemOut.info(SelectorEngine.class, "stop", msg);
		shouldRun = false;
		selector.wakeup();
	}

	@Override
	public boolean isRunning() {
		return shouldRun;
	}

	@Override
	public void run() {
		int emptyKeyCount = 0;

		while (shouldRun) {
			try {
				// After select returns, the loop enters and leaves the shared lock at once, which
				// waits out any registration or interest change in progress before keys are read.
				selector.select();

				// Wait for any in-progress registration or interest op change to finish
				synchronized (INTERESTOP_MONITOR) {
				}

				Set<SelectionKey> keys = selector.selectedKeys();

				// The counter is compared before it is incremented and is not reset on nonempty
				// passes. With MAX_EMPTY_KEYS at 75, the rest happens on the 77th empty pass since
				// the last rest and then waits up to 250 ms.
				if (keys == null || keys.isEmpty()) {
					// Rest once the empty key count exceeds the limit
					if (emptyKeyCount++ > MAX_EMPTY_KEYS) {
						if (log.isTraceEnabled()) {
							log.trace("Selector resting - empty key count exceeded " + MAX_EMPTY_KEYS);
						}

						try {
							synchronized (this) {
								this.wait(NO_ACTIVITY_DELAY);
								emptyKeyCount = 0;
							}
						} catch (InterruptedException e) {
							log.info("Sleeping Selector Interrupted!");
						}
					}
				} else {
					consumer.processKeys(keys);
					keys.clear();
				}
			} catch (NullPointerException e) {
				if (SystemProperties.isDevEnv()) {
					log.warn("Selector NullPointer", e);
				}
			} catch (ClosedSelectorException e) {
				log.info("Selector closed exception - stopping!");
				stop();
			} catch (CancelledKeyException e) {
				log.trace("Key cancelled - skipping");
			} catch (Exception e) {
				try {
					String msg = e.getMessage();
					// A message containing this text is logged at debug level instead of as an
					// error; the loop goes on in both cases.
					if (msg != null && msg.indexOf("Operation not permitted") > -1) {
						log.debug("EPOLL: Operation not permitted Exception " + e);
					} else {
						log.error("Selector Exception - e=" + e, e);
					}
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
		}

		String msg = "SelectorEngine stopped.";
		log.debug(msg);
		SystemOut.info(SelectorEngine.class, "run", msg);
	}

	@Override
	public ISelectionKeyProxy registerChannel(SelectableChannel channel, int op, Object attachment) throws IOException {
		ISelectionKeyProxy proxy = null;

		// Lock while changing keys.
		synchronized (INTERESTOP_MONITOR) {
			// Waking first makes a blocked select return, and holding the lock keeps the loop from
			// selecting again until the key exists.
			selector.wakeup();
			SelectionKey key = channel.register(selector, op, attachment);
			proxy = new SelectionKeyProxy(this, key);
		}
		return proxy;
	}

	@Override
	public boolean addInterestOp(SelectionKey key, int op) {
		return changeInterestOps(key, op, true);
	}

	@Override
	public boolean removeInterestOp(SelectionKey key, int op) {
		return changeInterestOps(key, op, false);
	}

	private boolean changeInterestOps(SelectionKey key, int op, boolean add) {
		// Returns false without touching the key if it is null or invalid, or if the change throws
		// a cancelled-key or null pointer exception.
		if (key != null && key.isValid()) {
			// Lock while changing keys.
			synchronized (INTERESTOP_MONITOR) {
				try {
					selector.wakeup();
					int ops = key.interestOps();

					if (add) {
						ops |= op;
					} else {
						// XOR with 0x7fffffff flips the low 31 bits, giving a mask without op. For
						// example, ops 5 (OP_READ|OP_WRITE) with op 4 gives 5 & ...1011 = 1, so
						// only read interest remains.
						ops &= op ^ 0x7fffffff;
					}

					key.interestOps(ops);
				} catch (CancelledKeyException e) {
					log.trace("SelectorEngine - attempt to change ops on cancelled key");
					return false;
				} catch (NullPointerException e) {
					log.trace("NPE changing interest ops...ignoring - key=" + key);
					return false;
				}
			}
		} else {
			return false;
		}

		return true;
	}

}
