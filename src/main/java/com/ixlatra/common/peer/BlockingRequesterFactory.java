/*
 * Builds a new BlockingRequester on each call from a recipient peer, a request and a telemeter;
 * the factory itself holds no state.
 */
package com.ixlatra.common.peer;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.google.protobuf.Message;

public class BlockingRequesterFactory {

    /**
     * Request and Response types are inferred at the call site, and no protobuf response class is
     * handed to the requester.
     */
    public <Request extends IRequestMessage, Response extends IResponseMessage> BlockingRequester<Request, Response> create(
            final RemotePeer recipient, final Request request, final MessageHandlingTelemeter telemetry) {
        return new BlockingRequester<>(recipient, request, telemetry);
    }

    /**
     * Variant that also passes the protobuf Message class expected for the reply.
     */
    public <Request extends IRequestMessage, Response extends IResponseMessage> BlockingRequester<Request, Response> create(
            final RemotePeer recipient, final Request request, final Class<? extends Message> responseProtoType,
            final MessageHandlingTelemeter telemetry) {
        return new BlockingRequester<>(recipient, request, responseProtoType, telemetry);
    }
}
