package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that a backup target receives from its source.
 */
public interface ITargetMessage extends IMessage {
}
