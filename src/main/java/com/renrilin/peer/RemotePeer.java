package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.peer.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.security.PublicKey;
import java.util.Random;

/**
 * The representation of the Remote Peer. It is a client or server..
 */
public class RemotePeer implements MessageConstants {

	private final static Logger log = LoggerFactory.getLogger(RemotePeer.class.getName());

	/**
	 * The default server port..
	 */
	final static int DEFAULT_PORT = 4242;

	private final static long MIN_RETRY = 25000;
	private final static long MIN_RETRY_RANGE = 10000;
	// maximum retry delay - 10 mins
	private final static long MAX_RETRY = 600000;
	// used in random mode
	private final static long RANDOM_MIN_RETRY = 60000;
	private final static long RANDOM_MAX_RETRY = 600000;
	// for retry cleanup or safeguarding
	private final static long SAFEGUARD_RETRY = 600000;
	private final static long SAFEGUARD_MAX_ATTEMPTS_RETRY = 3600000;
	// for duplicates
	private final static long DUPLICATE_RETRY = 300000;
	// for connecting
	private final static long CONNECTING_DELAY = 300000;
	// for Keep alive sending - 5 mins
	private final static long KEEP_ALIVE_SEND_DELAY = 300000;
	// for Missed keep alive
	private final static long MISSED_KEEP_ALIVE_DELAY = 1500000;

	/**
	 * The timeout for a peer connection in milliseconds..
	 */
	public static final long CONNECT_TIMEOUT = 5000;

	// maximum time out for a connection waiting..
	private final static long MAX_CONNECT_TIMEOUT = 30000;

	/*
	 * Defines the connect state of the peer connection..
	 */
	enum State {
		/**
		 * A new peer connection
		 */
		NEW,
		/**
		 * The peer connection is disconnected.
		 */
		DISCONNECTED,
		/**
		 * The peer connection is connected.
		 */
		CONNECTED, /* session exists or bound */
		/**
		 * The peer connection is connecting.
		 */
		CONNECTING,
		/**
		 * The connection is traversing broker.
		 */
		TRAVERSING
	}

	/*
	 * Defines the connect mode of the peer connection..
	 */
	enum Mode {
		/**
		 * The peer is connecting through server..
		 */
		HOST,
		/**
		 * The peer is connecting through public IP..
		 */
		PUBLIC,
		/**
		 * The peer is connecting through NAT traversal.
		 */
		TRAVERSE /* with file server as broker */
	}

	private Mode connectMode = Mode.HOST; // first try server..
	private State connectState = State.NEW;
	private final Peer parent;

	private PeerLocation location;
	private PeerLocation proxyLocation;

	private boolean firstConnect = true;
	private boolean reconnectable = true; // used for retries until connect
											// succeeds/not
	private boolean passive = false; // used for waiting to connect
	private boolean direct = false; // use the reflector if not direct..

	// session with other peer, null if not connected (set to null when state =
	// disconnected)
	private Session session;

	// Last time we started connecting
	private long connectingTime;
	// Last time we connected to peer
	private long connectedTime;
	// Number of connect attempts
	private int connectAttempts;
	// Last time we disconnected from peer
	private long disconnectedTime;
	// Last server reflector
	private ILocation reflectorLocation;

	private long retryDelay;
	private long minRetry;
	private long duplicateRetry;
	private long connectActivityTime = System.currentTimeMillis();
	private long keepAliveSentTime;

	private ILocation publicLocation;

	// PeerConnectorContinuation-- for NAT traversal.. completed when reflector
	// returns
	private NATConnector natConnector;

	/**
	 * The peer connection.
	 * 
	 * @param parent
	 *            The parent.
	 * @param location
	 *            The location..
	 */
	RemotePeer(Peer parent, PeerLocation location) {
		this.parent = parent;
		setLocation(location);
		natConnector = new NATConnector(this);
	}

	/**
	 * True if passive..
	 * 
	 * @return True if passive..
	 */
	public boolean isPassive() {
		return passive;
	}

	/**
	 * If passive..
	 * 
	 * @param b
	 */
	public void setPassive(boolean b) {
		this.passive = b;
	}

	/**
	 * True if direct..
	 * 
	 * @return True if direct..
	 */
	public boolean isDirect() {
		return direct;
	}

	/**
	 * the direct value..
	 * 
	 * @param direct
	 */
	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	/**
	 * Return the delay..
	 * 
	 * @return The delay..
	 */
	private final long getDelay() {
		long delay = -1;
		int attempts = getConnectAttempts();
		// minRetry is 0 after a new object, a CONNECTED state or a forced connect. It is then
		// drawn once from [25000, 35000) ms and kept until the next CONNECTED, so peers that
		// failed together don't all retry at the same moment.
		if (minRetry < MIN_RETRY) {
			minRetry = generateRandomDelay(MIN_RETRY, MIN_RETRY + MIN_RETRY_RANGE);
			log.info("RP:: New minRetry=" + minRetry + ", " + this);
		}
		// For a never-connected peer, 0 attempts gives a delay of 0, so the first try is
		// immediate. With minRetry 30000 and 3 attempts the delay is 90000, and it reaches the
		// 600000 cap at 20 attempts.
		if (firstConnect) {
			// delay increases with increased attempts up to the max
			delay = Math.min(minRetry * attempts, MAX_RETRY);
			if (log.isTraceEnabled()) {
				log.trace("RP:: RemotePeer has never been connected. delay=" + delay + ", " + this);
			}
		} else {
			// Once the peer has connected before, a pending duplicate wait overrides every other
			// delay. It is cleared by CONNECTED or by the safeguard in shouldConnect.
			if (duplicateRetry > 0) {
				if (log.isTraceEnabled()) {
					log.trace("RP:: duplicateRetry=" + duplicateRetry + ", " + this);
				}
				return duplicateRetry;
			}
			if (isHost() && parent.getPeerGroup().isRandomRetryDelay()) {
				// The random delay is picked once from [60000, 600000) ms and kept until
				// resetConnectAttempts or CONNECTED zeroes it.
				if (retryDelay < RANDOM_MIN_RETRY) {
					retryDelay = generateRandomDelay(RANDOM_MIN_RETRY, RANDOM_MAX_RETRY);
					log.info("RP:: New retryDelay=" + retryDelay + ", " + this);
				}
				delay = Math.min(retryDelay, RANDOM_MAX_RETRY);
				if (log.isTraceEnabled()) {
					log.trace("RP:: RemotePeer(HOSTED) was previously connected. delay=" + delay + ", " + this);
				}
			} else {
				// A previously connected peer waits one step longer than a new one. With minRetry
				// 30000 and 0 attempts it waits 30000 rather than 0.
				delay = Math.min(minRetry * (attempts + 1), MAX_RETRY);
				if (log.isTraceEnabled()) {
					log.trace("RP:: RemotePeer was previously connected. delay=" + delay + ", " + this);
				}
			}
		}
		return delay;
	}

	/**
	 * Generate random delay..
	 * 
	 * @param min
	 *            The minimum of the range..
	 * @param max
	 *            The max of the range..
	 * @return The value..
	 */
	private static long generateRandomDelay(long min, long max) {
		// nextInt needs a positive bound, so max must exceed min by no more than
		// Integer.MAX_VALUE. The result lies in [min, max).
		int randomDelay = new Random().nextInt((int) (max - min));
		return min + randomDelay;
	}

	/**
	 * Returns the address..
	 * 
	 * @param l
	 *            The ILocation
	 * @return The address..
	 */
	private static String fullAddress(ILocation l) {
		return ((l != null) ? l.getFullAddress() : "na");
	}

	/**
	 * True if the peer is the hosted version..
	 * 
	 * @return True if the peer is the hosted version..
	 */
	public boolean isHost() {
		return location.isHost();
	}

	/**
	 * Returns true if the peer may be reconnected..
	 * 
	 * @return TRUE if reconnectable; FALSE otherwise.
	 */
	public boolean isReconnectable() {
		return reconnectable;
	}

	/**
	 * If the peer may be reconnected..
	 * 
	 * @param b
	 *            TRUE if reconnectable; FALSE otherwise.
	 */
	public void setReconnectable(boolean b) {
		reconnectable = b;
	}

	/**
	 * Sets the connect activity time..
	 */
	void setConnectActivityTime() {
		connectActivityTime = System.currentTimeMillis();
	}

	long getLastActivityTime() {
		// With no session, 0 stands in, so the later of the two times always comes from
		// connectActivityTime.
		return Math.max(connectActivityTime, (session != null) ? session.getLastActivityTime() : 0);
	}

	/**
	 * Sets the keep alive sent time..
	 */
	void setKeepAliveSentTime() {
		keepAliveSentTime = System.currentTimeMillis();
	}

	/**
	 * Sets the session, unless a different session is already open.
	 * 
	 * @param session
	 *            The session, may be null.
	 * @return False if a different open session is already set.
	 */
	final boolean setSession(Session session) {
		// reject a different session while the current one is open
		if ((this.session != null) && (session != null) && !this.session.isClosed()) {
			if (this.session.getSessionId() != session.getSessionId()) {
				return false;
			}
		}
		this.session = session;
		if (session != null) {
			// Stores this peer in the session so code holding only the session can reach it.
			session.put("REMOTE_PEER", this);
		}
		return true;
	}

	final boolean isTraversing() {
		return connectState == State.TRAVERSING;
	}

	final boolean isConnecting() {
		return connectState == State.CONNECTING;
	}

	/**
	 * Returns the timeout.
	 * 
	 * @return THe timeout.
	 */
	long getConnectTimeout() {
		long timeout;
		if (isHost()) {
			timeout = MAX_CONNECT_TIMEOUT;
		} else {
			// Hosted peers always get 30000. Others get 5000 per attempt plus one, so 0 attempts
			// gives 5000, 2 gives 15000, and 5 or more gives 30000.
			timeout = Math.min(CONNECT_TIMEOUT * (1 + getConnectAttempts()), MAX_CONNECT_TIMEOUT);
		}
		return timeout;
	}

	/**
	 * Returns true if the peer should send keep aliver..
	 * 
	 * @return True if the peer should send keep alive.
	 */
	boolean shouldSendKeepAlive() {
		if (isConnected()) {
			long duration = System.currentTimeMillis() - keepAliveSentTime;
			// keepAliveSentTime is 0 after resetConnectAttempts, so the first check after
			// connecting always asks for a keep alive.
			if (duration > KEEP_ALIVE_SEND_DELAY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the session should be disconnected silently.
	 * 
	 * @return True if silent disconnect is needed.
	 */
	boolean shouldDisconnectSilent() {
		Session s = session;
		if ((s != null) && isConnected()) {
			long missedKeepAliveDelay = MISSED_KEEP_ALIVE_DELAY;
			long now = System.currentTimeMillis();
			// Only a connection older than 1500000 ms (25 min) is checked. It is dropped only when
			// the session is not active and nothing has been read for that long.
			if ((connectedTime > 0) && ((now - connectedTime) > missedKeepAliveDelay)) {
				boolean active = s.isActive();
				if (!active) {
					boolean noData = (now - s.getLastReadTime()) > missedKeepAliveDelay;
					if (noData) {
						return true;
					}
				} else {
					if (log.isTraceEnabled()) {
						log.trace("RP:: Message(s) active. " + this);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether a connecting or traversing attempt has stalled..
	 * 
	 * @return True if the attempt has stalled..
	 */
	boolean shouldDisconnectStalled() {
		// Inactivity counts from the last state change or later session activity. A CONNECTING or
		// TRAVERSING state left alone for over 300000 ms counts as stalled.
		return (isConnecting() || isTraversing()) && (getInactivity() > CONNECTING_DELAY);
	}

	/**
	 * Returns true if I should connect..
	 * 
	 * @param maxAttempts
	 *            The max attempts..
	 * @return True if I connect.
	 */
	synchronized boolean shouldConnect(int maxAttempts) {
		// Only NEW, or DISCONNECTED while reconnectable, may start a connect. CONNECTED,
		// CONNECTING and TRAVERSING never do.
		if (!((connectState == State.NEW) || (reconnectable && isDisconnected()))) {
			return false;
		}
		if (log.isTraceEnabled()) {
			log.trace("RP:RemotePeer shouldConnect() mode = " + connectMode + ", reconnectable=" + reconnectable
					+ ", maxAttempts=" + maxAttempts + ", " + this);
		}
		switch (connectMode) {
		// Fallback modes are tried at once, with no delay, because connectionFailed only enters
		// them from a failed HOST attempt.
		case PUBLIC:
		case TRAVERSE:
			return true;
		case HOST:
			// The cap applies only to non-hosted peers with a positive maxAttempts, so 0 or less
			// means no cap. It is lifted once an hour has passed since the last CONNECTING start.
			if (!isHost() && (maxAttempts > 0) && (connectAttempts >= maxAttempts)) {
				if (getLastConnectingDuration() > SAFEGUARD_MAX_ATTEMPTS_RETRY) {
					log.debug("RP:: Max attempts safeguard time reached. maxAttempts=" + maxAttempts
							+ ", lastConnectingDuration=" + getLastConnectingDuration() + ", " + this);
					break;
				}
				if (log.isTraceEnabled()) {
					log.trace("RP:RemotePeer shouldConnect() max attempts reached, skip. maxAttempts=" + maxAttempts
							+ ", " + this);
				}
				return false;
			}

			long inactivity = getInactivity();
			long delay = getDelay();
			// A delay of 0 always proceeds. Otherwise the attempt waits until inactivity exceeds
			// the delay.
			if ((delay != 0) && ((delay <= -1) || (inactivity <= delay))) {
				// safe guard to cleanup
				long safeGuardRetry = (duplicateRetry > 0) ? DUPLICATE_RETRY : SAFEGUARD_RETRY;
				if ((inactivity > safeGuardRetry) || (getLastConnectingDuration() > safeGuardRetry)) {
					log.debug("RP:: RemotePeer connect has not been attempted for the maximum retry delay so try now. maxAttempts="
							+ maxAttempts + ", safeGuardRetry=" + safeGuardRetry + ", " + this);
					duplicateRetry = 0; // reset
					break;
				}
				return false;
			}

			if (log.isTraceEnabled()) {
				log.trace("RP:: RemotePeer delay reached so trying now. maxAttempts=" + maxAttempts + ", " + this);
			}
			break;
		}
		return true;
	}

	/**
	 * Returns connector..
	 * 
	 * @return The NAT connector..
	 */
	final NATConnector getNATConnector() {
		return natConnector;
	}

	/**
	 * Returns the state..
	 * 
	 * @return The state..
	 */
	final State getState() {
		return connectState;
	}

	/**
	 * Sets the state..
	 * 
	 * @param connectState
	 *            The state..
	 * @throws InvalidConnectStateException
	 */
	final synchronized void setState(State connectState) throws InvalidConnectStateException {
		// Setting the current state again neither throws nor touches the activity time.
		if (this.connectState == connectState) {
			log.trace("RP:: Connect state already set - connectState=" + connectState + ", " + this);
			return;
		}
		long now = System.currentTimeMillis();
		// CONNECTING is allowed only from NEW or DISCONNECTED. Only HOST-mode attempts are
		// counted, so the PUBLIC and TRAVERSE fallbacks of one cycle don't raise connectAttempts.
		if (connectState == State.CONNECTING) {
			// reset connectingTime
			if (isDisconnected()) {
				this.connectingTime = now;
				if (this.connectMode == Mode.HOST) {
					this.connectAttempts++;
				}
			} else {
				throw new InvalidConnectStateException("RP:: Illegal CONNECTING state attempt " + this);
			}
		} else if (connectState == State.TRAVERSING) {
			// Entering TRAVERSING also forces TRAVERSE mode, which connectionFailed later turns
			// back into HOST.
			if (!isConnected()) {
				setMode(Mode.TRAVERSE);
			} else {
				throw new InvalidConnectStateException("RP:: Illegal TRAVERSING state attempt, already connected "
						+ this);
			}
		} else if (connectState == State.CONNECTED) {
			// CONNECTED needs no session or an open one. It clears all backoff state and returns
			// to HOST mode, so the next disconnect starts a fresh cycle with firstConnect false.
			if ((session == null) || !session.isClosed()) {
				connectedTime = now;
				resetConnectAttempts();
				setMode(Mode.HOST);
				retryDelay = 0;
				minRetry = 0;
				duplicateRetry = 0;
				firstConnect = false;
				disconnectedTime = 0;
			} else {
				throw new InvalidConnectStateException("RP:: Illegal CONNECTED state attempt, session is closed "
						+ this);
			}
		} else if (connectState == State.DISCONNECTED) {
			// DISCONNECTED needs the session absent or closed, and drops the reference. An open
			// session has to be closed first, which is why disconnect closes it instead.
			if ((session == null) || session.isClosed()) {
				session = null;
				disconnectedTime = now;
			} else {
				throw new InvalidConnectStateException("RP:: Illegal DISCONNECTED state attempt, session is open "
						+ this);
			}
		}
		// Every real state change counts as connect activity, which restarts both the retry delay
		// and the stall clocks.
		connectActivityTime = now;
		State oldState = this.connectState;
		this.connectState = connectState;
		if (isConnected() || (oldState == State.CONNECTED)) {
			log.debug("RP:: STATE CHANGE " + this);
		} else {
			log.trace("RP:: STATE CHANGE " + this);
		}
	}

	/**
	 * Returns the connect mode..
	 * 
	 * @return The connect mode..
	 */
	Mode getMode() {
		return connectMode;
	}

	/**
	 * Sets the mode..
	 * 
	 * @param connectMode
	 *            The mode..
	 */
	synchronized void setMode(Mode connectMode) {
		assert ((connectMode != Mode.HOST) || (connectMode != Mode.PUBLIC) || (connectMode != Mode.TRAVERSE)) : "Illegal connect mode "
				+ connectMode;
		this.connectMode = connectMode;
	}

	/**
	 * Notify the peer connection has failed..
	 */
	synchronized void connectionFailed() {
		// Only acts while disconnected. Fallback order is HOST, then PUBLIC if a distinct public
		// address with a port is known, then TRAVERSE for non-hosted peers, then HOST again. The
		// cycle-failed event is published only when the order ends back in HOST.
		if (isDisconnected()) {
			boolean cycleFailed = false;
			boolean wakeupRemotePeerList = false;
			switch (connectMode) {
			case PUBLIC:
				if (!isHost()) {
					log.trace("RP:: connectionFailed()PUBLIC: setting to TRAVERSE - " + this);
					setMode(Mode.TRAVERSE);
					wakeupRemotePeerList = true;
				} else {
					log
							.trace("RP:: connectionFailed()PUBLIC: 'hosted' peer, go back to HOST connect mode - "
									+ this);
					setMode(Mode.HOST);
					cycleFailed = true;
				}
				break;
			case TRAVERSE:
				log.trace("RP:: connectionFailed()TRAVERSE: setting to HOST - " + this);
				setMode(Mode.HOST);
				cycleFailed = true;
				break;
			case HOST:
				ILocation lHostLocation = getLocation();
				ILocation pubLoc = getPublicLocation();
				// equalsIgnoreCase(null) is false, so a null host location counts as a distinct
				// public address.
				if ((pubLoc != null)
						&& !pubLoc.getFullAddress().equalsIgnoreCase(
								(lHostLocation != null) ? lHostLocation.getFullAddress() : null)
						&& (pubLoc.getPort() > 0)) {
					log.trace("RP:: connectionFailed()HOST: setting to PUBLIC - " + this);
					setMode(Mode.PUBLIC);
				} else if (!isHost()) {
					log.trace("RP:: connectionFailed()HOST: setting to TRAVERSE - " + this);
					setMode(Mode.TRAVERSE);
				} else {
					log.trace("RP:: connectionFailed()HOST: keep as HOST connect mode - " + this);
					cycleFailed = true;
				}
				// Every HOST failure wakes the group, including when the mode stays HOST.
				wakeupRemotePeerList = true;
				break;
			}
			if (cycleFailed) {
				parent.publish(new ConnectAttemptCycleFailedEvent(parent, this));
			}
			if (wakeupRemotePeerList) {
				parent.getPeerGroup().wakeup();
			}
		} else {
			log.trace("RP:: connectionFailed(): RemotePeer is not disconnected or we haven't tried connect mode! "
					+ this);
		}
	}

	/**
	 * Returns the GUID..
	 * 
	 * @return The GUID..
	 */
	public long getGuid() {
		return location.getPeerId();
	}

	/**
	 * Returns location of peer..
	 * 
	 * @return Toe Peer location.
	 */
	public PeerLocation getLocation() {
		return location;
	}

	/**
	 * Checks whether another location differs from this peer's location..
	 * 
	 * @param anotherLocation
	 * @return True if the address or its transport security differs.
	 */
	public boolean isAddressDifferent(PeerLocation anotherLocation) {
		String address = anotherLocation.getAddress();
		boolean different = false;
		if (LangUtils.hasValue(address) && !"0.0.0.0".equals(address)) {
			PeerLocation thisLocation = this.location;
			different = !anotherLocation.equals(thisLocation);
			if (!different) {
				boolean thisIsSecure = thisLocation instanceof SecurePeerLocation;
				boolean otherIsSecure = anotherLocation instanceof SecurePeerLocation;
				// "new" peer is secure and existing peer is NOT secure
				if (!thisIsSecure && otherIsSecure) {
					different = true;
				}
				// "new" peer is secure and existing peer is secure
				else if (thisIsSecure && otherIsSecure) {
					SecurePeerLocation thisSPL = (SecurePeerLocation) thisLocation;
					SecurePeerLocation otherSPL = (SecurePeerLocation) anotherLocation;
					// if public key is different, then compare with session..
					different = !LangUtils.equals(thisSPL.getTransportPublicKey(), otherSPL.getTransportPublicKey());
					// Differing keys still count as the same peer when the key is requestable and
					// the open session's key encodes to the same bytes as the offered key.
					if (different && thisSPL.isTransportPublicKeyRequestable() && (otherSPL.getTransportPublicKey()
							 != null)) {
						Session s = getSession();
						if ((s != null) && !s.isClosed()) {
							PublicKey pbK = (PublicKey) s.get("SESSION_PUBLIC_KEY");
							if ((pbK != null) && ByteArray.equals(pbK.getEncoded(),
								otherSPL.getTransportPublicKey().array())) {
								different = false; // matches the session key
							}
						}
					}
				}
			}
		}
		return different;
	}

	/**
	 * Find the peer address through public location..
	 * 
	 * @param anotherPublicLocation
	 * @return True if the public address is differnt.
	 */
	public boolean isPublicAddressDifferent(ILocation anotherPublicLocation) {
		boolean publicDifferent = false;
		if (anotherPublicLocation != null) {
			ILocation existingPubLoc = getPublicLocation();
			if ((existingPubLoc == null) || !anotherPublicLocation.equals(existingPubLoc)) {
				publicDifferent = true;
			}
		} else if (getPublicLocation() != null) {
			publicDifferent = true;
		}
		return publicDifferent;
	}

	/**
	 * 
	 * Returns true if either address is different..
	 * 
	 * @param anotherLocation
	 * @param anotherPublicLocation
	 * @return True if either address is differnt.
	 */
	public boolean isEitherAddressDifferent(PeerLocation anotherLocation, ILocation anotherPublicLocation) {
		boolean different = isAddressDifferent(anotherLocation);
		boolean publicDifferent = isPublicAddressDifferent(anotherPublicLocation);
		return different || publicDifferent;
	}

	/**
	 * Set the location..
	 * 
	 * @param location
	 */
	public void setLocation(PeerLocation location) {
		// update our location but don't downgrade security if our current
		// connection already has established security
		if ((this.location instanceof SecurePeerLocation) && !(location instanceof SecurePeerLocation)) {
			SecurePeerLocation sp = new SecurePeerLocation((SecurePeerLocation) this.location);
			sp.setPeerId(location.getPeerId());
			sp.setAddress(location.getFullAddress());
			this.location = sp;
		} else {
			this.location = location;
		}
	}

	/**
	 * Returns the proxy's location..
	 * 
	 * @return Returns the proxy's location..
	 */
	public PeerLocation getProxyLocation() {
		return proxyLocation;
	}

	/**
	 * The proxy location..
	 * 
	 * @param proxyLocation
	 *            The proxy's location..
	 */
	public void setProxyLocation(PeerLocation proxyLocation) {
		this.proxyLocation = proxyLocation;
	}

	/**
	 * Connect to the peer forcefully..
	 * 
	 * @throws InvalidConnectStateException
	 *             If connected state is wrong..
	 */
	public void connectForced() throws InvalidConnectStateException {
		// With firstConnect true and 0 attempts, getDelay returns 0, so the woken group may retry
		// at once.
		natConnector.stopAllContinuations();
		if (connectMode == Mode.TRAVERSE) {
			setMode(Mode.HOST);
		}
		resetConnectAttempts();
		firstConnect = true;
		setState(State.NEW); // should try again
		parent.getPeerGroup().wakeup();
	}

	/**
	 * Disconnect now..
	 */
	public void disconnect() {
		// The pending connect is cancelled before taking this object's lock.
		parent.getConnector().cancelConnect(this);
		synchronized (this) {
			if (session != null && !session.isClosed()) {
				session.close();
			} else {
				try {
					setState(State.DISCONNECTED);
				} catch (InvalidConnectStateException e) {
					log.warn("RP:: disconnect()- Invalid connect state " + e);
				}
			}
		}
	}

	/**
	 * Returns the session..
	 * 
	 * @return The session..
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * Returns the parent peer..
	 * 
	 * @return The parent peer..
	 */
	public Peer getParent() {
		return parent;
	}

	/**
	 * Can we connect..
	 * 
	 * @return The time at which we can try to connect again..
	 */
	public long getNextRetryTime() {
		// Example: with a duplicate wait pending on a previously connected peer, this is 300000 ms
		// after the last activity.
		return getLastActivityTime() + getDelay();
	}

	/**
	 * Send a message to this peer on this connection
	 * 
	 * @param message
	 * @throws PeerException
	 */
	public final void sendMessage(IMessage message) throws PeerException {
		Session s = session;
		if ((s != null) && !s.isClosed()) {
			try {
				s.sendMessage(message);
			} catch (MessagingClosed e) {
				log.debug("RP:: Peer messaging is closed. Closing remote peer. " + this);
				disconnect();
				throw new PeerUnavailableException();
			} catch (MessageException e) {
				throw new PeerException("RP:: MessageException sending message=" + message + ", " + e + " " + this, e);
			}
		} else {
			throw new PeerUnavailableException();
		}
	}

	/**
	 * Send the request message on the connection..
	 * 
	 * @param message
	 *            The message..
	 * @throws PeerException
	 *             If connection fails..
	 */
	public final void sendRequest(IRequestMessage message) throws PeerException {
		sendRequest(message, null);
	}

	/**
	 * Send the request message on the connection..
	 * 
	 * @param message
	 *            The message..
	 * @param context
	 *            The context..
	 * @throws PeerException
	 *             If connection fails..
	 */
	public final void sendRequest(IRequestMessage message, Object context) throws PeerException {
		// A context that is also a receiver target serves as both.
		if (context instanceof IMessageReceiverProxyTarget) {
			sendRequest(message, (IMessageReceiverProxyTarget) context, context);
		} else {
			sendRequest(message, null, context);
		}
	}

	/**
	 * Send the request message on the connection..
	 * 
	 * @param message
	 *            The message..
	 * @param receiver
	 *            The receiver..
	 * @param context
	 *            The conteext..
	 * @throws PeerException
	 *             If the connection failes..
	 */
	public final void sendRequest(IRequestMessage message, IMessageReceiverProxyTarget receiver, Object context)
			throws PeerException {
		Session s = session;
		if ((s != null) && !s.isClosed()) {
			try {
				s.sendRequest(message, receiver, context);
			} catch (MessagingClosed e) {
				log.debug("RP:: Peer messaging is closed. Closing remote peer. " + this);
				disconnect();
				throw new PeerUnavailableException();
			} catch (MessageException e) {
				throw new PeerException("RP:: MessageException sending request=" + message + ", " + e + " " + this, e);
			}
		} else {
			throw new PeerUnavailableException();
		}
	}

	/**
	 * Returns the attemps..
	 * 
	 * @return The attemps..
	 */
	public int getConnectAttempts() {
		return connectAttempts;
	}

	/**
	 * Resets the attemp..
	 */
	public void resetConnectAttempts() {
		// Zeroing keepAliveSentTime makes a keep alive due at once. Zeroing retryDelay makes the
		// next random delay be drawn again.
		this.connectAttempts = 0;
		keepAliveSentTime = 0;
		retryDelay = 0;
	}

	/**
	 * Returns the connected time..
	 * 
	 * @return The connected time..
	 */
	public long getConnectedTime() {
		return connectedTime;
	}

	/**
	 * Returns connected..
	 * 
	 * @return Connected.
	 */
	public final boolean isConnected() {
		return connectState == State.CONNECTED;
	}

	/**
	 * Retturns if disconnected..
	 * 
	 * @return Disconnected.
	 */
	public final boolean isDisconnected() {
		// NEW counts as disconnected, so CONNECTING and connectionFailed accept a peer that has
		// never connected.
		return (connectState == State.NEW) || (connectState == State.DISCONNECTED);
	}

	/**
	 * Returns the public location..
	 * 
	 * @return The public location..
	 */
	public ILocation getPublicLocation() {
		return publicLocation;
	}

	/**
	 * Sets the public location..
	 * 
	 * @param publicLocation
	 *            The public location..
	 */
	public void setPublicLocation(ILocation publicLocation) {
		this.publicLocation = publicLocation;
	}

	/**
	 * Returns the reflector location..
	 * 
	 * @return The location..
	 */
	public ILocation getReflectorLocation() {
		return reflectorLocation;
	}

	/**
	 * Set the reflector location..
	 * 
	 * @param reflectorLocation
	 *            The reflector location..
	 */
	public void setReflectorLocation(ILocation reflectorLocation) {
		this.reflectorLocation = reflectorLocation;
	}

	/**
	 * Returns the inactivity..
	 * 
	 * @return The inactivity..
	 */
	public long getInactivity() {
		return System.currentTimeMillis() - getLastActivityTime();
	}

	/**
	 * Returns the last connection duration..
	 * 
	 * @return The last connection duration..
	 */
	public long getLastConnectingDuration() {
		return System.currentTimeMillis() - this.connectingTime;
	}

	/**
	 * Returns the disconnected time..
	 * 
	 * @return The disconnected time..
	 */
	public long getDisconnectedTime() {
		return disconnectedTime;
	}

	/**
	 * The duplicate retry..
	 */
	public void setDuplicateRetry() {
		// The 300000 ms wait only takes effect once the peer has connected before, since getDelay
		// checks firstConnect first.
		this.duplicateRetry = DUPLICATE_RETRY;
	}

	/**
	 * Returns the String representation in a compact way..
	 * 
	 * @return The string representation..
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("RemotePeer-[guid=").append(getGuid());
		if (isHost()) {
			sb.append(", server=true");
		}
		if (passive) {
			sb.append(", passive=true");
		}
		if (direct) {
			sb.append(", direct=true");
		}
		sb.append(", state=").append(connectState);
		sb.append(", mode=").append(connectMode);
		sb.append(", location=").append(fullAddress(location));
		sb.append(", public=").append(fullAddress(publicLocation));
		if (location instanceof SecurePeerLocation) {
			SecurePeerLocation sp = (SecurePeerLocation) location;
			sb.append(", transportPbK=").append(sp.getTransportPublicKey());
			if (sp.isTransportPublicKeyRequestable()) {
				sb.append(", transportPbKRequestable=true");
			}
		}
		sb.append(", connecting=").append(Time.getTimeString(connectingTime));
		sb.append(", connected=").append(Time.getTimeString(connectedTime));
		if (disconnectedTime > 0) {
			sb.append(", disconnected=").append(Time.getTimeString(disconnectedTime));
		}
		sb.append(", attempts=").append(connectAttempts);
		sb.append(", connectActivity=").append(Time.getTimeString(connectActivityTime));
		sb.append(", keepAliveSent=").append(Time.getTimeString(keepAliveSentTime));
		sb.append(", minRetry=").append(minRetry);
		sb.append(", retryDelay=").append(retryDelay);
		if (duplicateRetry > 0) {
			sb.append(", duplicateRetry=").append(duplicateRetry);
		}
		sb.append(", reflector=").append(fullAddress(reflectorLocation));
		sb.append(", #nat=").append(natConnector.size());
		sb.append(", session=").append(session);
		sb.append("]");
		return sb.toString();
	}

}
