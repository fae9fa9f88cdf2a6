package com.ixlatra.common.net;

import com.renrilin.messaging.IMessage;

/**
 * A message of connection discovery; its type says which kind of connection is being tested.
 */
public interface IConnectionDiscoveryMessage extends IMessage {
    ConnectionDiscoveryType getType();
}
