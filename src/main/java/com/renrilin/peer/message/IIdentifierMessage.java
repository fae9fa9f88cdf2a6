package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that the IdentifierAgent receives.
 */
public interface IIdentifierMessage extends IMessage {
}
