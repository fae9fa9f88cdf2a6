package com.renrilin.messaging;

/**
 * Marks an object whose receive methods a MessageReceiverProxy calls for the responses to its
 * requests.
 */
public interface IMessageReceiverProxyTarget {
}
