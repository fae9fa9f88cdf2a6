package com.renrilin.messaging.ui;

import com.renrilin.messaging.IMessage;

/**
 * A message of the UI channel; UISession hands every one to its receiver.
 */
public interface ISessionMessage extends IMessage {
}
