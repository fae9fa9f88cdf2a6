package com.renrilin.messaging.security;

/**
 * Marks a message whose body is encrypted by the session's security provider.
 */
public interface ISecureMessage {
}
