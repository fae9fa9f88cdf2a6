package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;

/**
 * A request carries an id; its reply takes the same id so the sender can match the two.
 */
public interface IRequestMessage extends IMessage {
    long getRequestId();

    void reply(IResponseMessage response) throws MessageException;
}
