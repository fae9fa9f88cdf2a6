package com.ixlatra.common.peer.message;

import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.peer.message.IPeerMessage;
import com.renrilin.peer.message.PeerMessage;

/**
 * This message is sent from the SOURCE of the backup peer connection
 * after a peer connection has been established.
 * <p>
 * This message indicates to the TARGET of the backup peer connection to setup the backup session.
 *
 * @see com.renrilin.peer.message.PeerMessage
 */
@Deprecated
public class SourceBackupConnectedMessage extends PeerMessage implements IPeerBackupSetupMessage, ICPCMessage,
        IPeerMessage {

    private static final long serialVersionUID = 3347709580919004792L;

	/**
	 * Returns the same number as serialVersionUID. If one of them is changed, change the other too
	 * so they stay equal.
	 */
	public long getRemoteId() {
		return 3347709580919004792L;
	}

	public SourceBackupConnectedMessage() {
	}

	public String toString() {

		StringBuffer buffer = new StringBuffer();
		buffer.append("SourceBackupConnectedMessage[");
		// Produces "SourceBackupConnectedMessage[, super=...]". The class has no fields of its own
		// to print.
		buffer.append(", super=" + super.toString());
		buffer.append("]");

		return (buffer.toString());
	}
}
