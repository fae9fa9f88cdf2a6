package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that go to the central server (the CPC).
 */
public interface ICPCMessage extends IMessage {
}
