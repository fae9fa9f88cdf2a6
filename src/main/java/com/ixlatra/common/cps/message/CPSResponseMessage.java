/*
 * Base for secure response messages that gives a diagnostic toString: class name, hashCode, remote
 * id, then session id and remote guid when present, and for failed responses a comma-separated
 * error list.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerResponseMessage;

public abstract class CPSResponseMessage extends PeerResponseMessage implements ISecureMessage {

    private static final long serialVersionUID = -820155969112183649L;

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[");
        buffer.append("remoteId=").append(getRemoteId());
        if (getSession() != null) {
            buffer.append(", session=").append(getSession().getSessionId());
            // The guid is only printed inside the session check, so a message with a peer but no
            // session omits it.
            if (getRemotePeer() != null) {
                buffer.append(", remoteGuid=").append(getRemoteGuid());
            }
        }
        if (!isSuccess()) {
            final StringBuffer ebuffer = new StringBuffer();
            for (final Enum<?> e : errorSet()) {
                // The separator goes before every error but the first, e.g. two errors give "A,
                // B".
                if (ebuffer.length() > 0) {
                    ebuffer.append(", ");
                }
                ebuffer.append(e.toString());
            }
            buffer.append(", errors=[").append(ebuffer).append("]");
        }
        // The trailing space after the bracket is part of the output.
        buffer.append("] ");
        return buffer.toString();
    }

}
