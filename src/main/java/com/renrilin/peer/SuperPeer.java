package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.BroadcastMessageEvent;
import com.renrilin.peer.event.ProxyMessageEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.peer.message.PeerAuthorizedMessage;
import com.renrilin.peer.message.PeerBroadcastMessage;
import com.renrilin.peer.message.PeerDiscoverMessage;
import com.renrilin.peer.message.PeerDiscoveredMessage;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerLocateMessage;
import com.renrilin.peer.message.PeerProxyMessage;
import com.renrilin.peer.message.PeerRelayMessage;
import com.renrilin.peer.message.SuperPeerMessage;

/**
 * SuperPeer is a peer that routes messages between other SuperPeers on behalf of a joined peer. Messages are
 * wrapped in relay, proxy and broadcast messages; received ones are passed on to the joined peer.
 *
 * @see PeerProxyMessage
 */
public final class SuperPeer extends Peer {

	private static final Logger log = LoggerFactory.getLogger(SuperPeer.class.getName());

	/**
	 * The ID of this SuperPeer node.
	 */
	private final long superPeerId;

	/**
	 * The peer joined to this SuperPeer.
	 */
	private Peer target;

	/**
	 * Tracks which SuperPeer each client is connected to.
	 */
	private final PeerConnectStateCache peerCache;

	/**
	 * totalCacheStats counts over the SuperPeer's lifetime. intervalCacheStats is reset after
	 * every logStats call.
	 */
	private final CacheStats totalCacheStats = new CacheStats();
	private final CacheStats intervalCacheStats = new CacheStats();

	/**
	 * CONSTRUCTOR.
	 *
	 * @param superPeerId
	 * @param peerLocation
	 * @param messageProvider
	 */
	SuperPeer(final long superPeerId, final PeerLocation peerLocation, final IMessageProvider messageProvider) {
		super("SuperPeerGroup", peerLocation, messageProvider);
		this.superPeerId = superPeerId;
		// create our peer cache and start it
		this.peerCache = new PeerConnectStateCache();
		// The cache is started here and stopped in close(), so it runs for the whole life of this
		// object.
		this.peerCache.start();
		log.info("SuperPeer::CONSTRUCTED. superPeerId=" + superPeerId);
	}

	/**
	 * @see com.renrilin.peer.Peer#close()
	 */
	@Override
	void close() {
		super.close();
		this.peerCache.stop();
	}

	/**
	 * @see #superPeerId
	 */
	public long getSuperPeerId() {
		return this.superPeerId;
	}

	/**
	 * @see #target
	 */
	public Peer getJoinedPeer() {
		return this.target;
	}

	/**
	 * The SuperPeer uses the following agents:
	 *
	 * 1. The IdentifierAgent
	 * 2. The LocatorAgent
	 * 3. The SuperPeerAgent
	 *
	 * @see com.renrilin.peer.Peer#initAgents()
	 */
	@Override
	protected void initAgents() {
		try {
			// add in the default agents
			super.addAgent(new IdentifierAgent(this));
			super.addAgent(new LocatorAgent(this));
			super.addAgent(new SuperPeerAgent());
		}
		catch (AgentExistsException ignored) {
			// should not be possible!
			log.warn("SuperPeer::Duplicate agent found in Peer constructor - impossible!");
		}
	}

	/**
	 * DO NOT ADD AGENTS TO THE SUPER PEER AGENT - NO ONE KNOWS ABOUT THE SUPER PEER!
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public void addAgent(IPeerAgent agent) throws AgentExistsException {
		// Agents can only come from initAgents, which bypasses this override.
		throw new UnsupportedOperationException("SuperPeer cannot get additional agents! agent=" + agent);
	}

	/**
	 * Starts the agents of the joined peer, if any, and then the agents of this SuperPeer.
	 */
	@Override
	void startUpAgents(Session peerSession) {
		// first start up all agents in the joined Peer
		if (this.target != null) {
			// The joined peer's agents start before this SuperPeer's own. tearDownAgents runs in
			// the reverse order.
			this.target.startUpAgents(peerSession);
		}
		// finally start up the SuperPeer agents
		super.startUpAgents(peerSession);
	}

	/**
	 * Tears down the agents of this SuperPeer and then those of the joined peer, if any.
	 *
	 * @see #startUpAgents(Session)
	 */
	@Override
	void tearDownAgents(Session peerSession) {
		// tear down our agents first
		super.tearDownAgents(peerSession);
		if (this.target != null) {
			this.target.tearDownAgents(peerSession);
		}
	}

	/**
	 * Join a peer to this SuperPeer. Messages received by the SuperPeer agent are passed on to the joined peer.
	 */
	public void joinPeer(Peer targetPeer) {
		// Replaces any earlier joined peer. The SuperPeerAgent receive handlers use target without
		// a null check, so a peer must be joined before SuperPeer messages arrive.
		this.target = targetPeer;
		// set ourselves as the superPeer on the joined peer
		targetPeer.setSuperPeer(this);
	}

	/**
	 * Send a message to a particular peer ID. If the target is a peer in this SuperPeer's group, the message is sent
	 * directly; otherwise it is relayed.
	 *
	 * @param targetId
	 * @param message
	 * @throws PeerException
	 */
	@Override
	public boolean sendMessage(long targetId, IMessage message) throws PeerException {
		// A peer connected to this SuperPeer's own group gets the message unwrapped. Any other
		// target is wrapped in a relay message. The result is always true, even when the relay
		// ends up dropped or skipped.
		RemotePeer direct = this.getPeerGroup().getPeer(targetId);
		if (direct != null) {
			// send directly to targeted peer, we're done!
			direct.sendMessage(message);
		}
		else {
			this.relayMessage(targetId, message);
		}
		return true;
	}

	/**
	 * Broadcasts to the SuperPeer group that a client has been authorized.
	 *
	 * @param guid
	 * @throws PeerException
	 */
	public void peerAuthorized(long guid) throws PeerException {
		if (finer()) {
			log.trace("SuperPeer::BROADCASTING PEER AUTHORIZED. guid=" + guid + ", #peers=" + this.getPeerGroup().size());
		}
		PeerAuthorizedMessage ppm = new PeerAuthorizedMessage(guid);
		this.getPeerGroup().broadcastMessage(ppm);
	}

	/**
	 * Wraps the message in a relay message sent toward the SuperPeer of the target.
	 *
	 * @param targetId
	 * @param message
	 * @throws PeerException
	 */
	private void relayMessage(long targetId, IMessage message) throws PeerException {
		PeerRelayMessage prm = new PeerRelayMessage(targetId, this.getGuid(), message);
		sendDirectOrBroadcast(targetId, prm);
	}

	/**
	 * Wraps the message in a proxy message with our ID as the source. The receiving side publishes it to its joined
	 * peer.
	 *
	 * @param targetId
	 * @param message
	 * @throws PeerException
	 */
	public void proxyMessage(long targetId, IMessage message) throws PeerException {
		PeerProxyMessage ppm = new PeerProxyMessage(targetId, this.getGuid(), message);
		sendDirectOrBroadcast(targetId, ppm);
	}

	/**
	 * Wraps the message in a broadcast message and sends it to all peers in the group.
	 *
	 * @param message
	 * @throws PeerException
	 */
	public void broadcastMessage(IMessage message) throws PeerException {
		PeerBroadcastMessage ppm = new PeerBroadcastMessage(this.getGuid(), message);
		broadcast(ppm);
		// A broadcast never uses the cache, so it is counted directly here instead of in
		// sendDirectOrBroadcast.
		this.totalCacheStats.numBroadcasts++;
		this.intervalCacheStats.numBroadcasts++;
	}

	public void locatePeer(long toFindId, long requestingId) throws PeerException {
		// return address must be the requesting node ID!
		PeerLocateMessage m = new PeerLocateMessage(toFindId, this.getGuid(), requestingId);
		sendDirectOrBroadcast(toFindId, m);
	}

	/**
	 * Returns the connected SuperPeer GUID for the passed client GUID.
	 *
	 * @param clientGuid
	 * @return The connected SuperPeer guid or -1 if it can't be found.
	 */
	long getSuperPeerGuidForClient(long clientGuid) {
		long superPeerGuidForClient = this.peerCache.getSuperPeerGuidForClient(clientGuid);
		// Any cache value of zero or less, including the -32768 not-discovered marker, becomes -1.
		return superPeerGuidForClient > 0 ? superPeerGuidForClient : -1;
	}

	/**
	 * Send directly to the SuperPeer of the target if it is known. Otherwise broadcast, starting a discovery if the
	 * cache allows it; skip targets known not to be discovered.
	 *
	 * @param targetId
	 * @param message
	 * @throws PeerException
	 */
	private void sendDirectOrBroadcast(long targetId, IMessage message) throws PeerException {
		// With the cache disabled, every routed message is broadcast and no discovery is
		// attempted.
		boolean enabled = this.peerCache.isEnabled();
		if (!enabled) {
			broadcast(message);
			this.totalCacheStats.numBroadcasts++;
			this.intervalCacheStats.numBroadcasts++;
			return;
		}
		long superPeerGuidForClient = this.peerCache.getSuperPeerGuidForClient(targetId);
		// A positive value is the GUID of the SuperPeer the target was last seen on.
		if (superPeerGuidForClient > 0) {
			RemotePeer direct = getPeerGroup().getPeer(superPeerGuidForClient);
			if (finer()) {
				log.trace("SuperPeer::SENDING DIRECT. guid=" + targetId + ", superPeerGuid=" + superPeerGuidForClient + ", " +
							"isConnected=" + (direct != null ? direct.isConnected() : "NULL"));
			}
			// If that SuperPeer is missing or disconnected, the message is not sent and there is
			// no fallback broadcast. Only numDirectNotConnected records it.
			if (direct != null && direct.isConnected()) {
				// send the message here (direct to target superpeer)
				direct.sendMessage(message);
				this.totalCacheStats.numDirect++;
				this.intervalCacheStats.numDirect++;
			}
			else {
				// the known SuperPeer is not connected, the message is dropped
				this.totalCacheStats.numDirectNotConnected++;
				this.intervalCacheStats.numDirectNotConnected++;
			}
		}
		else if (superPeerGuidForClient == -32768L) {
			// the cache marks this peer as not discovered, don't send it
			if (finer()) {
				log.trace("SuperPeer::Peer not discovered, SKIPPING. guid=" + targetId + ", " + message);
			}
			this.totalCacheStats.numNotDiscovered++;
			this.intervalCacheStats.numNotDiscovered++;
		}
		else {
			// A discover request goes out only when discover() returns true. The message itself is
			// broadcast either way.
			boolean ok = this.peerCache.discover(targetId);
			if (ok) {
				// we'll send out the discover with the broadcast channel
				broadcast(new PeerDiscoverMessage(targetId));
				this.totalCacheStats.numDiscoverRequests++;
				this.intervalCacheStats.numDiscoverRequests++;
			}
			// no known SuperPeer for the target, so broadcast the message
			broadcast(message);
			this.totalCacheStats.numDroppedToBroadcast++;
			this.intervalCacheStats.numDroppedToBroadcast++;
		}
	}

	private void broadcast(IMessage message) {
		if (finer()) {
			log.trace("SuperPeer::SENDING BROADCAST. #peers=" + this.getPeerGroup().size() + ", " + message);
		}
		getPeerGroup().broadcastMessage(message);
	}

	void clearPeerCache() {
		this.peerCache.clear();
	}

	/**
	 * A SuperPeer is willing to listen for relay, proxy, and broadcast messages, and pass them through to its joined
	 * peer.
	 */
	public class SuperPeerAgent implements IPeerAgent, MessageConstants {

		/**
		 * Blow up if we can't receive Peer messages.
		 * In addition to {@link SuperPeerMessage}s, SuperPeers must be able to handle {@link KeepAliveMessage}s.
		 */
		@Override
		public void startUp(Session session) throws AgentStartUpException {
			try {
				MessageReceiverProxy proxy = new MessageReceiverProxy(this);
				// One proxy takes both SuperPeerMessage and KeepAliveMessage. Any failure,
				// including unchecked ones, is turned into an AgentStartUpException.
				session.setMessageReceiver(proxy, SuperPeerMessage.class);
				session.setMessageReceiver(proxy, KeepAliveMessage.class);

			}
			catch (Throwable e) {
				throw new AgentStartUpException(this.getClass() + " unable receive Peer messages!", e);
			}
		}

		/**
		 * tearDown leaves the receivers set in startUp registered on the session.
		 */
		@Override
		public void tearDown(Session session) {
		}

		/**
		 * Receive a relay message, pass the message through to the target peer.
		 *
		 * @param msg
		 */
		public void receiveMessage(PeerRelayMessage msg) {
			long targetGuid = msg.getTargetId();
			long sourceSuperPeerId = msg.getSourceId();
			// find the target peer in the joined peer's group
			RemotePeer peer = SuperPeer.this.target.getPeerGroup().getPeer(targetGuid);
			// A target that is missing or disconnected in the joined peer's group causes the
			// message to be dropped, with only a trace log.
			if (peer != null && peer.isConnected()) {
				try {
					peer.sendMessage(msg.getMessage());
					if (finer()) {
						log.trace("SuperPeer::RCVD RELAY message. sourceSuperPeerId=" + sourceSuperPeerId + ", targetGuid=" + targetGuid + ", " + msg.getMessage());
					}
				}
				catch (PeerException e) {
					log.warn("SuperPeer::Unable to send message " + msg, e);
				}
			}
			else {
				if (finer()) {
					log.trace("SuperPeer::No valid peer recipient found for guid=" + targetGuid + ", " + msg + ", " + peer);
				}
			}
		}

		/**
		 * Receive a proxy message and publish it to the joined peer.
		 *
		 * @param msg
		 */
		public void receiveMessage(PeerProxyMessage msg) {
			if (finer()) {
				log.trace("SuperPeer::RCVD PROXY message. sourceSuperPeerId=" + msg.getSourceId() + ", targetGuid=" + msg.getTargetId() + ", " + msg.getMessage());
			}
			SuperPeer.this.target.publish(new ProxyMessageEvent(SuperPeer.this, msg));
		}

		/**
		 * Receive a broadcast message and publish it to the joined peer.
		 *
		 * @param msg
		 */
		public void receiveMessage(PeerBroadcastMessage msg) {
			if (finer()) {
				log.trace("SuperPeer::RCVD BROADCAST message. sourceSuperPeerId=" + msg.getSourceId() + ", " + msg.getMessage());
			}
			SuperPeer.this.target.publish(new BroadcastMessageEvent(SuperPeer.this, msg));
		}

		/**
		 * If the peer to find is connected to the joined peer, relay its location back to the requesting peer.
		 *
		 * @param msg
		 */
		public void receiveMessage(PeerLocateMessage msg) {
			long toFindId = msg.getToFindId();
			long requestingId = msg.getRequestingId();
			if (finer()) {
				log.trace("SuperPeer::RCVD LOCATE toFindId=" + toFindId + ", requestingId=" + requestingId + ", sourceSuperPeerId=" + msg.getSourceId());
			}
			RemotePeer peer = SuperPeer.this.target.getPeerGroup().getPeer(toFindId);
			if (peer != null && peer.isConnected()) {
				// found it, relay a PeerFoundMessage to the return address
				RemotePeer remoteSuperPeer = msg.getRemotePeer();
				PeerFoundMessage foundMsg = new PeerFoundMessage(peer.getLocation());
				try {
					// The reply travels as a relay back over the connection the locate request
					// came in on. It is addressed to requestingId, so that SuperPeer forwards it
					// to the client that asked.
					remoteSuperPeer.sendMessage(new PeerRelayMessage(requestingId, SuperPeer.this.getGuid(), foundMsg));
				}
				catch (PeerException e) {
					log.warn("SuperPeer::Unable to relay peer found message " + msg, e);
				}
			}
		}

		/**
		 * Keep alive messages are accepted and only logged.
		 *
		 * @param msg
		 */
		public void receiveMessage(KeepAliveMessage msg) {
			if (log.isTraceEnabled()) {
				log.trace("SuperPeer::RCVD KeepAliveMessage from " + msg.getRemoteGuid());
			}
		}

		/**
		 * Receive a notification that a peer has been authorized on another SuperPeer (sent by
		 * {@link SuperPeer#peerAuthorized(long)}) and remember which SuperPeer it is connected to.
		 *
		 * @param msg
		 */
		public void receiveMessage(PeerAuthorizedMessage msg) {
			long clientGuid = msg.getGuid();
			long sourceSuperPeerId = msg.getRemoteGuid();
			if (finer()) {
				log.trace("SuperPeer::RCVD PEER AUTHORIZED clientGuid=" + clientGuid + ", sourceSuperPeerId=" + sourceSuperPeerId);
			}
			// The client is mapped to the SuperPeer the message came from, using the remote GUID
			// on the connection rather than a field in the payload.
			SuperPeer.this.peerCache.add(clientGuid, sourceSuperPeerId);
		}

		/**
		 * @param msg
		 */
		public void receiveMessage(PeerDiscoverMessage msg) {
			// if we're going to send back a discovered message, send it back to the peer the request came from
			long guidToFind = msg.getGuid();
			long sourceSuperPeerId = msg.getRemoteGuid();
			if (finer()) {
				log.trace("SuperPeer::RCVD DISCOVER guidToFind=" + guidToFind + ", sourceSuperPeerId=" + sourceSuperPeerId);
			}
			// find the peer in the joined peer's group
			RemotePeer peer = SuperPeer.this.target.getPeerGroup().getPeer(guidToFind);
			// Nothing is sent back when the peer is not found here. Only the SuperPeer that holds
			// the client answers.
			if (peer != null && peer.isConnected()) {
				// found it! send a discovered message and update the state on that side!
				try {
					if (finer()) {
						log.trace("SuperPeer::DISCOVER. FOUND. SENDING DISCOVERED. guidToFind=" + guidToFind + ", sourceSuperPeerId=" + sourceSuperPeerId);
					}
					// The answer goes back on the connection the request arrived on. The requester
					// then stores the mapping in its PeerDiscoveredMessage handler.
					msg.getRemotePeer().sendMessage(new PeerDiscoveredMessage(guidToFind));
				}
				catch (PeerException e) {
					log.warn("SuperPeer::Unable to send discovered message " + msg, e);
				}
			}
		}

		/**
		 * Handle a discovered message.
		 *
		 * @param msg
		 */
		public void receiveMessage(PeerDiscoveredMessage msg) {
			long clientGuid = msg.getGuid();
			long sourceSuperPeerId = msg.getRemoteGuid();
			if (finer()) {
				log.trace("SuperPeer::RCVD DISCOVERED clientGuid=" + clientGuid + ", sourceSuperPeerId=" + sourceSuperPeerId);
			}
			// the client is connected to the sending SuperPeer, update our state!
			SuperPeer.this.peerCache.add(clientGuid, sourceSuperPeerId);
		}

	}

	/**
	 * @see com.renrilin.peer.Peer#log()
	 */
	@Override
	public void log() {
		super.log();
		this.peerCache.log();
	}

	@Override
	public void logStats() {
		super.logStats();
		log.info("SuperPeer::STATS: TOTAL:" + this.totalCacheStats +
						", INTERVAL:" + this.intervalCacheStats +
						", " + this.peerCache);
		// Only the interval counters are reset. The totals keep growing.
		this.intervalCacheStats.clear();
	}

	/**
	 * Guards trace calls so their message strings are built only when trace logging is on.
	 */
	private static boolean finer() {
		return log.isTraceEnabled();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", superPeerId = ").append(this.superPeerId);
		buffer.append(", peerCache = ").append(this.peerCache);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Counters are plain longs updated with ++ and reset only through clear().
	 */
	private static class CacheStats {

		/** Number of messages sent directly to the SuperPeer of the target. */
		private long numDirect;

		/** Number of messages whose known SuperPeer was not connected. */
		private long numDirectNotConnected;

		/** Number of discovery requests for a peer. */
		private long numDiscoverRequests;

		/** Number of messages skipped because the target was not discovered. */
		private long numNotDiscovered;

		/** Number of messages broadcast because the SuperPeer of the target was unknown. */
		private long numDroppedToBroadcast;

		/** Number of broadcasts sent. */
		private long numBroadcasts;

		/**
		 * Reset all counters.
		 */
		private void clear() {
			this.numDirect = 0;
			this.numDirectNotConnected = 0;
			this.numDiscoverRequests = 0;
			this.numNotDiscovered = 0;
			this.numDroppedToBroadcast = 0;
			this.numBroadcasts = 0;
		}

		/**
		 * @see Object#toString()
		 */
		@Override
		public String toString() {
			return "CacheStats [numDirect=" + this.numDirect +
						", numDirectNotConnected=" + this.numDirectNotConnected +
						", numDiscoverRequests=" + this.numDiscoverRequests +
						", numNotDiscovered=" + this.numNotDiscovered +
						", numDroppedToBroadcast=" + this.numDroppedToBroadcast +
						", numBroadcasts=" + this.numBroadcasts + "]";
		}

	}

}
