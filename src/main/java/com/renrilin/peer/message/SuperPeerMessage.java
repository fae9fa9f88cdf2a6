package com.renrilin.peer.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.IDiscardableMessage;

public abstract class SuperPeerMessage extends PeerMessage implements IPriorityMessage, IDiscardableMessage {

	private static final long serialVersionUID = 1824348681487742472L;
	/**
	 * The filter patterns of the classes a proxy or relay message carries besides itself: the peer
	 * messages a SuperPeer routes (NAT invite, callback and swap, peer found) with their fields. Any
	 * other class is refused.
	 */
	static final String CARRIED_CLASSES = "com.renrilin.peer.message.SuperPeerMessage;com.renrilin.peer.message.PeerMessage;"
			+ "com.renrilin.messaging.message.Message;com.renrilin.messaging.message.EmptyMessage;com.renrilin.peer.message.NATMessage;"
			+ "com.renrilin.peer.message.NATInviteMessage;com.renrilin.peer.message.NATCallbackMessage;com.renrilin.peer.message.NATSwapMessage;"
			+ "com.renrilin.peer.message.PeerLocationMessage2;com.renrilin.peer.message.PeerFoundMessage;"
			+ "com.renrilin.peer.PeerLocation;com.renrilin.messaging.Location;java.util.Date;!*";

}
