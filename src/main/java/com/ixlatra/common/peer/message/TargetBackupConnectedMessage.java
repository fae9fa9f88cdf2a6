package com.ixlatra.common.peer.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * This message is sent from the TARGET of the backup peer connection
 * after a peer connection has been established.
 * <p>
 * This message indicates to the SOURCE of the backup peer connection to setup the backup session.
 *
 * @see com.renrilin.peer.message.PeerMessage
 */
@Deprecated
public class TargetBackupConnectedMessage extends PeerMessage implements IPeerBackupSetupMessage {

    private static final long serialVersionUID = 1986413474452326304L;

    /**
     * Returns the same number as serialVersionUID. If one of them is changed, change the other
     * too.
     */
    public long getRemoteId() {
        return 1986413474452326304L;
    }

    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("TargetBackupConnectedMessage[");
        // Produces "TargetBackupConnectedMessage[, super=...]". There are no fields of its own to
        // print.
        buffer.append(", super=" + super.toString());
        buffer.append("]");

        return (buffer.toString());
    }
}
