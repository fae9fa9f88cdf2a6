/*
 * Protobuf wrapper for request messages: reply sends a response back on the session the request
 * carries, after checking that session exists and is open, and getRemoteId reports a fixed id.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.protos.ProtomoverOptions;

public class RequestProtoWrapper extends ProtoWrapper implements IRequestMessage {
    private static final long serialVersionUID = 7951828946108840925L;
    public static final short REMOTE_ID = 31709;

    protected RequestProtoWrapper(ProtomoverOptions.ProtoMoverMessageOptions options) {
        super(options);
    }

    public void reply(IResponseMessage replyMessage) throws MessageException {
        Session s = getSession();
        if (s == null) {
            throw new MessageException("Session is null");
        } else if (s.isClosed()) {
            throw new MessageException("Session closed");
        }

        // Any failure raised by Session.sendMessage reaches the caller unchanged.
        s.sendMessage(replyMessage);
    }

    /**
     * Fixed remote identifier for request wrappers.
     */
    @Override
    public long getRemoteId() {
        // Ignores the message header, so every request wrapper reports 31709 whatever header it
        // carries.
        return REMOTE_ID;
    }
}
