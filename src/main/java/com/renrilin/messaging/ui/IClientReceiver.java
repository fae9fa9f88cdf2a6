package com.renrilin.messaging.ui;

import com.renrilin.messaging.message.Message;

/**
 * Implemented by classes that receive Client level events
 */
public interface IClientReceiver extends IReceiver {

    void connected();

    void disconnected();

    void receiveMessage(Message msg);
}
