/*
 * Tracks open sessions by session id and closes those that go idle or lose their local network
 * address. A SessionManagerWorker calls checkSessions() to close any session idle for more than
 * ten minutes. When watchNetworkInterfaces is set, the manager registers with
 * NetworkInterfaceWatcher so that each removed address closes the sessions bound to it. Every
 * access to the map is synchronized on the map; sessions to close are collected under that lock
 * and closed after it is released. close() unregisters from the watcher and stops the worker.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.utils.AWorker;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SessionManager implements NetworkInterfaceWatcher.INetworkInterfaceHandler {

    private static final Logger log = LoggerFactory.getLogger(SessionManager.class.getName());

    /**
     * 600000 ms; a session whose last activity is older than this is closed, and half of it is the
     * extra wait between worker passes.
     */
    private static final long DISCONNECT_INACTIVITY = 10 * 60 * 1000;

    private final MessageProvider messageProvider;

    // Sessions...
    private final Map<Long, Session> sessions = new HashMap<Long, Session>();

    private final SessionManagerWorker worker;

    private final boolean watchNetworkInterfaces;

    SessionManager(MessageProvider m, boolean watchNetworkInterfaces) {
        this.messageProvider = m;
        this.worker = new SessionManagerWorker();
        this.watchNetworkInterfaces = watchNetworkInterfaces;
        // Registration happens in the constructor, so address changes reach this handler from
        // construction on; close() unregisters only under the same flag.
        if (watchNetworkInterfaces) {
            NetworkInterfaceWatcher.getInstance().addHandler(this);
        }
    }

    void close() {
        if (this.watchNetworkInterfaces) {
            NetworkInterfaceWatcher.getInstance().removeHandler(this);
        }
        this.worker.stop();
    }

    MessageProvider getMessageProvider() {
        return this.messageProvider;
    }

    void addSession(Session session) {
        synchronized (this.sessions) {
            this.sessions.put(new Long(session.getSessionId()), session);
        }
    }

    boolean removeSession(Session session) {
        synchronized (this.sessions) {
            // True only when an entry with that id was present, which could be a different Session
            // object with the same id.
            return this.sessions.remove(new Long(session.getSessionId())) != null;
        }
    }

    int size() {
        synchronized (this.sessions) {
            return this.sessions.size();
        }
    }

    /**
     * For example, now=1000000 and a last activity of 300000 give 700000 ms, which is over 600000,
     * so that session is closed.
     */
    private void checkSessions() {
        long now = System.currentTimeMillis();
        List<Session> toClose = new ArrayList<Session>();

        // Check for any sessions that should be closed...
        synchronized (this.sessions) {
            for (Session session : this.sessions.values()) {
                // Check for inactivity...
                long inactivity = (now - session.getLastActivityTime());
                if (inactivity > DISCONNECT_INACTIVITY) {
                    toClose.add(session);
                }
            }
        }

        // Close any sessions we need to...
        if (toClose.size() > 0) {
            for (Session session : toClose) {
                log.warn("Closing a session with no activity! - session=" + session);
                try {
                    session.close();
                } catch (Throwable e) {
                    String msg = "Unexpected exception closing session! session=" + session + ", " + e;
                    log.warn(msg, new DebugException(msg, e));
                }
            }
        }
    }

    // ////////////////////////////////////////////
    // NetworkInterfaceWatcher.INetworkInterfaceHandler interface
    public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
        // Only removals are acted on; added addresses are ignored.
        if (removed.size() > 0) {
            for (InetAddress removedAddr : removed) {
                addressRemoved(removedAddr);
            }
        }
    }

    private void addressRemoved(InetAddress address) {
        // Remove all sessions associated with this address...
        List<Session> toClose = new ArrayList<Session>();

        // Check for any sessions that should be closed...
        synchronized (this.sessions) {
            for (Session session : this.sessions.values()) {
                Location localLocation = session.getLocalLocation();
                if (localLocation != null) {
                    String localAddress = localLocation.getAddress();
                    // Compares the session's local address string with the textual form of the
                    // removed address; sessions with no local location or address are kept.
                    if (localAddress != null && localAddress.equals(address.getHostAddress())) {
                        toClose.add(session); // Local address was removed ...
                    }
                }
            }
        }

        // Close any sessions we need to...
        if (toClose.size() > 0) {
            for (Session session : toClose) {
                log.warn("Closing a session because the address was removed! - session=" + session + ", "
                        + "removed address=" + address);
                try {
                    session.close();
                } catch (Throwable e) {
                    String msg = "Unexpected exception closing session due to address removed! session=" + session
                            + ", " + e;
                    log.warn(msg, new DebugException(msg, e));
                }
            }
        }
    }

    // end of INetworkInterfaceHandler interface
    // ////////////////////////////////////////////

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("SessionManager[");
        builder.append(" size=").append(size());
        builder.append(" ]");
        return builder.toString();
    }

    private class SessionManagerWorker extends AWorker {

        /**
         * Default constructor.
         */
        public SessionManagerWorker() {
            // The thread name is SMW- followed by the message provider's hash code.
            super("SMW-" + SessionManager.this.messageProvider.hashCode());
        }

        @Override
        protected void doWork() throws Exception {
            checkSessions();
        }

        @Override
        protected void delay() throws InterruptedException {
            // After the base delay, calls ThreadUtils.wait on this worker for
            // DISCONNECT_INACTIVITY / 2, which is 300000 ms, before the next pass.
            super.delay();
            // Wait just a little longer...
            ThreadUtils.wait(this, DISCONNECT_INACTIVITY / 2);
        }

        @Override
        protected boolean handleException(Throwable e) {
            log.warn("Exception in SessionManagerWorker! " + e, e);
            return true; // continue, if possible...
        }
    }

}
