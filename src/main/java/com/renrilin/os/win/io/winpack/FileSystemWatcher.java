/*
 * start opens a WatchService, registers the root folder or, with watchSubtree, every folder found
 * by walking it, and then starts a daemon thread that drains the service. That thread maps each
 * create, delete and modify event to an action, filters it by WatcherOptions and hands the same
 * event object to every listener, all on the thread itself. stop closes the service, which makes
 * the blocked take throw and ends the thread.
 */
package com.renrilin.os.win.io.winpack;

import com.jniwrapper.win32.io.FileInfo;
import com.jniwrapper.win32.io.FileSystemEvent;
import com.jniwrapper.win32.io.FileSystemEventListener;
import com.jniwrapper.win32.io.FileSystemException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Watches a folder (and, if asked, every folder below it) through Java's WatchService and tells
 * its listeners what changed: action 1 added, 2 removed, 3 modified. Each file name is the
 * changed path with a backslash in front.
 */
public class FileSystemWatcher {

	/**
	 * All six switches start false, so until some are set every event is dropped: the file and
	 * folder name switches admit added and removed events, and the other four admit modified ones.
	 */
	public static class WatcherOptions {
		private boolean changeFileName;
		private boolean changeDirName;
		private boolean changeAttributes;
		private boolean changeSize;
		private boolean lastModified;
		private boolean lastAccess;

		public void setNotifyChangeFileName(boolean value) {
			changeFileName = value;
		}

		public void setNotifyChangeDirName(boolean value) {
			changeDirName = value;
		}

		public void setNotifyChangeAttributes(boolean value) {
			changeAttributes = value;
		}

		public void setNotifyChangeSize(boolean value) {
			changeSize = value;
		}

		public void setNotifyLastModified(boolean value) {
			lastModified = value;
		}

		public void setNotifyLastAccess(boolean value) {
			lastAccess = value;
		}

		boolean names() {
			return changeFileName || changeDirName;
		}

		boolean modifications() {
			return changeAttributes || changeSize || lastModified || lastAccess;
		}
	}

	private final Path root;
	private final boolean watchSubtree;
	private final WatcherOptions options = new WatcherOptions();
	/**
	 * Copy-on-write, so listeners can be added while the watcher thread is iterating over them.
	 */
	private final List<FileSystemEventListener> listeners = new CopyOnWriteArrayList<FileSystemEventListener>();
	private WatchService service;

	public FileSystemWatcher(String path, boolean watchSubtree) {
		this.root = Paths.get(path).toAbsolutePath();
		this.watchSubtree = watchSubtree;
	}

	public void addFileSystemListener(FileSystemEventListener listener) {
		listeners.add(listener);
	}

	public WatcherOptions getOptions() {
		return options;
	}

	public synchronized void start() throws FileSystemException {
		try {
			service = FileSystems.getDefault().newWatchService();
			register(root);
		} catch (IOException e) {
			throw new FileSystemException("Cannot watch " + root + ", " + e);
		}
		Thread t = new Thread(this::run, "FileSystemWatcher " + root);
		t.setDaemon(true);
		t.start();
	}

	public synchronized void stop() throws FileSystemException {
		try {
			if (service != null) {
				service.close();
			}
		} catch (IOException e) {
			throw new FileSystemException("Cannot stop watching " + root + ", " + e);
		}
	}

	private void register(Path dir) throws IOException {
		List<Path> dirs = new ArrayList<Path>();
		if (watchSubtree) {
			// Files.walk includes the start folder itself, so the root is registered too.
			try (Stream<Path> s = Files.walk(dir)) {
				s.filter(Files::isDirectory).forEach(dirs::add);
			}
		} else {
			dirs.add(dir);
		}
		for (Path d : dirs) {
			d.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);
		}
	}

	private void run() {
		try {
			while (true) {
				WatchKey key = service.take();
				Path dir = (Path) key.watchable();
				for (WatchEvent<?> event : key.pollEvents()) {
					// An overflow means events were lost; nothing is reported for it.
					if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
						continue;
					}
					Path path = dir.resolve((Path) event.context());
					int action;
					if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
						action = FileSystemEvent.FILE_ADDED;
						// New folders are registered before the option filter runs, so with
						// subtree watching they are watched even when name events are off;
						// register walks them, which also picks up folders created inside them
						// before registration.
						if (watchSubtree && Files.isDirectory(path)) {
							try {
								register(path);
							} catch (IOException | UncheckedIOException ignored) {
								// folder vanished or is unreadable; keep watching the rest
							}
						}
					} else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
						action = FileSystemEvent.FILE_REMOVED;
					} else {
						action = FileSystemEvent.FILE_MODIFIED;
					}
					if (action == FileSystemEvent.FILE_MODIFIED ? !options.modifications() : !options.names()) {
						continue;
					}
					// For example, C:\data\a.txt is reported as \C:\data\a.txt.
					FileSystemEvent e = new FileSystemEvent(action, new FileInfo("\\" + path), null);
					for (FileSystemEventListener l : listeners) {
						l.handle(e);
					}
				}
				// Without reset the key would not be queued again, and later events from that
				// folder would never arrive.
				key.reset();
			}
		} catch (InterruptedException | ClosedWatchServiceException e) {
			// stopped
		}
	}
}
