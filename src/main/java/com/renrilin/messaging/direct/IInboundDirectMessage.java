package com.renrilin.messaging.direct;

/**
 * Marks a message that a direct sender puts on its inbound queue instead of the outbound one.
 */
public interface IInboundDirectMessage {
}
