package com.renrilin.utils;

import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Date;
import java.util.WeakHashMap;

/**
 * <p>
 * This class serves as a simple throttler. The scope of a ThrottlerManager is the max CPU load.
 * The maximum priority is the cycle.
 * </p>
 *
 * <p>
 * TODO: unit test
 * </p>
 *
 */
public final class ThrottlerManager {

	private static final Logger log = LoggerFactory.getLogger(ThrottlerManager.class.getName());

	/**
	 * The time, in millis, for a complete CPU cycle.
	 */
	private final long cycleDuration;
	/**
	 * The time, in millis, of CPU Runtime for the cycle. Basically, cycle - sleep.
	 */
	private long runDuration;

	/**
	 * Throttlers created by this manager, held weakly; accessed under the manager's lock.
	 */
	private WeakHashMap<ThrottlerInstance, ThrottlerInstance> cache = new WeakHashMap<ThrottlerInstance, ThrottlerInstance>();

	public ThrottlerManager(final long cycleDuration) {
		this.cycleDuration = cycleDuration;
		// Run time starts equal to the cycle, so instances do not sleep until setRunDuration or
		// setPriority lowers it.
		setRunDuration(cycleDuration);
	}

	/**
	 * Sets the run time in millis for the throttlers of this scope.
	 * @param runDuration
	 */
	public final synchronized void setRunDuration(final long runDuration) {
		// The range 0 < runDuration <= cycleDuration is checked only when assertions are enabled.
		assert (runDuration > 0 && runDuration <= cycleDuration);
		this.runDuration = runDuration;

		// Set new duration in all throttlers created by this manager;
		for (ThrottlerInstance instance : cache.keySet())
			instance.setRunDuration(runDuration);
	}

	/**
	 * Sets the CPU priority for the throttlers of this scope.
	 * @param percentage priority from 1-100 scaling to cycle
	 */
	public final synchronized void setPriority(int percentage) {
		percentage = LangUtils.boundValue(percentage, 1, 100);
		// The percentage is clamped to 1..100 first. For example, a 100 ms cycle at 80% gives an
		// 80 ms run and a 20 ms sleep per cycle.
		long duration = (long) (cycleDuration * (percentage / 100.0));
		setRunDuration(duration);
	}

	/**
	 * Obtains a new throttler instance from this manager.
	 * @return a throttler instance.
	 */
	public final synchronized ThrottlerInstance getInstance() {
		ThrottlerInstance instance = new ThrottlerInstance(cycleDuration, runDuration);
		cache.put(instance, null);
		return instance;
	}

	/**
	 * Throttler instances are a control that extends the base throttler manager's
	 * cycle and run durations.
	 *
	 */
	public final class ThrottlerInstance implements Control {

		private final long cycleDuration;
		private volatile long runDuration;

		private volatile boolean noDelay;
		private volatile long nextDelayTimestamp;

		public ThrottlerInstance(final long cycleDuration,
				final long runDuration) {
			this.cycleDuration = cycleDuration;
			setRunDuration(runDuration);
		}

		// Make the getter API accessible to others here.
		public long getCycleDuration() {
			return cycleDuration;
		}

		public long getRunDuration() {
			return runDuration;
		}

		public boolean isNoDelay() {
			return noDelay;
		}

		public long getNextDelayTimestamp() {
			return nextDelayTimestamp;
		}

		/**
		 * Control of settings from ThrottlerInstance should be prevented. Only the
		 * manager that controls it should affect the settings.
		 * @param runDuration
		 */
		private final void setRunDuration(final long runDuration) {
			this.runDuration = runDuration;
			// Restarts the run window from now. A run equal to the cycle turns sleeping off
			// entirely.
			this.nextDelayTimestamp = System.currentTimeMillis() + runDuration;
			this.noDelay = (runDuration == cycleDuration);

			if (log.isTraceEnabled()) log.trace("THROTTLER:: setRunDuration(): " + this);
		}

		/**
		 * Call this method from within a tight loop to throttle sleeping.
		 */
		public final void throttle() {
			if (noDelay) {
				if (log.isTraceEnabled()) log.trace("THROTTLER:: throttle(): no delay. " + this);
				return;
			}

			long now = System.currentTimeMillis();
			if (now >= nextDelayTimestamp) {
				// The next deadline is counted from now and includes the sleep. With cycle 100 and
				// run 80, the instance sleeps 20 ms and then may run 80 ms.
				nextDelayTimestamp = now + cycleDuration;
				try {
					long sleepDuration = cycleDuration - runDuration;

					if (log.isTraceEnabled())
						log.trace("THROTTLER:: throttle(): sleeping. sleepDuration=" + sleepDuration
								+ ", " + this);

					Thread.sleep(sleepDuration);
				} catch (InterruptedException e) {
					// This restores the interrupt status, so the throttled loop and later code can
					// see the interrupt.
					Thread.currentThread().interrupt();
				}
			}
		}

		public void check() throws ControlException {
			throttle();
		}

		public String getInfo() {
			return runDuration + "/" + cycleDuration;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
			b.append("cycleDuration = ").append(cycleDuration);
			b.append(", runDuration = ").append(runDuration);
			b.append(", noDelay = ").append(noDelay);
			b.append(", nextDelayTimestamp = ").append(nextDelayTimestamp);
			b.append("]");
			return b.toString();
		}
	}

	public String getInfo() {
		return runDuration + "/" + cycleDuration;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		b.append("cycleDuration = ").append(cycleDuration);
		b.append(", runDuration = ").append(runDuration);
		// Only cache access takes the lock. The full cache contents are appended only at trace
		// level.
		synchronized (this) {
			b.append(", cache.size() = ").append(cache.size());
			if (log.isTraceEnabled())
				b.append(", cache = ").append(cache);
		}
		b.append("]");
		return b.toString();
	}

	public static void main(final String[] args) {
		System.out.println("Starting CPU user " + new Date());
		ThrottlerManager tm = new ThrottlerManager(100);
		// This demo runs for 80 ms out of every 100 ms cycle.
		tm.setRunDuration(80);
		ThrottlerInstance ti = tm.getInstance();

		long x = 0;
		for (long l = 0; l < Integer.MAX_VALUE; ++l) {
			for (int i = 1; i < 10000; ++i) {
				x = Long.MAX_VALUE / i;
			}
			ti.throttle();
		}
		System.out.println("Done! " + new Date());
	}
}
