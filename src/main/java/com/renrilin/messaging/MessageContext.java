package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;

/**
 * What a session keeps for an outstanding request: the request, the caller's context and where
 * the response goes (a receiver, or a target for a MessageReceiverProxy).
 */
public class MessageContext {
    private final IRequestMessage request;
    private final Object context;
    private IMessageReceiver messageReceiver;
    private Object messageReceiverProxyTarget;

    public MessageContext(IRequestMessage request, Object context) {
        this.request = request;
        this.context = context;
        // A caller that hands a receiver as its context gets the response there.
        if (context instanceof IMessageReceiver) {
            messageReceiver = (IMessageReceiver) context;
        }
    }

    public MessageContext(IRequestMessage request, Object receiver, Object context) {
        this(request, context);
        if (receiver instanceof IMessageReceiver) {
            messageReceiver = (IMessageReceiver) receiver;
        } else {
            messageReceiverProxyTarget = receiver;
        }
    }

    public IRequestMessage getRequest() {
        return request;
    }

    public Object getContext() {
        return context;
    }

    public IMessageReceiver getMessageReceiver() {
        return messageReceiver;
    }

    public Object getMessageReceiverProxyTarget() {
        return messageReceiverProxyTarget;
    }
}
