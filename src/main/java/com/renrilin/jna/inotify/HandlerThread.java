package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.concurrent.BlockingQueue;

public class HandlerThread extends Thread {

	private static final Logger log = LoggerFactory.getLogger(HandlerThread.class.getName());

	private final BlockingQueue<JNAInotifyEvent> queue;
	private final FileWatcher watcher;
	private final InotifyManager manager;
	private boolean extended = false;
	private boolean running = true;

	public HandlerThread(BlockingQueue<JNAInotifyEvent> queue, InotifyManager manager, FileWatcher watcher) {
		super("inotify handler thread");
		this.queue = queue;
		this.manager = manager;
		this.watcher = watcher;
		// This is decided once, at construction.
		extended = watcher instanceof ExtendedFileWatcher;
	}

	@Override
	public void run() {
		log.info("Handler thread started");
		while (running) {
			try {
				// This blocks until an event arrives. kill interrupts the wait, and the loop then
				// re-checks running.
				JNAInotifyEvent event = queue.take();
				File f = getFile(event);
				// Events whose wd is no longer mapped are dropped.
				if (f == null) {
					continue;
				}
				String path = f.getAbsolutePath();
				boolean dir = f.isDirectory();
				if (event.getType() == JNAInotifyEvent.Type.CREATE) {
					watcher.fileCreated(path, dir);
					if (f.isDirectory()) {
						// A new directory gets its own watch because inotify watches are not
						// recursive.
						manager.watch(f);
					}
				} else if (event.getType() == JNAInotifyEvent.Type.MODIFY) {
					watcher.fileModified(path, dir);
				} else if (event.getType() == JNAInotifyEvent.Type.DELETE) {
					watcher.fileDeleted(path, event.isDirectory());
					// The path is already gone, so the line above and unwatch decide by the event's
					// IN_ISDIR bit rather than by isDirectory.
					manager.unwatch(f, event);
				} else if (event.getType() == JNAInotifyEvent.Type.DELETE_SELF) {
					// Only directories are watched, and this one is already gone.
					if (extended) {
						((ExtendedFileWatcher) watcher).fileSelfDeleted(path, true);
					} else {
						watcher.fileDeleted(path, true);
					}
					manager.unwatch(f, event);
				} else if (event.getType() == JNAInotifyEvent.Type.MOVED_FROM) {
					watcher.fileDeleted(path, event.isDirectory());
					// A move is reported as a delete at the source and a create at the target. The
					// cookie is not used to pair them.
					manager.unwatch(f, event);
				} else if (event.getType() == JNAInotifyEvent.Type.MOVED_TO) {
					watcher.fileCreated(path, dir);
					if (f.isDirectory()) {
						manager.watch(f);
					}
				} else if (event.getType() == JNAInotifyEvent.Type.ATTRIB) {
					watcher.fileModified(path, dir);
				}
			} catch (InterruptedException ie) {
				log.info("Interruption while waiting on inotify event queue");
			}
		}
	}

	public void kill() {
		log.info("Handler thread killed");
		running = false;
		// set running to false in case the thread is taking longer than
		// expected in getting to the next event - this doesn't wake the thread
		// up from a blocking take call so interrupt is necessary.
		interrupt();
	}

	private File getFile(JNAInotifyEvent event) {
		File f = manager.getFile(event.wd);
		if (f == null) {
			return null;
		}
		// name is set for events about an entry inside the watched directory and is null for
		// events on the directory itself.
		return (event.name != null) ? new File(f, event.name) : f;
	}

	public boolean isRunning() {
		return running;
	}
}
