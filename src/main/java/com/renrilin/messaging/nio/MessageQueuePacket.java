package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;

import java.util.ArrayList;

/**
 * One batch of messages read from a connection and handed to the message queue's workers.
 */
class MessageQueuePacket {
    final MessageConnection connection;
    final ArrayList<IMessage> messages = new ArrayList<IMessage>();
    long enqueuedTime;

    MessageQueuePacket(MessageConnection connection) {
        this.connection = connection;
    }
}
