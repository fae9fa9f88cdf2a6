package com.renrilin.watcher;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs each added check on one daemon thread, getDelay() milliseconds after it was added and then
 * getDelay() milliseconds after each run, until the check returns false, is removed, or the
 * watcher is stopped.
 */
public class SystemWatcher {

	private static final Logger log = LoggerFactory.getLogger(SystemWatcher.class.getName());

	private static final Map<ISystemCheck, ScheduledFuture<?>> checks = new LinkedHashMap<ISystemCheck, ScheduledFuture<?>>();
	private static ScheduledThreadPoolExecutor executor;

	private SystemWatcher() {
	}

	public static synchronized void addSystemCheck(ISystemCheck check) {
		if (checks.containsKey(check)) {
			return;
		}
		if (executor == null) {
			executor = new ScheduledThreadPoolExecutor(1, r -> {
				Thread t = new Thread(r, "SystemWatcher");
				t.setDaemon(true);
				return t;
			});
		}
		schedule(check);
	}

	/** the delay is read again for every run, so a check may change it */
	private static void schedule(final ISystemCheck check) {
		checks.put(check, executor.schedule(() -> run(check), check.getDelay(), TimeUnit.MILLISECONDS));
	}

	public static synchronized void removeSystemCheck(ISystemCheck check) {
		ScheduledFuture<?> future = checks.remove(check);
		if (future != null) {
			future.cancel(false);
		}
	}

	private static void run(ISystemCheck check) {
		boolean again = true;
		try {
			again = check.performCheck();
		} catch (Throwable t) {
			log.warn("SystemWatcher: check failed, check=" + check + ", " + t, t);
		}
		synchronized (SystemWatcher.class) {
			if (!checks.containsKey(check)) {
				return;
			}
			if (again) {
				schedule(check);
			} else {
				checks.remove(check);
			}
		}
	}

	/**
	 * Ends every check; checks added later start the watcher again.
	 */
	public static synchronized void stop() {
		checks.clear();
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	public static synchronized void log() {
		log.info("SystemWatcher: " + checks.size() + " checks");
		for (ISystemCheck check : checks.keySet()) {
			log.info("  " + check.getClass().getName() + ", delay=" + check.getDelay());
		}
	}
}
