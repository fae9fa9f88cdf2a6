/*
 * Drives change detection through FEN by wiring a reader thread, a bounded event queue and a
 * handler thread around one FenContext. The constructor starts the context and the reader, which
 * feeds the queue. setFileWatcher then starts the handler that consumes the queue, moving the
 * state from STARTING to RUNNING. startWatching hands the directory walk to a fresh FenWorker
 * thread, and stopWatchingAll rebuilds the reader and context. The constructor, setFileWatcher and
 * stop make their lifecycle changes under stateChangeMutex.
 */
package com.renrilin.jna.fen;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class OpenSolarisFileWatcherDriver implements IFileWatcherDriver, IBackupPathsListener {

	private static final Logger log = LoggerFactory.getLogger(OpenSolarisFileWatcherDriver.class.getName());

	private FenContext context = new FenContext();
	private final int queueSize = 100;
	/**
	 * With 100 events waiting, the reader's next put blocks until the handler takes one, so
	 * reading pauses rather than dropping events.
	 */
	private final BlockingQueue<FenEvent> queue = new LinkedBlockingQueue<FenEvent>(queueSize);

	private FileWatcher watcher;
	private final IBackupPathsRules rules;
	private FenReaderThread reader;
	private FenHandlerThread handler;
	private FenWorker worker;
	private State state = State.UNKNOWN;
	private Object stateChangeMutex = new Object();

	public enum State {
		UNKNOWN, STARTING, RUNNING, STOPPING, STOPPED
	}

	/**
	 * Detect file changes under the backup directories that the file watcher is registered on. This is done with the FEN
	 * API.
	 */
	public OpenSolarisFileWatcherDriver(IBackupPathsRules rules) throws FenException {
		this.rules = rules;
		synchronized (stateChangeMutex) {
			context = new FenContext();
			try {
				context.start();
				// The reader starts only after this half-second pause; an interrupt during the
				// pause is rethrown as FenException and no reader is started.
				Thread.sleep(500);
			} catch (FenException fe) {
				throw new FenException("Exception starting new FenContext", fe);
			} catch (InterruptedException ie) {
				throw new FenException("Exception waiting after starting new FenContext", ie);
			}
			reader = new FenReaderThread(queue, context);
			reader.start();
			state = State.STARTING;
		}
	}

	public void setFileWatcher(FileWatcher fileWatcher) {
		synchronized (stateChangeMutex) {
			// Only the first call after construction starts a handler; once the state is RUNNING,
			// or after stop, later calls are logged and ignored.
			if (state != State.STARTING) {
				log.info("Attempt to set file watcher in state " + state.toString() + ", expected STARTING");
				return;
			}
			watcher = fileWatcher;
			handler = new FenHandlerThread(queue, watcher, context);
			handler.start();
			state = State.RUNNING;
		}
	}

	public void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
		if (worker != null) {
			// stop only clears the old worker's flag, so its thread may finish the directory it is
			// on while the new worker starts.
			worker.stop();
		}
		worker = new FenWorker(paths, watchSubDirs, rules, context);
		new Thread(worker).start();
	}

	public void stop() {
		synchronized (stateChangeMutex) {
			if (state == State.STOPPING) {
				log.info("Driver already stopping, exiting");
				return;
			}
			if (state == State.STOPPED) {
				log.info("Driver is already stopped");
				return;
			}
			state = State.STOPPING;
			if (worker != null) {
				worker.stop();
			}
			// The reader gets up to 5 seconds to end before the context is closed, and the handler
			// is killed only afterwards, with 1 second, so it can keep taking queued events while
			// the reader winds down.
			if (reader != null && reader.isRunning()) {
				try {
					reader.kill();
					reader.join(5000);
					if (reader.isAlive()) {
						log.info("Reader thread still alive");
					} else {
						log.info("Reader thread has been terminated");
					}
				} catch (InterruptedException ie) {
					log.info("Interrupted while waiting for reader thread to die", ie);
				}
			}
			try {
				context.stop();
			} catch (FenException fe) {
				log.info("Exception closing FenContext", fe);
			}
			if (handler != null && handler.isRunning()) {
				try {
					handler.kill();
					handler.join(1000);
					if (handler.isAlive()) {
						log.info("Handler thread still alive");
					} else {
						log.info("Handler thread has been terminated");
					}
				} catch (InterruptedException ie) {
					log.info("Interrupted while waiting for handler thread to die", ie);
				}
			}
			// Null when stop runs before setFileWatcher, in which case no handler was started
			// either.
			if (watcher != null) {
				watcher.finished();
			}
			state = State.STOPPED;
		}
	}

	public synchronized void wakeup() {
	}

	public void stopWatchingAll(Collection<File> paths) {
		if (worker != null) {
			worker.stop();
		}
		try {
			if (reader != null) {
				reader.kill();
				reader.join(5000);
				// Dropped even if the join timed out, so a fresh reader is always started below on
				// the restarted context.
				reader = null;
			}
		} catch (InterruptedException ie) {
			log.info("Interrupted while waiting for reader thread to die", ie);
			reader = null;
			Thread.currentThread().interrupt();
		}

		// Just reinitialize the FenContext
		try {
			context.restart();
		} catch (FenException ioe) {
			log.info("IOException while waiting for FenContext to restart", ioe);
		}
		if (reader == null) {
			log.info("Starting reader thread");
			reader = new FenReaderThread(queue, context);
			reader.start();
		}
	}

	// ignore - directories handled in startWatching
	public void addBackupDirectory(File path) throws Exception {
	}

	// ignore - files handled in startWatching
	public void addBackupFile(File path) throws Exception {
	}

	public boolean hasBackupPaths() {
		return true;
	}
}
