package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

public interface IRequestMessage extends IMessage {
    long getRequestId();
}
