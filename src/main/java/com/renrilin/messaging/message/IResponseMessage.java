package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;

/**
 * A response carries the id of its request; on receipt it names where it should go.
 */
public interface IResponseMessage extends IMessage {
    long getRequestId();

    void setRequestId(long requestId);

    IMessageReceiver getMessageReceiver();

    Object getMessageReceiverProxyTarget();
}
