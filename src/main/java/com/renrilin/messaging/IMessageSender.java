/*
 * Sends messages, which may throw MessagingClosed or MessageException, and can be closed.
 */
package com.renrilin.messaging;

public interface IMessageSender extends IMessageIO {
    void sendMessage(IMessage msg) throws MessagingClosed, MessageException;

    void close();
}
