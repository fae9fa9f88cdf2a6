package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that a backup source receives from its target.
 */
public interface ISourceMessage extends IMessage {
}
