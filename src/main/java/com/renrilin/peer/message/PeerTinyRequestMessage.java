/*
 * Tiny request base for peer messages: the remote peer is resolved through PeerMessageUtil, and
 * the remote guid is derived from that peer.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.TinyRequestMessage;
import com.renrilin.peer.RemotePeer;

public abstract class PeerTinyRequestMessage extends TinyRequestMessage implements IPeerMessage {

	private static final long serialVersionUID = -3462295498363772264L;

	public RemotePeer getRemotePeer() {
		return PeerMessageUtil.getRemotePeer(this);
	}

	public long getRemoteGuid() {
		return PeerMessageUtil.getRemoteGuid(this.getRemotePeer());
	}

}
