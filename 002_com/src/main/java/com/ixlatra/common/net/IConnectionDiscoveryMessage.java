package com.ixlatra.common.net;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages of connection discovery.
 */
public interface IConnectionDiscoveryMessage extends IMessage {
}
