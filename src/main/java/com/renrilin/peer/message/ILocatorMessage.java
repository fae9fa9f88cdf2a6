package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that the LocatorAgent receives.
 */
public interface ILocatorMessage extends IMessage {
}
