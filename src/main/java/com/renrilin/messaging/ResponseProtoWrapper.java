package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.protos.ProtomoverOptions;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

/**
 * This proto wraps any proto asked to be proto wrapped so long as it is the response object for a request made
 * asynchronously with a MessageContext.
 */
public class ResponseProtoWrapper extends ProtoWrapper implements IResponseMessage {

    private static final long serialVersionUID = 7428002446430644361L;

    public static final short REMOTE_ID = 10377;
    private static final Logger log = LoggerFactory.getLogger(Message.class.getName());

    /**
     * These four fields are filled only from the session's MessageContext, never from the
     * transport bytes.
     */
    private transient Object context = null;
    private transient IRequestMessage request = null;
    private transient IMessageReceiver messageReceiver; // only set when receiving messages!
    private transient Object messageReceiverProxyTarget; // only set when receiving messages!

    protected ResponseProtoWrapper(ProtomoverOptions.ProtoMoverMessageOptions options) {
        super(options);
    }

    @Override
    public void fromBytes(byte[] transportBytes) {
        try {
            super.fromBytes(transportBytes);

            // The context has to be read before it is removed from the session below.
            // loadMessageContext copies its fields onto this wrapper, so the getters keep working
            // after the removal.
            MessageContext messageContext = loadMessageContext();
            // responses are only valid for one response, so the context is removed immediately
            if (messageContext != null) {
                getSession().removeMessageContext(getRequestId());
            }
        } catch (Throwable t) {
            // Every failure, whether in parsing or in the context lookup, is rethrown as a
            // DebugRuntimeException that carries this wrapper.
            throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", "
                    + t.getMessage(), t, this);
        }
    }

    protected MessageContext loadMessageContext() {
        // this is how the context correctly gets populated and why it is transient
        MessageContext ctx = getSession().getMessageContext(getRequestId());
        if (ctx != null) {
            context = ctx.getContext();
            request = ctx.getRequest();
            messageReceiver = ctx.getMessageReceiver();
            messageReceiverProxyTarget = ctx.getMessageReceiverProxyTarget();
        } else {
            // Without a context all four transient fields stay null, so callers of the getters
            // must allow for null.
            log.info("Could not load the message context for requestId: " + getRequestId());
        }

        return ctx;
    }

    public Object getContext() {
        return context;
    }

    public IRequestMessage getRequest() {
        return request;
    }

    public IMessageReceiver getMessageReceiver() {
        return messageReceiver;
    }

    public Object getMessageReceiverProxyTarget() {
        return messageReceiverProxyTarget;
    }

    @Override
    public void setRequestId(long id) {
        super.setRequestId(id);
    }
}
