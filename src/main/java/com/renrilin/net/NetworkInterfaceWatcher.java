/*
 * Polls the machine's network interfaces on a worker thread and tells registered handlers which
 * addresses appeared or disappeared since the previous poll. A single shared instance is created
 * and started on the first getInstance call. The AWorker hook overrides take the first snapshot in
 * initialize, compare it with a fresh one in doWork, pause between polls in delay, and clear state
 * in finish. The address set is guarded by its own monitor, and the handler set by the instance
 * monitor; handlers are copied before each notification so they can register or unregister during
 * a callback.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Layout42;
import com.renrilin.utils.AWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class NetworkInterfaceWatcher extends AWorker {
    private static final Logger log = Logger.getLogger(NetworkInterfaceWatcher.class.getName());
    private static final long DELAY = 10000;
    private final Set<INetworkInterfaceHandler> handlers = new HashSet<INetworkInterfaceHandler>();
    private final Set<InetAddress> addresses = new HashSet<InetAddress>();
    /**
     * Set after the first snapshot in initialize and cleared in finish. While it is false,
     * getAddresses fills the set itself on demand.
     */
    private boolean initialized;
    private static NetworkInterfaceWatcher instance;

    /**
     * Creation and start happen under the class lock, so concurrent first calls cannot build two
     * watchers.
     */
    public static synchronized NetworkInterfaceWatcher getInstance() {
        if (instance == null) {
            instance = new NetworkInterfaceWatcher();
            instance.start(/* waitUntilHandlingBegins */true);
        }
        return instance;
    }

    private NetworkInterfaceWatcher() {
        super("NIWatcher");
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    public final synchronized void addHandler(INetworkInterfaceHandler handler) {
        this.handlers.add(handler);
    }

    public final synchronized void removeHandler(INetworkInterfaceHandler handler) {
        this.handlers.remove(handler);
    }

    private final synchronized List<INetworkInterfaceHandler> getHandlers() {
        return new ArrayList<INetworkInterfaceHandler>(this.handlers);
    }

    public Set<InetAddress> getAddresses() {
        // The check and the fill run under the same lock that populateAddresses takes. Java
        // monitors are reentrant, so the nested synchronized block there does not block. The
        // caller gets a copy that later polls leave untouched.
        synchronized (this.addresses) {
            if (!this.initialized) {
                populateAddresses();
            }
            HashSet<InetAddress> set = new HashSet<InetAddress>(this.addresses);
            return set;
        }
    }

    private void populateAddresses() {
        try {
            // Enumeration happens before the lock; only the clear-and-refill is atomic for
            // readers. On SocketException the previous contents stay, so doWork then reports no
            // change.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            synchronized (this.addresses) {
                this.addresses.clear();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface itef = interfaces.nextElement();
                    Enumeration<InetAddress> ie = itef.getInetAddresses();
                    while (ie.hasMoreElements()) {
                        InetAddress addr = ie.nextElement();
                        this.addresses.add(addr);
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace("Done populating inet addresses: " + this.addresses);
                }
            }
        } catch (SocketException e) {
            DebugException d = new DebugException("SocketException getting network interfaces! " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    @Override
    protected void initialize() throws Exception {
        super.initialize();

        // grab the initial copy of the ip addresses
        populateAddresses();
        this.initialized = true;
    }

    /**
     * The copy taken here first holds the old addresses. For example, old {A, B} and new {B, C}
     * give added [C], and dropping entries still present leaves removed {A}.
     */
    @Override
    protected void doWork() throws Throwable {
        // build a list of removed addresses
        Set<InetAddress> removed = getAddresses();
        populateAddresses();

        // build a list of added addresses
        List<InetAddress> added = new ArrayList<InetAddress>();
        synchronized (this.addresses) {
            for (InetAddress addr : this.addresses) {
                if (!removed.contains(addr)) {
                    added.add(addr);
                }
            }
            for (Iterator<InetAddress> iterator = removed.iterator(); iterator.hasNext();) {
                InetAddress addr = iterator.next();
                if (this.addresses.contains(addr)) {
                    iterator.remove();
                }
            }
        }

        // Handlers are called on the worker thread, outside both locks, and only when at least one
        // address changed.
        if (added.size() > 0 || removed.size() > 0) {
            // copy the handlers (they can be added and removed while a handler is called)
            List<INetworkInterfaceHandler> copy = getHandlers();
            log.info("NIW:: Changed - added: " + added + ", removed=" + removed);

            for (INetworkInterfaceHandler handler : copy) {
                handler.changedAddresses(added, removed);
            }
        }
    }

    @Override
    protected void delay() throws InterruptedException {
        super.delay();
        // After AWorker's own delay, passes this object and the 10000 ms DELAY to
        // ThreadUtils.wait.
        long delay = DELAY;
        ThreadUtils.wait(this, delay);
    }

    /**
     * Clearing the set and the flag means a later start takes a new snapshot in initialize, and
     * getAddresses before then refills on demand.
     */
    @Override
    protected void finish() throws Exception {
        super.finish();
        synchronized (this.addresses) {
            this.addresses.clear();
        }
        this.initialized = false;
    }

    /**
     * SocketException is logged at INFO and anything else at WARN. Error subclasses return false
     * at once; any other throwable passes this and 300000 ms to ThreadUtils.wait, then returns
     * true.
     */
    @Override
    protected boolean handleException(Throwable e) {
        Level lvl = Level.WARN;
        if (e instanceof SocketException) {
            lvl = Level.INFO;
        }

        DebugException d = new DebugException("NIW:: Exception in NetworkInterfaceWatcher! " + e, e);
        log.log(lvl, d.getMessage(), d);

        if (e instanceof Error) {
            return false;
        }

        ThreadUtils.wait(this, 300000L);
        return true;
    }

    public static void main(String[] args) {
        try {

        	Layout42.configureConsoleOnly(Level.DEBUG);
    	
            // An interactive harness that registers a logging handler, then uses Enter presses to
            // step through a stop, a restart and a final stop.
            NetworkInterfaceWatcher watcher = NetworkInterfaceWatcher.getInstance();
            Collection<InetAddress> addresses = watcher.getAddresses();
            System.out.println("Initial addresses=" + addresses);
            
            watcher.addHandler(new INetworkInterfaceHandler() {
                public void changedAddresses(Collection<InetAddress> added,
                                             Collection<InetAddress> removed) {
                    log.info("TEST: added=" + added);
                    log.info("TEST: removed=" + removed);

                }
            });
            
            watcher.start();
            
            waitForInput();

            log.info("Restarting watcher!");
            watcher.stop();
            watcher.start();
            
            waitForInput();
            
            log.info("Stopping watcher");
            watcher.stop();

        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    private static void waitForInput() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        in.readLine();
    }
    
    /**
     * Receives, for one poll, the addresses that appeared and those that vanished; at least one of
     * the two collections is non-empty.
     */
    public static interface INetworkInterfaceHandler {
        public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed);
    }

}
