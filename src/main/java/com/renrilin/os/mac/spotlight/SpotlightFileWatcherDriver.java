package com.renrilin.os.mac.spotlight;

import com.renrilin.io.FileUtility;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.FunctionExecutionException;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A Spotlight file watcher driver.
 */
public class SpotlightFileWatcherDriver implements IFileWatcherDriver {
	private static final Logger log = LoggerFactory.getLogger(SpotlightFileWatcherDriver.class.getName());

	private static final String DS_STORE = ".DS_Store";

	/**
	 * The minumum interval, in milliseconds, between Spotlight file query checks.
	 */
	private static final long MINUMUM_CHECK_INTERVAL = 5000L;
	private FileWatcher fileWatcher;
	private final QueryWorker queryWorker;

	private long checkInterval = 30 * 1000;
	private final Set<File> watchPaths = new HashSet();

	private final boolean isSpotlightAvailable;

	public SpotlightFileWatcherDriver() {
		assert SystemProperties.isOs(Os.Macintosh);
		try {
			// verify that we can actually use spotlight, and that loading the native libs and starting up works.
			SpotlightQuery q = new SpotlightQuery(getModDateExpression(0));
			q.stopQuery();
			q.release();
			queryWorker = new QueryWorker("SpotQW");
			// The driver is still built when Spotlight reports itself unavailable, but then the
			// worker is never started and doWork does nothing.
			isSpotlightAvailable = Spotlight.getInstance().isSpotlightAvailable();
			if (!isSpotlightAvailable) log.info("SPOTLIGHT IS NOT AVAILABLE.");
		} catch (Throwable t) {
			throw new RuntimeException("Exception constructing Spotlight file watcher driver - t=" + t, t);
		}
	}

	/**
	 * Sets the check interval. Values below the minimum are replaced by the minimum.
	 *
	 * @param interval the interval in milliseconds
	 */
	public void setCheckInterval(long interval) {
		// checkInterval is read again on every worker wait, so a new value applies from the next
		// pause. For example, 1000 becomes 5000.
		if (interval >= MINUMUM_CHECK_INTERVAL) {
			log.info("Spotlight: Setting checkInterval=" + interval);
			checkInterval = interval;
		} else {
			log.info("Spotlight: Manual check interval too small (" + interval + "), using minimum="
					+ MINUMUM_CHECK_INTERVAL);
			checkInterval = MINUMUM_CHECK_INTERVAL;
		}
	}


	private String getModDateExpression(long durationMs) {
		// The window is rounded up to whole seconds so it never gets shorter. For example, 31,500
		// ms becomes 32, giving "$time.now(-32)".
		long secondsAgo = (long) Math.ceil(MathUtils.getRatio(durationMs, 1000.0));
		String secondsAgoExpr = "$time.now(" + (-1 * secondsAgo) + ")";

		// The Tiger query has no backup-exclusion clause.
		if (SystemProperties.isOsVersion(OsVersion.MacTiger)) {
			return QE.gt("kMDItemAttributeChangeDate", secondsAgoExpr);
		} else {
			// changed within the last $secondsAgo, skipping items whose backup exclusion is set by backupd
			return QE.and(QE.gt("kMDItemAttributeChangeDate", secondsAgoExpr), QE.notEq(
					"com_apple_backup_excludeItem", "com.apple.backupd"));
		}
	}

	/**
	 * @see com.renrilin.io.filewatcher.IFileWatcherDriver#setFileWatcher(com.renrilin.io.filewatcher.FileWatcher)
	 */
	public void setFileWatcher(FileWatcher fileWatcher) {
		this.fileWatcher = fileWatcher;
	}

	/**
	 * @see com.renrilin.io.filewatcher.IFileWatcherDriver#startWatching(java.util.Collection, boolean)
	 */
	public void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
		// This is only an assertion. With assertions off, a false value is ignored and
		// subdirectories are still watched.
		assert watchSubDirs; // spotlight api always watches subdirs
		synchronized (watchPaths) {
			for (File element : paths) {
				addPath(element);
			}
		}
		// The worker starts only after the paths are added, so its first pass already sees them.
		ensureQueryWorkerIsStarted();
	}

	private void addPath(File path) {
		// Missing paths and non-directories are dropped with only a debug log. They are not
		// retried later.
		if (path.exists()) {
			if (path.isDirectory()) {
				synchronized (watchPaths) {
					watchPaths.add(path);
				}
			} else {
				log.debug("Path is not a directory...not watching - path=" + path);
			}
		} else {
			log.debug("Path does not exist - path=" + path);
		}
	}

	public void stopWatchingAll(Collection<File> paths) {
		for (Iterator<File> it = paths.iterator(); it.hasNext(); ) {
			File path = it.next();
			stopWatching(path);
		}
	}

	private synchronized void stopWatching(File path) {
		synchronized (watchPaths) {
			watchPaths.remove(path);
		}
	}

	/**
	 * @see com.renrilin.io.filewatcher.IFileWatcherDriver#stop()
	 */
	public synchronized void stop() {
		queryWorker.stop();
		synchronized (watchPaths) {
			watchPaths.clear();
		}
		// Clearing first means that fileWatcher.finished() follows a state with no watch paths.
		fileWatcher.finished();
	}

	public synchronized void wakeup() {
		queryWorker.wakeup();
	}

	/**
	 * Copy the paths under the lock so the query itself runs without holding it.
	 */
	private String[] getWatchPaths() {
		String[] paths;
		synchronized (watchPaths) {
			paths = new String[watchPaths.size()];
			int i = 0;
			for (Iterator<File> it = watchPaths.iterator(); it.hasNext(); ) {
				File file = it.next();
				paths[i] = file.getAbsolutePath();
				i++;
			}
		}
		return paths;
	}

	private void ensureQueryWorkerIsStarted() {
		if (isSpotlightAvailable) {
			if (!queryWorker.isRunning()) {
				queryWorker.start();
			}
		}
	}

	private class QueryWorker extends AWorker {
		/**
		 * The time and date of the last execution of a query.
		 */
		private long lastQueryTime = System.currentTimeMillis();

		/**
		 * Constructs a Queryworker with the specified Nice Name
		 *
		 * @param threadName
		 */
		public QueryWorker(String threadName) {
			super(threadName);
		}

		public void start() {
			// set the time of creation to now to avoid getting any paths modified prior
			// to the running of this worker
			lastQueryTime = System.currentTimeMillis();
			super.start();
		}

		/**
		 * @see com.renrilin.utils.AWorker#doWork()
		 */
		protected void doWork() throws Exception {
			long now = System.currentTimeMillis();

			if (isSpotlightAvailable) {
				checkChangeDate(now);
				// Called after every pass on which Spotlight is available, even when no query ran
				// because there were no paths.
				fileWatcher.finished();

				// Uses the time taken before the query, so changes made while it runs fall into
				// the next window.
				lastQueryTime = now;

			}
		}

		@Override
		protected void delay() throws InterruptedException {
			super.delay();

			synchronized (this) {
				// The wait is bounded by checkInterval and comes on top of the base delay.
				long interval = checkInterval;
				wait(interval);
			}
		}

		/**
		 * This is where the search and notification happens of files which have changed within the last
		 * sweep interval.
		 */
		private void checkChangeDate(long now) throws Exception {
			String[] watchPaths = getWatchPaths();
			if (watchPaths.length > 0) {
				// Add one second of overlap so changes at the window edge are not lost. For
				// example, a last query 30,000 ms ago gives 31,000 ms.
				long minTs = (now - lastQueryTime + 1000);
				String queryExpression = getModDateExpression(minTs);

				SpotlightQuery query = new SpotlightQuery(queryExpression);
				try {
					long start = System.currentTimeMillis();
					// Only returned paths at or under a watch path are reported to fileWatcher
					// here.
					List<String> paths = query.executeQueryWithResults();

					long duration = System.currentTimeMillis() - start;
					if (duration > checkInterval) {
						log.info("Spotlight query took longer than check interval - duration(ms)=" + duration
							+ ", checkInterval=" + checkInterval + ", watchPaths="
							+ Arrays.toString(watchPaths) + ", now="
							+ new Date(now) + ", lastQueryTime=" + new Date(lastQueryTime) + ", queryExpression="
							+ queryExpression + ", #paths=" + paths.size());
					}
					if (log.isTraceEnabled()) {
						log.trace("Spotlight query - duration(ms)=" + duration + " #paths=" + paths.size());
					}
					for (Iterator i = paths.iterator(); i.hasNext(); ) {
						String pathString = (String) i.next();
						File path = new File(pathString);
						// If canonicalization fails, the path is reported as Spotlight returned
						// it.
						try {
							// Canonicalize to simplify (e.g., /var/folders/... vs /private/var/...);
							// this may fail if the file is no longer accessible
							path = path.getCanonicalFile();
						} catch (Exception e1) {
							// ignore
						}
						if (!isWatched(watchPaths, new File(pathString)) && !isWatched(watchPaths, path)) {
							continue;
						}
						// A changed .DS_Store is reported as a change of its parent directory.
						if (path.getName().equals(DS_STORE)) {
							log.debug(DS_STORE + ": Notifying with parent path " + path);
							path = path.getParentFile();
						}
						fileWatcher.fileModified(path.getAbsolutePath(), path.isDirectory());
					}
				} finally {
					// Always free the native query, even if the query or a notification throws.
					query.release();
				}
			} else {
				log.trace("No watch paths, skipping query.");
			}
		}

		private boolean isWatched(String[] roots, File path) {
			String p = path.getAbsolutePath();
			for (String root : roots) {
				if (p.equals(root) || FileUtility.isParent(root, p)) {
					return true;
				}
			}
			return false;
		}

		protected boolean handleException(Throwable e) {
			// FunctionExecutionException is logged without a stack trace. Other throwables are
			// logged with one.
			if (e instanceof FunctionExecutionException) {
				log.warn("Exception running Spotlight FileWatcher! " + e);
			} else {
				log.warn("Exception running Spotlight FileWatcher! " + e, e);
			}
			return true;
		}
	}
}
