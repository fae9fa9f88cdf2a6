/*
 * Tiny response base for peer messages: the remote peer is resolved through PeerMessageUtil, and
 * the remote guid is derived from that peer.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.TinyResponseMessage;
import com.renrilin.peer.RemotePeer;

public abstract class PeerTinyResponseMessage extends TinyResponseMessage implements IPeerMessage {

	private static final long serialVersionUID = 8889083769593272576L;

	public RemotePeer getRemotePeer() {
		return PeerMessageUtil.getRemotePeer(this);
	}

	public long getRemoteGuid() {
		return PeerMessageUtil.getRemoteGuid(this.getRemotePeer());
	}
	
}
