/*
 * Drives one NAT traversal attempt between the local peer and one remote peer as a state machine
 * on its own worker thread. start() picks the first state from the role and launches run(), which
 * loops over the current state. Depending on the state it reflects to learn public addresses and a
 * bind location, listens, sends invite, callback or swap messages through the rendezvous peer, or
 * connects bound to the bind location. Other threads move the machine on by calling setState,
 * which wakes the worker from waitTimeout, and a JoinEvent for the remote peer sets SUCCESS. STOP
 * is final, and leaving the loop triggers cleanup and finishContinuation.
 */
package com.renrilin.peer;

import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.NATCallbackMessage;
import com.renrilin.peer.message.NATInviteMessage;
import com.renrilin.peer.message.NATSwapMessage;
import com.renrilin.utils.UniqueId;

import java.net.ConnectException;
import java.util.ArrayList;

/**
 * run() is the worker body launched by start(), which refuses a second launch while a worker
 * exists or after STOP.
 */
final class NATContinuation implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(NATContinuation.class.getName());

    /**
     * Role values; role can change through setRole while originalRole keeps the value given to the
     * constructor.
     */
    static final byte A_ROLE = 0;

    static final byte P_ROLE = 1;

    /**
     * SUCCESS and STOP are shared by both roles; SUCCESS is set by the join listener, and run
     * turns it into STOP after marking the remote peer connected.
     */
    static final byte SUCCESS = 0;

    static final byte STOP = 1;

    /**
     * SWAP is entered after timeouts in A_CB_SENT or P_CB_ACK, and run allows it at most
     * MAX_SWAP_ATTEMPTS passes.
     */
    static final byte SWAP = 9;

    // active
    static final byte A_START = 2;

    /**
     * Active progress after A_START: invite sent, invite acknowledged, callback sent; run never
     * sets A_INV_ACK itself, so it comes from outside through setState.
     */
    static final byte A_INV_SENT = 3;

    static final byte A_INV_ACK = 4;

    static final byte A_CB_SENT = 5;

    // passive
    static final byte P_START = 6;

    /**
     * P_INV_ACK follows a timed-out direct connect in P_START; P_CB_ACK is never set by run, so it
     * comes from outside through setState.
     */
    static final byte P_INV_ACK = 7;

    static final byte P_CB_ACK = 8;

    /**
     * Passed to the second reflect call and added to two waits: A_INV_SENT waits 75000 + 12000 =
     * 87000 ms, and an active SWAP waits 15000 + 75000 = 90000 ms.
     */
    private static final long REFLECTOR_RETRY = 75000L;

    /**
     * Compared with run's local swapCount before it is incremented, so counts 0, 1 and 2 pass and
     * three swap attempts run before STOP.
     */
    private static int MAX_SWAP_ATTEMPTS = 3;

    // another machine has to connect in this maxConnectDelay -
    private static final long T_CONNECT = 5000L;

    /**
     * Wait in A_CB_SENT and P_INV_ACK, and the listen part of the A_INV_SENT wait.
     */
    private static final long T_LISTEN = 12000L;

    /**
     * Base wait after a swap; the passive side waits just this, the active side adds
     * REFLECTOR_RETRY.
     */
    private static final long T_SWAP = 15000L;

    /**
     * Read by start, the SWAP case and toString; setRole changes it without touching state.
     */
    private byte role = A_ROLE;

    private final byte originalRole;

    /**
     * start() overwrites this from the role; all later writes go through setState so STOP stays
     * final.
     */
    private byte state = A_START;

    /**
     * Local address the connector listens on and binds outgoing connects to; run treats null after
     * a successful reflect as a reason to STOP, and replacing it cancels the old listen.
     */
    private ILocation bindLocation;

    /**
     * Public addresses gathered for this attempt; predictLocation reads only the first two, and
     * reset clears them.
     */
    private final ArrayList<ILocation> publicLocations = new ArrayList<ILocation>();

    private final long natId;

    private final Peer peer;

    private final RemotePeer remotePeer;

    /**
     * Target of the connects in P_START, A_INV_ACK and P_CB_ACK; set only from outside through
     * setRemotePublicLocation.
     */
    private PeerLocation remotePublicLocation;

    private final PeerConnector connector;

    /**
     * Relay for invite, callback and swap messages; if it is still null when a send runs, the
     * resulting exception is caught in run and the machine stops.
     */
    private RemotePeer rendezvousPeer;

    /**
     * Non-null once start() has launched a thread, which blocks any further start.
     */
    private Thread worker;

    private final EventListener eventListener;

    /**
     * Lock guarding state, stateSet and the wait/notify pair between setState and waitTimeout.
     */
    private final Object[] MONITOR = new Object[0];

    /**
     * Cleared when each wait begins and set by setState, so waitTimeout can tell a timeout from a
     * state change.
     */
    private boolean stateSet;

    /**
     * Fixed log prefix built once in the constructor; toString appends the current role and state.
     */
    private String asString = null;

    /**
     * Time STOP was first set, from System.currentTimeMillis; zero until then.
     */
    private long stopTime;

    /**
     * The connector is taken from the remote peer's parent, so the remote peer must already have
     * one; the starting state is chosen later by start().
     */
    NATContinuation(long natId, Peer peer, RemotePeer remotePeer, byte role) {
        this.natId = natId;
        this.role = role;
        this.originalRole = role;
        this.peer = peer;
        this.remotePeer = remotePeer;
        this.connector = remotePeer.getParent().getConnector();
        this.eventListener = new EventListener();
        this.asString = "[NATContinuation[" + this.natId + "](" + this.originalRole + "):" + this.peer.getGuid()
            + "<->" + this.remotePeer.getGuid() + "]";
        log.debug(this.asString + "[" + getRoleString(this.role) + "] CONSTRUCTED.");
    }

    /**
     * With exactly one public location it is returned as is; with two or more, the first two give
     * a linear port step, port = 2*p2 - p1. An empty list makes get(0) throw, which run's catch
     * turns into STOP.
     */
    private final ILocation predictLocation() {
        ILocation predicted = null;
        if (this.publicLocations.size() == 1) {
            // full cone? - We send to this one - hope that the other guy connects
            // on the same port...
            predicted = this.publicLocations.get(0);
        } else {
            ILocation p1 = this.publicLocations.get(0);
            ILocation p2 = this.publicLocations.get(1);

            // The address always comes from the first location; only the port is predicted.
            Location l = new Location();
            l.setAddress(p1.getAddress());

            // formula 2*p2-p1 could theoretically be negative - or overflow 65535
            int port = 2 * p2.getPort() - p1.getPort();
            // Example: ports 40000 then 40010 predict 40020; ports 60000 then 63000 give 66000,
            // above 65535, so p2's port 63000 is used instead. Results below 1025 fall back the
            // same way.
            if (port < 1025) {
                logBadPort(port);
                port = p2.getPort();
            } else if (port > 65535) {
                logBadPort(port);
                port = p2.getPort();
            }

            l.setPort(port);

            predicted = l;
            log.trace(this + "predictLocation(): predicted=" + predicted + ", publicLocations="
                + this.publicLocations);
        }
        return predicted;
    }

    private void logBadPort(int port) {
        String msg = "Bad port=" + port + ", " + this;
        log.warn(msg);
    }

    /**
     * Calls reflect twice, first with 0, then after a one-second pause with REFLECTOR_RETRY.
     * Returns false only when either call throws a PeerException; true does not prove bindLocation
     * was set, so callers check that too.
     */
    private final boolean reflect(PeerConnector connector) {
        boolean success = false;
        try {
            connector.reflect(this, 0);
            ThreadUtils.delay(1000);
            connector.reflect(this, REFLECTOR_RETRY);
            success = true;
        } catch (PeerException e) {
            Throwable t = e.getCause();
            log.info(this + "Unable to reflect - bindLocation=" + getBindLocation() + ", rendezvous="
                + getRendezvousPeer() + ", " + t, t);
        }
        return success;
    }

    /**
     * Asks the remote peer, through the rendezvous peer, to connect to our predicted public
     * location; sent by the active side in A_START and by the passive side in P_INV_ACK.
     */
    private final void sendInvite() throws PeerException {
        ILocation predictedLocation = predictLocation();
        log.debug(this + "Sending invite remote to connect on " + predictedLocation);
        NATInviteMessage msg = new NATInviteMessage(this.natId, this.remotePeer.getGuid(), new PeerLocation(this.peer
            .getGuid(), predictedLocation));
        this.rendezvousPeer.sendMessage(msg);
    }

    /**
     * Same payload as the invite, sent as a callback only from A_INV_ACK after the bound connect
     * timed out.
     */
    private final void sendCallback() throws PeerException {
        ILocation predictedLocation = predictLocation();
        log.debug(this + "Sending callback to remote to connect on " + predictedLocation);
        NATCallbackMessage msg = new NATCallbackMessage(this.natId, this.remotePeer.getGuid(), new PeerLocation(
            this.peer.getGuid(), predictedLocation));
        this.rendezvousPeer.sendMessage(msg);
    }

    // initiator sends swap
    private final void sendSwap() throws PeerException {
        log.debug(this + "Sending swap to remote ");
        // Carries both guids so the receiver can match the pair; only the active role sends it,
        // from the SWAP case.
        NATSwapMessage msg = new NATSwapMessage(this.natId, this.peer.getGuid(), this.remotePeer.getGuid());
        this.rendezvousPeer.sendMessage(msg);
    }

    /**
     * Returns true when the wait ended with no setState since it began (a timeout, an interrupt or
     * a spurious wake-up), false when setState ran. A setState made just before entry is not seen,
     * so callers also check state or the connection.
     */
    private final boolean waitTimeout(long waitTime) {
        boolean success = false;
        synchronized (this.MONITOR) {
            this.stateSet = false;
            try {
                this.MONITOR.wait(waitTime);
            } catch (InterruptedException e) {
                log.debug(this + " woken up while waiting");
            }
            if (log.isTraceEnabled()) {
                log.trace(this + "waitTimeout(): stateSet=" + this.stateSet);
            }
            success = !this.stateSet;
        }
        return success;
    }

    /**
     * Any value other than A_ROLE reads as passive.
     */
    private String getRoleString(byte role) {
        return role == A_ROLE ? "active" : "passive";
    }

    private String getStateString(byte state) {
        switch (state) {
        case SUCCESS:
            return "SUCCESS";

        case STOP:
            return "STOP";

        case A_START:
            return "A_START";

        case A_INV_SENT:
            return "A_INV_SENT";

        case A_INV_ACK:
            return "A_INV_ACK";

        case A_CB_SENT:
            return "A_CB_SENT";

        case P_START:
            return "P_START";

        case P_INV_ACK:
            return "P_INV_ACK";

        case P_CB_ACK:
            return "P_CB_ACK";

        case SWAP:
            return "SWAP";
        }
        return "" + this.role;
    }

    long getNatId() {
        return this.natId;
    }

    /**
     * Dropping the bind location also cancels any listen on it through setBindLocation.
     */
    void reset() {
        this.publicLocations.clear();
        setBindLocation(null);
    }

    byte getState() {
        return this.state;
    }

    /**
     * Once STOP is set nothing else takes effect. Each accepted call records stopTime when moving
     * to STOP, marks stateSet and wakes one waiter, so a waiting worker gets false from
     * waitTimeout and dispatches again; re-setting the same state still counts as a change.
     */
    void setState(byte state) {
        synchronized (this.MONITOR) {
            byte oldState = this.state;
            if (oldState != STOP) {
                this.state = state;
                if (this.state == STOP) {
                    this.stopTime = System.currentTimeMillis();
                }
                if (log.isTraceEnabled()) {
                    log.trace(this + "SET STATE; oldState=" + getStateString(oldState));
                }
                this.stateSet = true;
                this.MONITOR.notify();
            } else {
                log.warn(this + "SET STATE; Already STOPPED attempting to set state=" + state);
            }
        }
    }

    boolean isStopped() {
        return this.state == STOP;
    }

    long getStopTime() {
        return this.stopTime;
    }

    byte getRole() {
        return this.role;
    }

    /**
     * Only the role changes; the current state is left as it is, so callers choose the next state
     * separately.
     */
    void setRole(byte role) {
        byte oldRole = this.role;
        this.role = role;
        log.debug(this + "SET ROLE; oldRole=" + getRoleString(oldRole));
    }

    /**
     * Kept in call order; predictLocation treats the first two entries as an ordered pair.
     */
    void addPublicLocation(ILocation exLocation) {
        this.publicLocations.add(exLocation);
    }

    RemotePeer getRendezvousPeer() {
        return this.rendezvousPeer;
    }

    void setRendezvousPeer(RemotePeer rendezvousPeer) {
        this.rendezvousPeer = rendezvousPeer;
    }

    ILocation getBindLocation() {
        return this.bindLocation;
    }

    /**
     * Any listen on the previous location is cancelled first; failures there are logged and
     * swallowed, so the new value is stored even when cancelling fails.
     */
    void setBindLocation(ILocation bindAddress) {
        if (this.bindLocation != null) {
            try {
                log.debug(this + " Cancelling previous bindLocation=" + this.bindLocation);
                this.connector.cancelListen(this.bindLocation);
            } catch (Throwable e) {
                log.warn("Exception cancelling listen " + e + ", " + this, e);
            }
        }
        this.bindLocation = bindAddress;
    }

    /**
     * reset and setState run before the thread starts, so run sees A_START or P_START, picked from
     * the current role, on its first pass.
     */
    void start() {
        if (this.state != STOP && this.worker == null) {
            reset();
            setState(this.role == A_ROLE ? A_START : P_START);
            log.debug(this + "start()...");
            this.worker = new Thread(this, "NATContinuation-" + this.hashCode());
            log.debug(this + "start()...starting worker thread...");
            this.worker.start();
        } else {
            log.warn(this + "Attempted to start in stop state OR already started - " + this.remotePeer);
        }
    }

    byte getOriginalRole() {
        return this.originalRole;
    }

    long getRemotePeerGuid() {
        return this.remotePeer.getGuid();
    }

    void setRemotePublicLocation(PeerLocation remotePublicLocation) {
        this.remotePublicLocation = remotePublicLocation;
    }

    /**
     * The join listener is registered before the loop so a connection made at any point during
     * traversal is seen. Each pass handles one state, and only STOP ends the loop. swapCount is
     * local, so it counts swaps over the whole run, across role changes.
     */
    public void run() {
        IListener listener = this.peer.addListener(this.eventListener, JoinEvent.class);
        int swapCount = 0;
        while (this.state != STOP) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace(this + "run(): swapCount=" + swapCount);
                }

                switch (this.state) {
                // Marks the remote peer connected, then stops; cleanup follows after the loop.
                case SUCCESS: {
                    log.debug(this + "TRAVERSED to " + this.remotePeer + ", STOP");
                    this.remotePeer.setState(RemotePeer.State.CONNECTED);
                    setState(STOP);
                    break;
                }

                // ACTIVE
                case A_START: {
                    // get public IP addresses, public port
                    log.debug(this + "START TRAVERSAL; RESET; REFLECT");
                    // A new reflection starts from empty public locations and no leftover listen.
                    reset();
                    // A failed reflection or a missing bind location ends the attempt; otherwise
                    // the listen starts before the invite goes out, so a connect from the remote
                    // finds it.
                    if (!reflect(this.connector)) {
                        log.warn(this + "Failed TO REFLECT in A_START, STOP");
                        setState(STOP);
                    } else if (this.bindLocation != null) {
                        // LISTEN on incoming location
                        log.debug(this + "LISTEN on " + addr(this.bindLocation));
                        this.connector.listen(this.bindLocation);
                        // send initial invite message
                        log.debug(this + "SEND INVITE, A_INV_SENT");
                        sendInvite();
                        setState(A_INV_SENT);
                    } else {
                        log.warn(this + "CANNOT LISTEN in A_START! Reflect failed to determine bind location, STOP ");
                        setState(STOP);
                    }
                    break;
                }

                case A_INV_SENT: {
                    // Waits up to 87000 ms for outside code to set A_INV_ACK; only a real timeout
                    // with the state unchanged stops.
                    if (waitTimeout(REFLECTOR_RETRY + T_LISTEN) && this.state == A_INV_SENT) {
                        log.warn(this + "INVITE timeout, STOP");
                        // never got INVITE ACK - STOP
                        setState(STOP);
                    }
                    break;
                }

                case A_INV_ACK: {
                    log.debug(this + "INVITE ACK received");
                    // The listen is dropped so that same location can be bound by the outgoing
                    // connect.
                    if (this.bindLocation != null) {
                        // CANCEL LISTEN
                        log.debug(this + "LISTEN cancelled on " + addr(this.bindLocation));
                        this.connector.cancelListen(this.bindLocation);
                    }
                    // CONNECT, binding outgoing to bind location
                    log.debug(this + "CONNECT to " + addr(this.remotePublicLocation) + " binding on "
                        + addr(this.bindLocation));
                    // Connect errors are only logged; the wait below decides what happens next.
                    try {
                        this.connector.connect(this.remotePeer, this.remotePublicLocation, this.bindLocation,
                                T_CONNECT);
                    } catch (PeerException e) {
                        log.info("PeerException attempting to connect in A_INV_ACK. " + this, e);
                    }
                    // On a timeout without a connection, the active side switches to being
                    // reached: it listens again on the same location and sends a callback.
                    if (waitTimeout(T_CONNECT) && !this.remotePeer.isConnected()) {
                        log.debug(this + "CONNECT *timeout* to " + addr(this.remotePublicLocation) + "; LISTEN on "
                            + addr(this.bindLocation) + "; SEND CALLBACK, A_CB_SENT");
                        // CANCEL CONNECT
                        this.connector.cancelConnect(this.remotePeer);
                        // LISTEN
                        this.connector.listen(this.bindLocation);
                        // SEND CALLBACK
                        sendCallback();
                        // callback sent - wait for connectionm
                        setState(A_CB_SENT);
                    }
                    // The state is still A_INV_ACK when the timed-out wait found the remote
                    // already connected before SUCCESS arrived, or when setState re-set A_INV_ACK;
                    // both stop.
                    if (this.state == A_INV_ACK) {
                        // We sent a message - but a) exception happened... or b) got no response
                        log.warn(this + "A_INV_ACK not set, STOP; " + this.remotePeer);
                        setState(STOP);
                    }
                    break;
                }

                case A_CB_SENT: {
                    // passive should connect to us
                    if (waitTimeout(T_LISTEN) && !this.remotePeer.isConnected()) {
                        log.info(this + " CALLBACK timeout, SWAP");
                        // TEST SWAP - If timeout, SWAP
                        setState(SWAP);
                    }
                    // Covers a wait that left A_CB_SENT unchanged, such as a timeout after the
                    // remote connected; that also moves to SWAP.
                    if (this.state == A_CB_SENT) {
                        log.debug(this + "A_CB_SENT, SWAP");
                        // no callback received - must SWAP
                        setState(SWAP);
                    }
                    break;
                }

                case SWAP: {
                    // Example: swapCount values 0, 1 and 2 pass and become 1, 2 and 3; on the
                    // fourth entry 3 < 3 fails and the machine stops.
                    if (swapCount++ < MAX_SWAP_ATTEMPTS) {
                        log.debug(this + "SWAP attempt " + swapCount);
                        long waitTime = T_SWAP;
                        // Only the active role sends the swap and waits 90000 ms; the passive side
                        // only waits 15000 ms for a new state.
                        if (this.role == A_ROLE) {
                            waitTime += REFLECTOR_RETRY;
                            log.debug(this + "SENDING SWAP - swapCount=" + swapCount + ", waitTime=" + waitTime);
                            // send SWAP
                            sendSwap();
                        }
                        // A state change during the wait continues the loop in that new state
                        // instead of stopping.
                        if (waitTimeout(waitTime) && this.state == SWAP) {
                            log.warn(this + " SWAP attempt " + swapCount + " timeout, waitTime=" + waitTime + ", STOP");
                            // nobody connected after swap request
                            setState(STOP);
                        }
                    } else {
                        log.debug(this + " MAX SWAP ATTEMPTS Exceeded, STOP");
                        setState(STOP);
                    }
                    break;
                }

                // PASSIVE
                case P_START: {
                    // The passive side first tries a plain connect to the location given in the
                    // invite.
                    log.debug(this + "INVITE received; RESET; CONNECT to " + addr(this.remotePublicLocation));
                    reset();
                    // CONNECT
                    try {
                        this.connector.connectAtLocation(this.remotePeer, this.remotePublicLocation, T_CONNECT);
                    } catch (PeerException e) {
                        log.info("PeerException attempting to connect in P_START. " + this, e);
                    }
                    // On a timeout with the state unchanged, the connect is cancelled and the
                    // passive side reflects and invites in its turn.
                    if (waitTimeout(T_CONNECT) && this.state == P_START) {
                        log.debug(this + "CONNECT timeout, to " + addr(this.remotePublicLocation) + ", P_INV_ACK");
                        // CANCEL CONNECT
                        this.connector.cancelConnect(this.remotePeer);
                        // reflect
                        setState(P_INV_ACK);
                    }
                    break;
                }

                case P_INV_ACK: {
                    log.debug(this + "REFLECT");
                    // Mirrors A_START with the roles reversed, but waits for the callback inside
                    // this case: 12000 ms, then STOP if the state did not change.
                    if (!reflect(this.connector)) {
                        log.warn(this + "Failed TO REFLECT in P_INV_ACK, STOP");
                        setState(STOP);
                    } else if (this.bindLocation != null) {
                        // LISTEN on incoming port
                        log.debug(this + "LISTEN on " + addr(this.bindLocation));
                        this.connector.listen(this.bindLocation);
                        // SEND INVITE
                        log.debug(this + "SEND INVITE");
                        sendInvite();
                        // wait for callback
                        if (waitTimeout(T_LISTEN) && this.state == P_INV_ACK) {
                            log.warn(this + "LISTEN timeout, STOP");
                            // active side never connected - STOP
                            setState(STOP);
                        }
                    } else {
                        log.warn(this + "CANNOT LISTEN in P_INV_ACK! Reflect failed to determine bind location, STOP");
                        setState(STOP);
                    }
                    break;
                }

                case P_CB_ACK: {
                    log.debug(this + "CALLBACK received");
                    // Same steps as the active side in A_INV_ACK: drop the listen and connect
                    // bound to bindLocation. A timeout with the state unchanged leads to SWAP
                    // rather than STOP.
                    if (this.bindLocation != null) {
                        // CANCEL LISTEN
                        log.debug(this + "LISTEN cancelled on " + addr(this.bindLocation));
                        this.connector.cancelListen(this.bindLocation);
                    }
                    log.debug(this + "CONNECT to " + addr(this.remotePublicLocation) + " binding on "
                        + addr(this.bindLocation));
                    // CONNECT binding on bind location
                    try {
                        this.connector.connect(this.remotePeer, this.remotePublicLocation, this.bindLocation,
                                T_CONNECT);
                    } catch (PeerException e) {
                        log.info("PeerException attempting to connect in P_CB_ACK. remotePublicLocation="
                            + this.remotePublicLocation + ", " + this, e);
                    }
                    // wait for connection
                    if (waitTimeout(T_CONNECT) && this.state == P_CB_ACK) {
                        log.info(this + "CONNECT timeout to " + addr(this.remotePublicLocation) + ", SWAP");
                        // Active side never connected - SWAP
                        setState(SWAP);
                    }
                    break;
                }
                }
            } catch (Exception e) {
                // Every exception stops the machine; the cause only selects the log level and
                // text, with refused connections and unavailable peers logged at info.
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof ConnectException) {
                    log.info("ConnectException, STOP " + e + " " + this + ", bindLocation=" + this.bindLocation
                        + ", remotePublicLocation=" + this.remotePublicLocation, e);
                } else if (cause != null && cause instanceof PeerUnavailableException) {
                    log.info("PeerUnavailableException, STOP " + e + " " + this + ", bindLocation=" + this.bindLocation
                        + ", remotePublicLocation=" + this.remotePublicLocation, e);
                } else {
                    String msg = "Unhandled Exception, STOP " + e + " " + this + ", bindLocation=" + this.bindLocation
                        + ", remotePublicLocation=" + this.remotePublicLocation;
                    log.warn(msg, new DebugException(msg, e, new Object[] { remotePeer, bindLocation, publicLocations }));
                }
                setState(STOP);
            }
        } // end while

        // After STOP, the listener added at the start of run is removed, any listen on the last
        // bind location is cancelled, and the NAT connector is told this nat id is finished.
        log.debug(this + " STOPPED");
        this.peer.removeListener(listener);
        if (this.bindLocation != null) {
            // cancel listen if necessary
            log.debug(this + "LISTEN cancelled " + this.bindLocation);
            this.connector.cancelListen(this.bindLocation);
        }
        this.remotePeer.getNATConnector().finishContinuation(this.natId);
    }

    @Override
    public String toString() {
        // Used as the prefix of every log line, so it ends with a space.
        return this.asString + "[" + getRoleString(this.role) + "/" + getStateString(this.state) + "] ";
    }

    public final class EventListener extends PeerEventAdapter {
        @Override
        public void handleEvent(JoinEvent event) {
            // Matched by guid alone, so any join event for the remote peer counts as SUCCESS and
            // wakes a waiting worker.
            if (event.getTargetPeer().getGuid() == NATContinuation.this.remotePeer.getGuid()) {
                log.debug(NATContinuation.this.asString + "setting state to SUCCESS");
                setState(SUCCESS);
            }
        }
    }

    private static final String addr(ILocation loc) {
        // Null-safe so logs can show bindLocation or remotePublicLocation before they are set.
        return loc != null ? loc.getFullAddress() : null;
    }

    static final long generateNatId() {
        return UniqueId.generateId();
    }
}
