package com.renrilin.peer.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.IDiscardableMessage;

public abstract class SuperPeerMessage extends PeerMessage implements IPriorityMessage, IDiscardableMessage {

	private static final long serialVersionUID = 1824348681487742472L;

}
