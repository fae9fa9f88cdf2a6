package com.ixlatra.common.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;

import java.util.Random;

/**
 * Peer agent that tests whether this computer can be reached from outside on its listen port. The
 * port is opened on the gateway through UPnP when port mapping is enabled (else it is taken as
 * forwarded by hand), advertised to the authority's ConnectionDiscoveryServer, and found valid when
 * the server's validate message arrives through it. The result goes to the owner as a
 * ConnectionDiscoveryStatusEvent.
 */
public class ConnectionDiscoveryClient implements IPeerAgent {

    private static final Logger log = LoggerFactory.getLogger(ConnectionDiscoveryClient.class.getName());

    /** How long a test waits for the server's validate message. */
    private static final long VALIDATE_TIMEOUT = 60 * 1000L;

    /** Lifetime of the UPnP mapping, 0 is as long as the gateway keeps it. */
    private static final int MAPPING_LIFETIME = 0;

    /**
     * What the client needs of its owner.
     */
    public interface IConnectionTestProvider {

        public boolean isPortMappingEnabled();

        /** The peer running the discovery server (the authority), or null. */
        public RemotePeer getServerRemotePeer();
    }

    private final Peer owner;
    private final IConnectionTestProvider provider;
    private final MessageReceiverProxy proxy = new MessageReceiverProxy(this);
    private final Random random = new Random();
    private final Object mappingLock = new Object();

    private ConnectionDiscoveryStatus status = new ConnectionDiscoveryStatus();
    private boolean started;
    private Thread worker;
    private long testId;
    private boolean validated;
    private UPnP upnp;
    private int mappedPort;

    public ConnectionDiscoveryClient(Peer owner, IConnectionTestProvider provider) {
        this.owner = owner;
        this.provider = provider;
    }

    public void startUp(Session session) throws AgentStartUpException {
        try {
            session.setMessageReceiver(proxy, ConnectionDiscoveryValidateMessage.class);
        } catch (Throwable e) {
            throw new AgentStartUpException(msg("startUp Exception! " + e), e);
        }
    }

    public void tearDown(Session session) {
    }

    /**
     * Runs a test unless one runs or one already found a valid port; force tests again anyway.
     */
    public synchronized void start(boolean force) {
        started = true;
        if (worker != null || (!force && status.getValidExternalPort() > 0)) {
            return;
        }
        worker = new Thread(new Runnable() {
            public void run() {
                test();
            }
        }, "ConnectionDiscovery");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Tests again after a change (for example of the network) if the client has been started.
     */
    public synchronized void wakeup() {
        if (started) {
            start(true);
        }
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            started = false;
            t = worker;
            worker = null;
            notifyAll();
        }
        if (t != null) {
            t.interrupt();
        }
        removeMapping();
    }

    public synchronized ConnectionDiscoveryStatus getStatus() {
        return status.clone();
    }

    /** The external port found reachable, 0 when none. */
    public synchronized int getValidExternalPort() {
        return status.getValidExternalPort();
    }

    private void test() {
        RemotePeer server = provider.getServerRemotePeer();
        try {
            int port = owner.getLocation().getPort();
            ConnectionDiscoveryType type = ConnectionDiscoveryType.MANUAL;
            if (provider.isPortMappingEnabled() && addMapping(port)) {
                type = ConnectionDiscoveryType.UPNP;
            }
            long id;
            synchronized (this) {
                id = random.nextLong();
                testId = id;
                validated = false;
                status.setRunning(true);
                status.setExternalPort(port);
                status.setType(type);
                status.setValidExternalPort(0);
            }
            publish(server);

            if (server == null || !server.isConnected()) {
                log.info(msg("No discovery server connected, nothing to test."));
            } else {
                log.info(msg("Testing external port " + port + ", type=" + type));
                server.sendMessage(new ConnectionDiscoveryAdvertiseMessage(id, port, type));
                synchronized (this) {
                    long end = System.currentTimeMillis() + VALIDATE_TIMEOUT;
                    while (!validated && started && testId == id && System.currentTimeMillis() < end) {
                        wait(Math.max(1, end - System.currentTimeMillis()));
                    }
                }
                if (validated) {
                    server.sendMessage(new ConnectionDiscoverySuccessMessage(port, type));
                }
            }
        } catch (InterruptedException e) {
            log.info(msg("Test interrupted."));
        } catch (Throwable e) {
            log.warn(msg("Exception testing connection! " + e), e);
        } finally {
            synchronized (this) {
                status.setRunning(false);
                status.setTested(true);
                status.setValidExternalPort(validated ? status.getExternalPort() : 0);
                if (worker == Thread.currentThread()) {
                    worker = null;
                }
            }
            log.info(msg("Test done. " + getStatus()));
            publish(server);
        }
    }

    public void receiveMessage(ConnectionDiscoveryValidateMessage message) {
        synchronized (this) {
            if (message.getTestId() == testId && status.isRunning()) {
                validated = true;
                notifyAll();
            } else {
                log.info(msg("Ignoring validate of another test. " + message));
            }
        }
    }

    private boolean addMapping(int port) {
        synchronized (mappingLock) {
            synchronized (this) {
                if (worker != Thread.currentThread()) {
                    return false;
                }
            }
            try {
                if (upnp == null) {
                    upnp = new UPnP(owner.getLocation().getAddress());
                }
                if (upnp.createPortMapping(port, port, MAPPING_LIFETIME) != null) {
                    mappedPort = port;
                    return true;
                }
            } catch (Throwable e) {
                log.info(msg("UPnP port mapping failed, " + e));
            }
            return false;
        }
    }

    private void removeMapping() {
        synchronized (mappingLock) {
            if (upnp != null && mappedPort > 0) {
                upnp.deletePortMapping(mappedPort);
                mappedPort = 0;
            }
        }
    }

    private void publish(RemotePeer server) {
        owner.publish(new ConnectionDiscoveryStatusEvent(owner, server, getStatus()));
    }

    private String msg(String m) {
        return "CDC:: " + m;
    }
}
