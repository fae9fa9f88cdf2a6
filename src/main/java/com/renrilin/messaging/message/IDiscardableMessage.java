package com.renrilin.messaging.message;

/**
 * Marks a message that may be dropped when the send queue is full.
 */
public interface IDiscardableMessage {
}
