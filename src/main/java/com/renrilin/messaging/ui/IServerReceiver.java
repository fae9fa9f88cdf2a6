package com.renrilin.messaging.ui;

import com.renrilin.messaging.message.Message;

/**
 * Implemented by classes that receive session level events
 */
public interface IServerReceiver extends IReceiver {

    void receiveMessage(Message msg);
}
