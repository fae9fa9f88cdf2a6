/*
 * Records a DebugException for each UI client session that ends without the normal-disconnect
 * flag, and later logs those records as warnings. addSession files an entry under the client
 * session id and removeSession withdraws it. performCheck, run as an ISystemCheck registered with
 * SystemWatcher, warns for every entry older than TIMEOUT and then empties the map. All three
 * methods share that map under the instance lock.
 */
package com.ixlatra.service.ui;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.ui.UISession;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs a warning when UIClients exit abnormally, including the UIClient class name when the session provides it.
 * 
 */
public class UIClientExitedCheck implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(UIClientExitedCheck.class.getName());

    private static final long DELAY = Time.MINUTE;
    /**
     * Minimum age in milliseconds (22 seconds) an entry must reach before performCheck logs it;
     * until then removeSession can still withdraw it.
     */
    private static final long TIMEOUT = 22000L;

    /**
     * Keyed by UI client session id, so a second abnormal exit with the same id replaces the
     * earlier entry and restarts its clock.
     */
    private final Map<Long, TrackedException> exceptions = new HashMap<Long, TrackedException>();

    public UIClientExitedCheck() {
        SystemWatcher.addSystemCheck(this);
    }

    public synchronized void addSession(Session session) {
        Long uiClientSessionId = (Long) session.get(UISession.Property.UICLIENT_SESSION_ID);
        if (uiClientSessionId == null) {
            return;
        }

        // if it includes this property, it shut down normally
        Boolean exitedNormally = (Boolean) session.get(UISession.Property.DISCONNECT_NORMALLY);
        // A missing flag counts as abnormal, the same as an explicit false.
        if (exitedNormally != null && exitedNormally) {
            return;
        }

        DebugException ee = new DebugException("UIClient exited abnormally.");
        ee.addObjects(new Object[] { "Ended at " + Time.getTimeString(Time.getNow()) });
        final Class<?> cl = (Class<?>) session.get(UISession.Property.MESSAGE_TYPE_KEY);
        if (cl != null) {
            ee.addObjects(new Object[] { "UIClient: " + cl.getName() });
        }
        exceptions.put(uiClientSessionId, new TrackedException(ee));
    }

    public synchronized void removeSession(long uiClientSessionId) {
        exceptions.remove(uiClientSessionId);
    }

    public long getDelay() {
        return DELAY;
    }

    public synchronized boolean performCheck() {
        if (log.isWarnEnabled()) {
            for (TrackedException de : exceptions.values()) {
                // Example: an entry added at 1000 ms and checked at 30000 ms gives diff 29000,
                // which exceeds 22000 and is logged; checked at 20000 ms it gives 19000 and is
                // not.
                final long diff = System.currentTimeMillis() - de.getAddedTimestamp();
                if (diff > TIMEOUT) {
                    log.warn("" + de.getException().getMessage(), de.getException());
                }
            }
        }
        // Clears every entry, logged or not and whether or not warn logging is enabled, so each
        // entry is examined by at most one check.
        exceptions.clear();

        return true;
    }

    private class TrackedException {
        private final DebugException exception;
        private final long addedTimestamp = System.currentTimeMillis();

        public TrackedException(DebugException exception) {
            this.exception = exception;
        }

        public DebugException getException() {
            return exception;
        }

        public long getAddedTimestamp() {
            return addedTimestamp;
        }
    }
}
