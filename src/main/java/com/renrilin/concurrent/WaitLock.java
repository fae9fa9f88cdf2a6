package com.renrilin.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition to wait on and signal.
 */
public class WaitLock extends ReentrantLock {

	private static final long serialVersionUID = 1L;

	private final Condition condition = newCondition();

	/**
	 * Waits for a signal while holding the lock; true when signalled before the time ran out.
	 */
	public boolean await(long time, TimeUnit unit) throws InterruptedException {
		return condition.await(time, unit);
	}

	/** wakes every waiter; the caller holds the lock */
	public void signalAll() {
		condition.signalAll();
	}

	/** takes the lock, wakes every waiter and lets the lock go */
	public static void signalAll(WaitLock lock) {
		lock.lock();
		try {
			lock.signalAll();
		} finally {
			lock.unlock();
		}
	}
}
