package com.ixlatra.common.peer.message;

import com.renrilin.messaging.Session;

/**
 * A message that carries the sender's version and the oldest version it can talk to.
 */
public interface IVersionMessage {
    long getVersion();

    long getMinimumVersion();

    Session getSession();
}
