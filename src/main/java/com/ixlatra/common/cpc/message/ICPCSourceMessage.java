package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that come from the central server (the CPC) to this computer.
 */
public interface ICPCSourceMessage extends IMessage {
}
