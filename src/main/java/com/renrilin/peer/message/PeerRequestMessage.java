/*
 * Request message base for peer messages: the remote peer is resolved from the message through
 * PeerMessageUtil, and its guid is derived from that peer.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.peer.RemotePeer;

public abstract class PeerRequestMessage extends RequestMessage implements IPeerMessage {

	private static final long serialVersionUID = -3903011119851150949L;

	public RemotePeer getRemotePeer() {
		return PeerMessageUtil.getRemotePeer(this);
	}

	public long getRemoteGuid() {
		return PeerMessageUtil.getRemoteGuid(this.getRemotePeer());
	}

}
