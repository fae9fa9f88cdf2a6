/*
 * Abstract base for responses that supplies a shared toString showing remote id, session, remote
 * GUID and, on failure, the error set.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerResponseMessage;

public abstract class CPCResponseMessage extends PeerResponseMessage implements ICPCSourceMessage, ISecureMessage {

    private static final long serialVersionUID = 2840387338706071792L;

    /**
     * The remote GUID appears only when both a session and a remote peer exist. On failure each
     * error prints as its enum class and constant name, joined by ", ", e.g. two errors give
     * "errors=ClassA.X, ClassB.Y", and an empty error set prints "errors=" alone. The result ends
     * with "] " including a trailing space.
     */
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName());
        buffer.append("@").append(hashCode());
        buffer.append("[");
        buffer.append("remoteId=").append(getRemoteId());
        if (getSession() != null) {
            buffer.append(", session=").append(getSession().getSessionId());
            if (getRemotePeer() != null) {
                buffer.append(", remoteGuid=").append(getRemoteGuid());
            }
        }
        if (!isSuccess()) {
            final StringBuffer ebuffer = new StringBuffer();
            for (Enum e : errorSet()) {
                if (ebuffer.length() > 0) {
                    ebuffer.append(", ");
                }
                ebuffer.append(e.getClass().getSimpleName()).append(".").append(e.name());
            }
            buffer.append(", errors=").append(ebuffer);
        }
        buffer.append("] ");

        return buffer.toString();
    }

}
