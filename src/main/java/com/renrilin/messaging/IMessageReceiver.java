/*
 * Receives the messages delivered to it one at a time.
 */
package com.renrilin.messaging;

public interface IMessageReceiver {
    void receiveMessage(IMessage message);
}
