package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that set up a backup between two peers.
 */
public interface IPeerBackupSetupMessage extends IMessage {
}
