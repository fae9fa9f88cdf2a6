package com.renrilin.jna.inotify;

import com.renrilin.jna.LinuxPlatform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.TreeBidiMap;

/**
 * Use this to add inotify watches to a backup set. Very unsupported technology right here.<br />
 * Kernel version 2.6.13 or above.<br />
 * Glibc version >= 2.4
 */
public class InotifyManager {

	private static final Logger log = LoggerFactory.getLogger(InotifyManager.class.getName());
	// Bidirectional map has easy removal by either key or value
	private final BidiMap watches = new TreeBidiMap();
	/**
	 * Every change to watches or fd takes the write lock. getFile only reads the map and takes the
	 * read lock.
	 */
	private final ReadWriteLock locks = new ReentrantReadWriteLock();
	private static LinuxPlatform platform = PlatformFactory.getLinuxPlatform();
	/**
	 * The descriptor is valid only while startedFlag is true. stop closes it, and start replaces
	 * it.
	 */
	private int fd;
	private final AtomicBoolean startedFlag = new AtomicBoolean(false);
	/**
	 * Each read fills this buffer with whole inotify records only, so the size caps how many
	 * events one drain call delivers.
	 */
	private final int buffSize = 2168;
	private final Memory buff = new Memory(buffSize);
	// IN_MODIFY | IN_ATTRIB | IN_MOVED_FROM | IN_MOVED_TO | IN_CREATE | IN_DELETE | IN_DELETE_SELF
	private final int eventMask = 1990;

	/** Matches dotted numbers like 2.0.3 or 2.6.18-custom */
	private static final Pattern dottedNumberPattern = Pattern.compile("([\\d\\.]+).*");

	public InotifyManager() {
	}

	public String getGlibcVersion() {
		try {
			return platform.getGlibcVersion();
		} catch (PlatformException pe) {
			log.info("Exception extracting glibc version", pe);
			return "unknown";
		}
	}

	public String getKernelVersion() {
		try {
			Utsname uname = platform.uname();
			if (uname != null) {
				return uname.getRelease();
			}
			log.info("Unexpected null value for uname struct, returning unknown");
			return "unknown";
		} catch (PlatformException pe) {
			log.info("Exception extracting glibc version", pe);
			return "unknown";
		}
	}

	/**
	 * Kernel version 2.6.13 or above.<br />
	 * Glibc version >= 2.4
	 */
	public boolean isSupportedPlatform() {
		return isGlibcSupported(getGlibcVersion()) && isKernelSupported(getKernelVersion());
	}

	public static boolean isGlibcSupported(String glibcversion) {
		Matcher m = dottedNumberPattern.matcher(glibcversion);
		if (!m.matches()) {
			log.info("Couldn't extract version info from glibc version string: " + glibcversion);
			return false;
		}
		// For example, "2.6.18-custom" captures "2.6.18" and splits into [2, 6, 18], while "2.4"
		// splits into [2, 4].
		String[] versions = m.group(1).split("\\.");
		if (versions.length < 2) {
			log.info("Inadequate glibc version information: " + m.group(1));
			return false;
		}
		try {
			int majorVersion = Integer.parseInt(versions[0]);
			if (majorVersion > 2) {
				// Future glibc version, which is definitely greater than 2.4
				return true;
			} else if (majorVersion < 2) {
				log.info("Glibc version must be at least 2.4");
				return false;
			} else {
				// The parts are compared as integers, so "2.12" passes because 12 >= 4, where a
				// string comparison would fail.
				int minorVersion = Integer.parseInt(versions[1]);
				if (minorVersion >= 4) {
					return true;
				} else {
					log.info("Glibc version must be at least 2.4");
					return false;
				}
			}
		} catch (NumberFormatException nfe) {
			log.info("Unable to parse glibc version string", nfe);
			return false;
		}
	}

	/**
	 * Kernel version 2.6.13 or above.
	 */
	public static boolean isKernelSupported(String kernelversion) {
		Matcher m = dottedNumberPattern.matcher(kernelversion);
		if (!m.matches()) {
			log.info("Couldn't extract version info from kernel version string: " + kernelversion);
			return false;
		}
		String[] versions = m.group(1).split("\\.");
		// Three components are required, as in "2.6.13". Shorter strings are rejected before any
		// number is compared.
		if (versions.length < 3) {
			log.info("Inadequate kernel version information: " + m.group());
			return false;
		}
		try {
			int kernelVersion = Integer.parseInt(versions[0]);
			if (kernelVersion > 2) {
				// Future kernel version, which is definitely greater than 2.6.13
				return true;
			} else if (kernelVersion < 2) {
				log.info("Kernel version must be at least 2.6.13");
				return false;
			} else {
				int kernelMajorRevision = Integer.parseInt(versions[1]);
				if (kernelMajorRevision > 6) {
					// Any 2.7.x kernel or later
					return true;
				} else if (kernelMajorRevision < 6) {
					// 2.5.x or earlier
					log.info("Kernel version must be at least 2.6.13");
					return false;
				} else {
					// Must be at least revision 13
					int kernelMinorRevision = Integer.parseInt(versions[2]);
					// For example, 2.6.9 fails because 9 < 13, and 2.6.18 passes.
					if (kernelMinorRevision >= 13) {
						return true;
					} else {
						log.info("Kernel version must be at least 2.6.13");
						return false;
					}
				}
			}
		} catch (NumberFormatException nfe) {
			log.info("Unable to parse kernel version string", nfe);
			return false;
		}
	}

	public void start() throws IOException {
		locks.writeLock().lock();
		try {
			// A second start keeps the existing fd and watches.
			if (startedFlag.get()) {
				return;
			}
			fd = platform.inotifyInit();
			if (fd == -1) {
				throw new IOException("Failed to initialize event port, error: " + Native.getLastError());
			}
			// Watch descriptors belong to one fd, so entries from an earlier fd must not survive.
			watches.clear();
			startedFlag.set(true);
		} finally {
			locks.writeLock().unlock();
		}
	}

	public void stop() {
		locks.writeLock().lock();
		try {
			if (!startedFlag.get()) {
				return;
			}
			startedFlag.set(false);
			platform.close(fd);
			watches.clear();
		} finally {
			locks.writeLock().unlock();
		}
	}

	public void restart() throws IOException {
		locks.writeLock().lock();
		try {
			// The write lock is reentrant, so stop and start can take it again. Holding it across
			// both keeps watch and unwatch from running in between.
			stop();
			start();
		} finally {
			locks.writeLock().unlock();
		}
	}

	/**
	 * @return true if we are waiting for events
	 */
	public boolean isStarted() {
		return startedFlag.get();
	}

	/**
	 * Add a non-recursive watch to the given directory. Watch events will be set to fire on create, delete, modify,
	 * move, attribute and self-delete events. If the directory is already being observed, fails quietly.
	 * 
	 * @return false if the driver is not running
	 */
	public boolean watch(File file) {
		if (!startedFlag.get()) {
			return false;
		}

		locks.writeLock().lock();
		try {
			if (!startedFlag.get()) {
				return false;
			}
			if (!file.isDirectory()) {
				if (log.isTraceEnabled()) {
					log.trace("Path " + file.getAbsolutePath() + " is not a directory, ignoring");
				}
				return false;
			}
			// Each directory is added at most once, so one wd maps to exactly one File in the
			// bidirectional map.
			if (watches.containsKey(file)) {
				if (log.isTraceEnabled()) {
					log.trace("Already watching directory " + file.getAbsolutePath() + ", ignoring");
				}
				return false;
			}

			int rv = platform.inotifyAddWatch(fd, file, eventMask);
			if (rv == -1) {
				log.warn("Unable to add watch for path " + file.getAbsolutePath() + ", errno: " + Native.getLastError());
				return false;
			} else {
				if (log.isTraceEnabled()) {
					log.trace("Watching directory: " + file.getAbsolutePath() + ", wd: " + rv);
				}
				// Only a successful add is recorded in the map.
				watches.put(file, new Integer(rv));
			}
			return true;
		} finally {
			locks.writeLock().unlock();
		}
	}

	/**
	 * Remove an existing watch on the given directory. If the event is not for a directory, just fails quietly and
	 * does nothing.
	 * 
	 * @return false if the driver is not running
	 */
	public boolean unwatch(File file, JNAInotifyEvent event) {
		// Events for non-directories never touch the watch map. The mask is used because a deleted
		// path can no longer be checked on disk.
		return event.isDirectory() ? unwatch(file) : false;
	}

	public boolean unwatch(File file) {
		if (!startedFlag.get()) {
			return false;
		}

		locks.writeLock().lock();
		try {
			// A path that no longer exists passes this test, so the watch for a deleted or moved
			// directory can still be dropped.
			if (file.exists() && !file.isDirectory()) {
				if (log.isTraceEnabled()) {
					log.trace("Path " + file.getAbsolutePath() + " is not a directory, ignoring");
				}
				return false;
			}
			if (!watches.containsKey(file)) {
				if (log.isTraceEnabled()) {
					log.trace("Watches map contains no entry for directory " + file.getAbsolutePath() + ", ignoring");
				}
				return false;
			}
			// The entry leaves the map before the kernel call, so it is gone even when
			// inotify_rm_watch reports an error.
			Integer wd = (Integer) watches.remove(file);
			int rv = platform.inotifyRemoveWatch(fd, wd);
			if (rv == -1) {
				log.warn("Unable to remove watch for path " + file.getAbsolutePath() + ", errno: "
						+ Native.getLastError());
			} else if (log.isTraceEnabled()) {
				log.trace("No longer watching directory: " + file.getAbsolutePath());
			}
			return true;
		} finally {
			locks.writeLock().unlock();
		}
	}

	/**
	 * Block and wait for at least one file event. Drain available ready events.
	 * 
	 * @param collection
	 */
	public void drainEventsToQueue(BlockingQueue<JNAInotifyEvent> collection) {
		if (!startedFlag.get()) {
			return;
		}
		// On a blocking descriptor, this waits until at least one event is ready.
		int cnt = platform.read(fd, buff, buffSize);
		if (cnt < 0) {
			log.warn("Error while reading into buffer, errno: " + Native.getLastError());
			return;
		}
		int offset = 0;
		while (offset < cnt) {
			JNAInotifyEvent event = null;
			// Each record holds wd, mask, cookie and len as 4-byte ints at offsets 0, 4, 8 and 12,
			// then len bytes of NUL-padded name at offset 16.
			int wd = buff.getInt(offset);
			int mask = buff.getInt(offset + 4);
			int cookie = buff.getInt(offset + 8);
			int len = buff.getInt(offset + 12);
			if (len > 0) {
				// getString stops at the first NUL, so the padding counted in len does not become
				// part of the name.
				String name = buff.getString(offset + 16).trim();
				event = new JNAInotifyEvent(wd, mask, cookie, len, name);
			} else {
				event = new JNAInotifyEvent(wd, mask, cookie, len);
			}
			// For example, a record with len 16 at offset 0 puts the next record at 32, and len 0
			// advances by 16.
			offset += 16 + len;
			try {
				// This blocks when the queue is full. An interrupted put keeps the interrupt status
				// and stops draining.
				collection.put(event);
			} catch (InterruptedException ie) {
				log.info("Exception while waiting to add new event to queue", ie);
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Converts a watch descriptor to a file object, if we mapped it earlier
	 * 
	 * @param wd
	 * @return the watched directory, or null if the descriptor is unknown
	 */
	public File getFile(int wd) {
		// A wd not in the map, because it was never added or was already unwatched, yields null,
		// which callers skip.
		File rv = null;
		locks.readLock().lock();
		try {
			Integer key = new Integer(wd);
			if (watches.containsValue(key)) {
				rv = (File) watches.getKey(key);
			}
		} catch (Exception e) {
			log.info("Exception creating file from inotify event", e);
		} finally {
			locks.readLock().unlock();
		}
		return rv;
	}

	/**
	 * @return the number of directories currently watched
	 */
	public int getWatchCount() {
		return watches.size();
	}
}
