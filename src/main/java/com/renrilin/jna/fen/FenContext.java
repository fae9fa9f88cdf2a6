/*
 * Manages one event port for file event notification: start creates the port, watch associates
 * files or directories with it, and get or getAll wait for fired events. A port association fires
 * only once, so each fetched event removes its path from the watch map and, unless the path was
 * deleted or renamed away, watches it again. The map keyed by File.hashCode keeps the native
 * file_obj_t of each live association for later dissociation and answers containsWatch. The
 * running flag gates watch, and stop and restart hold the write lock while they reset the port and
 * clear the map.
 */
package com.renrilin.jna.fen;

import com.renrilin.jna.libc.OpenSolarisLibc;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FenContext {

    private static final Logger log = LoggerFactory.getLogger(FenContext.class.getName());

    /**
     * Keyed by File.hashCode, which follows the path string, so a new File for the same path finds
     * the same entry; each value is the struct that port_dissociate needs again.
     */
    private TIntObjectHashMap<OpenSolarisLibc.file_obj_t> watches = new TIntObjectHashMap<OpenSolarisLibc.file_obj_t>();
    /**
     * Only the write lock is taken; its reentrancy lets restart call stop while it already holds
     * it.
     */
    private final ReadWriteLock locks = new ReentrantReadWriteLock();

    private OpenSolarisLibc libc;
    /**
     * Event port descriptor from port_create; it is meaningful only between start and stop.
     */
    private int port;
    private final AtomicBoolean runningFlag = new AtomicBoolean(false);

    public FenContext() {
        libc = Native.loadLibrary("c", OpenSolarisLibc.class);
    }

    public void start() throws FenException {
        // port_create returns -1 on failure, and the flag stays false so watch keeps ignoring
        // requests.
        port = libc.port_create();
        if (port == -1) {
            throw new FenException("Failed to initialize event port, error: " + Native.getLastError());
        }
        log.info("port_create returned value of " + port);
        runningFlag.set(true);
    }

    public void stop() throws FenException {
        locks.writeLock().lock();
        try {
            // Stopping twice is harmless: the second call returns before touching the port.
            if (!runningFlag.get()) {
                return;
            }
            runningFlag.set(false);
            // The map is cleared so containsWatch reports nothing once the port is gone, even if
            // close then fails.
            watches.clear();
            log.info("Closing port with port number " + port);
            int rv = libc.close(port);
            if (rv != 0) {
                throw new FenException("Failed to close event port, error: " + Native.getLastError());
            }
        } finally {
            locks.writeLock().unlock();
        }
    }

    public void restart() throws FenException {
        locks.writeLock().lock();
        try {
            // Stop then start opens a fresh port with an empty map, so callers must watch their
            // paths again.
            stop();
            start();
        } finally {
            locks.writeLock().unlock();
        }
    }

    public void watch(File file) throws FenException {
        // Watches requested before start or after stop are dropped silently.
        if (!runningFlag.get()) {
            return;
        }
        // if we're already watching this entry, no need to re-register watch
        if (watches.containsKey(file.hashCode())) {
            log.trace("Context already contains a watch for path: " + file.getAbsolutePath() + ", returning");
            return;
        }

        // The stat times are copied into the file_obj_t so the port reports changes made after
        // this moment.
        OpenSolarisLibc.stat statInfo = new OpenSolarisLibc.stat();
        int rv = libc.lstat(file.getAbsolutePath(), statInfo);
        if (rv != 0) {
            throw new FenException("Error in stat() on path " + file.getAbsolutePath() + ", errno: "
                    + Native.getLastError());
        }

        OpenSolarisLibc.file_obj_t obj = new OpenSolarisLibc.file_obj_t();
        obj.fo_atime = statInfo.st_atim;
        obj.fo_ctime = statInfo.st_ctim;
        obj.fo_mtime = statInfo.st_mtim;
        obj.fo_name = file.getAbsolutePath();

        // Directories register for FILE_ATTRIB and files for FILE_MODIFIED; the IS_DIRECTORY or
        // IS_FILE cookie comes back as portev_user on the fired event.
        rv = libc.port_associate(port, OpenSolarisLibc.EventPortSource.PORT_SOURCE_FILE.getValue(), obj,
                file.isDirectory() ? OpenSolarisLibc.FileEvent.FILE_ATTRIB.getValue() : OpenSolarisLibc.FileEvent.FILE_MODIFIED.getValue(),
                file.isDirectory() ? FenEvent.CookieFlags.IS_DIRECTORY.getValue() : FenEvent.CookieFlags.IS_FILE.getValue());
        if (rv != 0) {
            int errno = Native.getLastError();
            // A path that vanished gets its own exception type so callers can tell it from other
            // failures.
            if (errno == OpenSolarisLibc.Errno.ENOENT.getValue()) {
                throw new FenNoEntryException("Could not find file " + obj.fo_name + " when attempting to setup watch");
            }
            throw new FenException("Error in port_associate() on path " + file.getAbsolutePath() + ", errno: "
                    + Native.getLastError());
        }

        // The entry is stored only after the association succeeds, so the map holds only live
        // associations.
        watches.put(file.hashCode(), obj);
        log.trace((file.isDirectory() ? "Watching directory: " : "Watching file: ") + file.getAbsolutePath());
    }

    public void unwatch(File file) throws FenException {
        // if this path is not being watched, no need to unwatch
        if (!watches.containsKey(file.hashCode())) {
            log.info("Context contains no watch for path: " + file.getAbsolutePath() + ", returning");
            return;
        }

        // The entry is removed before dissociating, so a failed port_dissociate still leaves the
        // path unwatched in the map.
        OpenSolarisLibc.file_obj_t obj = watches.remove(file.hashCode());
        int rv = libc.port_dissociate(port, OpenSolarisLibc.EventPortSource.PORT_SOURCE_FILE.getValue(), obj);
        if (rv != 0) {
            throw new FenException("Unable to remove watch for path " + file.getAbsolutePath() + ", errno: "
                    + Native.getLastError());
        }
        log.trace("No longer watching " + (file.isDirectory() ? "directory: " : "file: ") + file.getAbsolutePath());
    }

    public FenEvent get(final int timeout) throws FenException {
        return get(timeout, true);
    }

    /**
     * Blocks up to timeout whole seconds for one event; an expiry surfaces as FenTimeoutException,
     * not as null.
     */
    public FenEvent get(final int timeout, final boolean reregister) throws FenException {
        OpenSolarisLibc.timespec_t timeout_struct = new OpenSolarisLibc.timespec_t();
        timeout_struct.tv_sec = new NativeLong(timeout);
        timeout_struct.tv_nsec = new NativeLong(0);

        OpenSolarisLibc.port_event event = new OpenSolarisLibc.port_event();

        int rv = libc.port_get(port, event, timeout_struct);
        if (rv != 0) {
            int errno = Native.getLastError();
            if (errno == OpenSolarisLibc.Errno.ETIME.getValue()) {
                throw new FenTimeoutException("Timeout occurred");
            } else {
                throw new FenException("Error in port_get(), errno: " + Native.getLastError());
            }
        }

        String path = event.portev_object.fo_name;
        if (path == null) {
            throw new FenException("Unable to retrieve path from FEN event");
        }
        // The struct's fired event bits and the cookie become the FenEvent.
        FenEvent result = new FenEvent(event.portev_events, path, 0, event.portev_user);

        File pathFile = new File(path);
        // The fired association is used up, so its entry is dropped; otherwise watch would find
        // the key and skip registering again.
        watches.remove(pathFile.hashCode());

        if (reregister) {
            // Deleted or renamed-away paths are not watched again because the old path no longer
            // names the object.
            if (result.containsEvent(OpenSolarisLibc.FileEvent.FILE_DELETE)) {
                log.info("Re-registration NOT performed for deleted file: " + pathFile.getAbsolutePath());
            } else if (result.containsEvent(OpenSolarisLibc.FileEvent.FILE_RENAME_FROM)) {
                log.info("Re-registration NOT performed for move/rename of file: " + pathFile.getAbsolutePath());
            } else {
                try {
                    // an event port association fires only once, so register the watch again
                    watch(pathFile);
                } catch (FenException fe) {
                    log.warn("Unable to re-register watch for path: " + path, fe);
                }
            }
        }
        return result;
    }

    public List<FenEvent> getAll(int timeout) throws FenException {
        return getAll(timeout, true);
    }

    /**
     * Returns an empty list when nothing is pending, and otherwise handles each fetched event as
     * get does.
     */
    public List<FenEvent> getAll(int timeout, boolean reregister) throws FenException {
        List<FenEvent> rlist = new LinkedList<FenEvent>();

        OpenSolarisLibc.timespec_t timeout_struct = new OpenSolarisLibc.timespec_t();
        timeout_struct.tv_sec = new NativeLong(timeout);
        timeout_struct.tv_nsec = new NativeLong(0);

        IntByReference nget = new IntByReference();

        // fetch how many events we have registered
        int rv = libc.port_getn(port, new OpenSolarisLibc.port_event[1], 0, nget, timeout_struct);
        // With a maximum of 0, port_getn only reports how many events are pending in nget.
        if (rv != 0) {
            throw new FenException("Error in determining count of available events, errno: " + Native.getLastError());
        }

        // setup array for the list of events that are available
        OpenSolarisLibc.port_event events[] = null;
        int events_size;
        int eventcnt = nget.getValue();
        log.trace("Number of events: " + eventcnt);
        // With no pending events the second fetch is skipped.
        if (eventcnt == 0) {
            return rlist;
        } else {
            // allocate room for twice the reported number of events
            events_size = 2 * eventcnt;
            // Sized at twice the count seen, so events arriving between the two calls still fit; a
            // count of 3 gives room for 6.
            events = new OpenSolarisLibc.port_event[events_size];
        }

        // retrieve multiple events and place them in the events array
        rv = libc.port_getn(port, events, events_size, nget, timeout_struct);
        // nget still holds the count from the first call when it is passed to this fetch.
        if (rv != 0) {
            int errno = Native.getLastError();
            // A timeout on the fetch keeps the events dequeued before it expired; nget holds their count.
            if (errno != OpenSolarisLibc.Errno.ETIME.getValue()) {
                throw new FenException("Error retrieving multiple events, errno: " + Native.getLastError());
            }
        }

        // The loop covers only the slots the fetch filled, not the whole array.
        int retrieved = nget.getValue();
        log.info("Retieved " + retrieved + " events");
        for (int i = 0; i < retrieved; i++) {
            OpenSolarisLibc.port_event event = events[i];
            log.info("Retreived event: " + event.toString());
            String path = event.portev_object.fo_name;
            // One event without a path is skipped so the rest of the batch still gets delivered.
            if (path == null) {
                log.warn("Unable to retrieve path from FEN event, ignoring");
                continue;
            }
            FenEvent result = new FenEvent(event.portev_events, path, 0, event.portev_user);

            File pathFile = new File(path);
            watches.remove(pathFile.hashCode());

            if (reregister) {
                if (result.containsEvent(OpenSolarisLibc.FileEvent.FILE_DELETE)) {
                    log.info("Re-registration NOT performed for deleted file: " + pathFile.getAbsolutePath());
                } else if (result.containsEvent(OpenSolarisLibc.FileEvent.FILE_RENAME_FROM)) {
                    log.info("Re-registration NOT performed for move/rename of file: " + pathFile.getAbsolutePath());
                } else {
                    try {
                        // an event port association fires only once, so register the watch again
                        watch(pathFile);
                    } catch (FenException fe) {
                        log.warn("Unable to re-register watch for path: " + path, fe);
                    }
                }
            }
            rlist.add(result);
        }
        return rlist;
    }

    /**
     * True only for paths with a live association; a fired but not yet renewed watch has already
     * been removed.
     */
    public boolean containsWatch(File file) {
        return watches.containsKey(file.hashCode());
    }

    public boolean isRunning() {
        return runningFlag.get();
    }

}
